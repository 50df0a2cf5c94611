/*
 * Robolectric tests of the network map screen. The open helper stores a preference, grants
 * location, sets a last known GPS fix and launches the network drawer entry, then keeps that
 * fragment's GoogleMap in the map field. The marker and zoom helpers read and move that field. The
 * tests check the lines, stops and points of sale drawn around the device, the fallback centre
 * outside the area, the stop search leading to a departures board, the settings menu, settings
 * applied when the map comes back, and what is left when the line request fails.
 */
package ch.t_l.tlLive.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLMapPrefsActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import host.Host;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Set by open and set again in the settings test after the map screen is reopened, so marker
     * and zoom act on whichever map was stored last.
     */
    private GoogleMap map;

    /** Opens the network map from the start, location granted and the device at lat, lng. */
    private Host open(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is on disk before the activity is launched and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("post_splash_version", 1).commit();
        // Both location permissions are granted, which the map needs before isMyLocationEnabled
        // can be asserted true later.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        // The fix is stored as the GPS provider's last known location, so code that asks for it at
        // startup gets lat and lng without any location updates being sent.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Host host = Host.launch("drawer_menu_item_network");
        // The cast requires a NetworkFragment in navContent with its map already created by the
        // time launch returns; otherwise open fails before any assertion.
        map = ((NetworkFragment) current(host.activity)).getMap();
        return host;
    }

    private static Fragment current(Activity activity) {
        // Returns whatever fragment sits in the navContent container now; callers cast it or
        // compare its class, so a different screen shows up as a failure.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.navContent);
    }

    private Marker marker(String title) {
        // Exact-title linear scan that returns the first match in getMarkers order; a missing
        // title fails the test with that title in the message.
        for (Marker m : map.getMarkers())
            if (title.equals(m.getTitle()))
                return m;
        throw new AssertionError("no marker " + title);
    }

    private void zoom(float zoom) {
        // Keeps the current camera target and changes only the zoom, so zoom-bound visibility can
        // be checked without moving the view.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, zoom));
    }

    @Test
    public void networkMapShowsLinesStopsAndPointsOfSaleAroundTheDevice() {
        open(46.5322, 6.6477);
        // A set is used, so polylines sharing a colour count once; the assertion needs exactly
        // these four distinct colours.
        Set<Integer> colours = new HashSet<>();
        for (Polyline p : map.getPolylines())
            colours.add(p.getColor());
        assertEquals(Set.of(0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00), colours);
        // 29 markers in all: stops and points of sale together.
        assertEquals(25 + 4, map.getMarkers().size());
        // The icon follows the services at the stop (metro only, bus only, or both), and the
        // snippet lists the lines serving the stop, separated by spaces.
        assertEquals(R.drawable.pin_metro, marker("Sallaz").getIcon().getResourceId());
        assertEquals(R.drawable.pin_bus, marker("Chauderon").getIcon().getResourceId());
        assertEquals(R.drawable.pin_metro_bus, marker("Gare").getIcon().getResourceId());
        assertEquals("M1 M2 9", marker("Flon").getSnippet());
        assertEquals(R.drawable.pin_shop, marker("Guichet Flon").getIcon().getResourceId());
        // Inside the area the camera centres exactly on the fix at zoom 17.
        assertEquals(new LatLng(46.5322, 6.6477), map.getCameraPosition().target);
        assertEquals(17f, map.getCameraPosition().zoom, 0);
        assertTrue(map.isMyLocationEnabled());

        // At 13.9 every marker is hidden while the first polyline stays visible; at 14 all markers
        // return, so 14 is the lowest zoom at which markers show.
        zoom(13.9f);
        for (Marker m : map.getMarkers())
            assertFalse(m.getTitle(), m.isVisible());
        assertTrue(map.getPolylines().get(0).isVisible());
        zoom(14f);
        for (Marker m : map.getMarkers())
            assertTrue(m.getTitle(), m.isVisible());
    }

    @Test
    public void outsideTheAreaTheMapCentresOnItsDefaultPoint() {
        Host host = open(46.2044, 6.1432);
        // A fix outside the area gives the out-of-Lausanne toast, and the camera uses a fixed
        // point instead of the fix.
        assertEquals(host.activity.getString(R.string.toast_out_of_lausanne), ShadowToast.getTextOfLatestToast());
        assertEquals(new LatLng(46.520839, 6.629820), map.getCameraPosition().target);
    }

    @Test
    public void searchedStopIsCentredWithItsInfoWindowWhichOpensItsBoard() {
        Host host = open(46.5081, 6.6265);
        AutoCompleteTextView search = host.activity.findViewById(R.id.text_search);
        search.requestFocus();
        search.setText("Sall");
        host.settle();
        // Typing four letters with focus filters the adapter down to one suggestion.
        assertEquals(1, search.getAdapter().getCount());
        // The test window has no focus, so the suggestions are shown by hand.
        search.showDropDown();
        host.settle();
        // The dropdown is a separate popup window, not a view of the activity, so its list is
        // taken from the application shadow.
        ListView suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        assertEquals("Sallaz", ((TextView) suggestions.getChildAt(0)).getText().toString());
        // Picking the suggestion centres the camera on the stop's marker and opens its info
        // window.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        host.settle();
        Marker sallaz = marker("Sallaz");
        assertTrue(sallaz.isInfoWindowShown());
        assertEquals(sallaz.getPosition(), map.getCameraPosition().target);

        // A click on the info window replaces the map with a departures board whose stop_id
        // argument identifies the stop.
        assertTrue(map.performInfoWindowClick(sallaz));
        host.settle();
        Fragment board = current(host.activity);
        assertEquals(TimeTableNetworkFragment.class, board.getClass());
        assertEquals("8592007", board.getArguments().getString("stop_id"));
        assertTrue(host.texts().contains("Sallaz"));
    }

    @Test
    public void theMapsMenuOpensTheMapSettings() {
        Host host = open(46.5322, 6.6477);
        Menu menu = ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
        // performIdentifierAction returns true when the item was handled; after settling, the map
        // settings activity is the current one.
        assertTrue(menu.performIdentifierAction(R.id.action_settings, 0));
        host.settle();
        assertEquals(TLMapPrefsActivity.class, host.activity.getClass());
    }

    @Test
    public void settingsAreSavedShownAndAppliedWhenTheMapComesBack() {
        Host host = open(46.5322, 6.6477);
        Activity main = host.activity;
        ((NavigationView) main.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.drawer_menu_item_settings, 0);
        host.settle();
        // Host opens the settings over the map's activity without stopping it: leaving and coming back are played here.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(main);
        in.callActivityOnStop(main);
        // After settling, host.activity is the settings activity just started.
        PreferenceActivity prefs = (PreferenceActivity) host.activity;
        ListView list = prefs.getListView();
        // Row 0 opens a list dialog, and item 1 in it selects the map type later summarised as
        // Satellite.
        list.performItemClick(null, 0, 0);
        host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        host.settle();
        // Rows 1 to 4 are each tapped once; afterwards the map shows my location, lines and
        // markers all off.
        for (int i = 1; i <= 4; i++)
            list.performItemClick(null, i, i);
        // Row 5 opens the home address dialog, whose text is set and confirmed with the positive
        // button.
        list.performItemClick(null, 5, 5);
        host.settle();
        ((EditTextPreference) prefs.findPreference("home_address")).getEditText().setText("Rue de Bourg 20, Lausanne");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(host.texts().contains("Satellite"));
        assertEquals("Satellite", prefs.findPreference("map_type").getSummary());
        assertEquals("Rue de Bourg 20, Lausanne", prefs.findPreference("home_address").getSummary());
        // The done button finishes the settings activity.
        prefs.findViewById(R.id.button_prefs_done).performClick();
        assertTrue(prefs.isFinishing());

        // Restart, start and resume replay the return, and host.activity is pointed back at the
        // map's activity so settle and texts act on it.
        in.callActivityOnRestart(main);
        in.callActivityOnStart(main);
        in.callActivityOnResume(main);
        host.activity = main;
        host.settle();
        // The settings reach the existing map on resume: satellite type, no my-location layer, and
        // every line and marker hidden.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertFalse(map.isMyLocationEnabled());
        for (Polyline p : map.getPolylines())
            assertFalse(p.isVisible());
        for (Marker m : map.getMarkers())
            assertFalse(m.getTitle(), m.isVisible());

        // a map opened afresh applies them once its data is in
        ((NavigationView) main.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.drawer_menu_item_network, 0);
        host.settle();
        // The drawer entry creates a new map fragment, so map must be read again. All 29 markers
        // exist yet stay hidden, which shows the settings are applied after the data loads.
        map = ((NetworkFragment) current(main)).getMap();
        assertEquals(25 + 4, map.getMarkers().size());
        for (Polyline p : map.getPolylines())
            assertFalse(p.isVisible());
        for (Marker m : map.getMarkers())
            assertFalse(m.getTitle(), m.isVisible());
    }

    @Test
    public void unreachableLinesLeaveStopsAndPointsOfSaleWithTheAppsMessage() throws Exception {
        // Only the lines come over HTTPS: their proxy becomes a closed port.
        String port = System.getProperty("https.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        Host host;
        try {
            host = open(46.5322, 6.6477);
        } finally {
            // Restored in finally so later tests get the proxy port back even if open throws.
            System.setProperty("https.proxyPort", port);
        }
        // No polylines are drawn, but all markers are. The data-error toast is shown and the
        // loading dialog is no longer showing.
        assertEquals(0, map.getPolylines().size());
        assertEquals(25 + 4, map.getMarkers().size());
        assertEquals(host.activity.getString(R.string.alert_data_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
