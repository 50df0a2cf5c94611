/*
 * Robolectric tests of the route planner. start grants location, optionally sets a GPS fix near
 * the Gare stop, stores home_address and launches the planner. Later helpers read host, so start
 * must run first. view, text and click address views by id. type and choose drive the place
 * picker, routes reads the result rows, and map fetches a map fragment by tag. The tests cover
 * picker ordering, the home prompt, picking on a map, an unreadable point of sale, arrival-time
 * search with paging and swap, route detail and its map, favourites and calendar export, error
 * toasts, and a reply to text that has since changed.
 */
package ch.t_l.tlLive.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.adapters.RoutesAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import eu.alnerio.android.app.DateTimePickerDialog;
import host.Host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    /**
     * Assigned by start; every helper reads host.activity through it.
     */
    private Host host;

    /** The planner from the start, location granted, the device in Lausanne near the Gare stop if located. */
    private void start(boolean located, String home) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // When not located no last known location is set, so the planner has no position; the
        // unknown-position test relies on this.
        if (located) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(46.5170);
            l.setLongitude(6.6295);
            l.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        }
        // home_address is always written, even as "". With "" my_home prompts for an address; with
        // a value it is used directly.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("post_splash_version", 1).putString("home_address", home).commit();
        host = Host.launch("drawer_menu_item_route");
    }

    private View view(int id) {
        return host.activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        host.settle();
    }

    /** Opens the place picker of a field (0: the one open) and types text; the names it lists. */
    private List<String> type(int field, String text) {
        // Field 0 means the picker is already open; any other id is clicked first to open it.
        if (field != 0)
            click(field);
        ((EditText) view(R.id.text_search)).setText(text);
        host.settle();
        ListView list = (ListView) view(R.id.search_place_list);
        List<String> names = new ArrayList<>();
        // Items are cast to String, so the picker's adapter is expected to hold names.
        for (int i = 0; i < list.getCount(); i++)
            names.add((String) list.getItemAtPosition(i));
        return names;
    }

    private void choose(int field, String name) {
        // The index in the returned names is used as the row position. Item i must be laid out as
        // child i for performItemClick to get its view.
        int i = type(field, name).indexOf(name);
        ListView list = (ListView) view(R.id.search_place_list);
        list.performItemClick(list.getChildAt(i), i, i);
        host.settle();
    }

    private List<RoutesAdapter.Route> routes() {
        ListView list = (ListView) view(R.id.list_routes);
        List<RoutesAdapter.Route> out = new ArrayList<>();
        // Starts at 1 because row 0 is not a Route, so routes().get(0) is list row 1.
        for (int i = 1; i < list.getCount(); i++)
            out.add((RoutesAdapter.Route) list.getItemAtPosition(i));
        return out;
    }

    private GoogleMap map(String fragment) {
        // The fragment is found by tag and cast to AbstractMapEnabledFragment to reach its
        // GoogleMap.
        return ((AbstractMapEnabledFragment) ((FragmentActivity) host.activity).getSupportFragmentManager().findFragmentByTag(fragment)).getMap();
    }

    @Test
    public void placePickerListsFavouritePlacesFirstThenServerMatchesAndTheCurrentPosition() {
        start(true, "");
        // "Gar" lists nothing, while "Gare" gives three stops followed by an address.
        assertEquals(List.of(), type(R.id.edit_search_to, "Gar"));
        assertEquals(List.of("Gare", "Renens-Gare", "Pully-Gare", "Avenue de la Gare 10, Lausanne"), type(0, "Gare"));
        choose(0, "Pully-Gare");
        assertEquals("Pully-Gare", text(R.id.edit_search_to));

        // After Pully-Gare was chosen, typing "gare" lists it first, ahead of the server order.
        // The lowercase text matches the same places.
        assertEquals(List.of("Pully-Gare", "Gare", "Renens-Gare", "Avenue de la Gare 10, Lausanne"), type(R.id.edit_search_from, "gare"));
        choose(0, "Gare");
        assertEquals("Gare", text(R.id.edit_search_from));
        click(R.id.edit_search_from);
        click(R.id.my_location);
        // my_location fills the field with the current-position label.
        assertEquals("Position actuelle", text(R.id.edit_search_from));
    }

    @Test
    public void homeIsAskedOnceThenTakenFromTheSettings() {
        start(true, "");
        click(R.id.edit_search_to);
        click(R.id.my_home);
        // The prompt's custom container holds the EditText as child 0. Confirming fills the field
        // and saves home_address.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText("Rue de Bourg 20, Lausanne");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("Rue de Bourg 20, Lausanne", text(R.id.edit_search_to));
        assertEquals("Rue de Bourg 20, Lausanne", PreferenceManager.getDefaultSharedPreferences(host.activity).getString("home_address", ""));

        click(R.id.edit_search_from);
        click(R.id.my_home);
        // The latest dialog is still the first one, so no new prompt opened once an address was
        // saved.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Rue de Bourg 20, Lausanne", text(R.id.edit_search_from));
    }

    @Test
    public void stopTappedOnThePickersMapFillsTheField() {
        start(true, "");
        // The lines overlay is turned off before the picker map opens. Its 4 polylines then exist
        // but are hidden, while all 29 markers are added.
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putBoolean("map_overlay_lines", false).commit();
        click(R.id.edit_search_from);
        click(R.id.use_map);
        GoogleMap map = map("RoutePlaceMapFragment");
        List<String> titles = new ArrayList<>();
        Marker flon = null;
        for (Marker m : map.getMarkers()) {
            titles.add(m.getTitle());
            if (m.getTitle().equals("Flon"))
                flon = m;
        }
        assertEquals(25 + 4, titles.size());
        assertTrue(titles.containsAll(List.of("Flon", "EPFL", "Cour", "Guichet Flon", "Distributeur EPFL")));
        assertEquals(4, map.getPolylines().size());
        assertFalse(map.getPolylines().get(0).isVisible());

        // An info-window click fills the open field with the stop name, and the other field keeps
        // its "Arrivée" text.
        assertTrue(map.performInfoWindowClick(flon));
        host.settle();
        assertEquals("Flon", text(R.id.edit_search_from));
        assertEquals("Arrivée", text(R.id.edit_search_to));
    }

    @Test
    public void pickersMapWithAnUnreadablePointOfSaleStillFinishesLoading() throws Exception {
        Path pos = Paths.get("stubs/server/data/GetTarifsPointGeoloc.xml");
        byte[] kept = Files.readAllBytes(pos);
        // Replaces the semicolon between one point's coordinates with a space so that entry cannot
        // be read. The original bytes are written back in finally even if start fails.
        Files.write(pos, new String(kept, StandardCharsets.UTF_8).replace("46.5208;6.6304", "46.5208 6.6304").getBytes(StandardCharsets.UTF_8));
        try {
            start(true, "");
            PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putBoolean("map_overlay_lines", false).commit();
            click(R.id.edit_search_from);
            click(R.id.use_map);
        } finally {
            Files.write(pos, kept);
        }
        // Despite the bad entry the loading dialog closes and the lines overlay setting still
        // applies.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(map("RoutePlaceMapFragment").getPolylines().get(0).isVisible());
    }

    @Test
    public void searchByArrivalThenLaterEarlierAndSwap() {
        start(true, "");
        choose(R.id.edit_search_from, "Flon");
        choose(R.id.edit_search_to, "EPFL");
        click(R.id.button_actual_time_text);
        DateTimePickerDialog picker = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        // Tomorrow at 12:00. The same date and time go to the picker, and the button label must
        // match the French "dd MMMM HH:mm" format.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        picker.getDateTimePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getDateTimePicker().updateTime(12, 0);
        picker.findViewById(R.id.button_set_datetime).performClick();
        assertEquals(new SimpleDateFormat("dd MMMM HH:mm", Locale.FRENCH).format(day.getTime()), text(R.id.button_actual_time_text));
        click(R.id.button_search_arrival);
        click(R.id.button_calculate_itinerary);

        // M1 leaves Flon every 8 minutes from 05:20 and takes 10 to EPFL: the last ten arriving by 12:00
        List<RoutesAdapter.Route> found = routes();
        // Ten runs, the first leaving at 10:32. The tenth leaves 9 × 8 = 72 minutes later at 11:44
        // and arrives at 11:54.
        assertEquals(10, found.size());
        assertEquals("10:32", found.get(0).departure);
        assertEquals("11:54", found.get(9).arrival);
        ListView list = (ListView) view(R.id.list_routes);
        View row = list.getChildAt(1);
        // Row 1 shows "~departure-arrival", duration 0:10 and one transport icon, since the trip
        // is a single M1 leg.
        assertEquals("~10:32-10:42", ((TextView) row.findViewById(R.id.label_departure_arrival)).getText().toString());
        assertEquals("0:10", ((TextView) row.findViewById(R.id.label_duration)).getText().toString());
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.layout_transport)).getChildCount());

        click(R.id.button_next);
        // Next starts at the following departure, 11:44 + 8 = 11:52. Previous brings back the page
        // whose last arrival is 11:54.
        assertEquals("11:52", routes().get(0).departure);
        click(R.id.button_prev);
        assertEquals("11:54", routes().get(9).arrival);

        // Swap exchanges the two field texts.
        click(R.id.button_inverse);
        assertEquals("EPFL", text(R.id.edit_search_from));
        assertEquals("Flon", text(R.id.edit_search_to));
    }

    @Test
    public void routeDetailShowsLegsAndMessagesAndItsMapPagesLegByLeg() {
        start(true, "");
        // Only the destination is chosen, so the trip starts from the fix near Gare: a 44 m walk,
        // M2 to Flon, then M1 to EPFL (legs 0 to 2).
        choose(R.id.edit_search_to, "EPFL");
        click(R.id.button_calculate_itinerary);
        RoutesAdapter.Route route = routes().get(0);
        ListView list = (ListView) view(R.id.list_routes);
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.settle();
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("De Gare", "À EPFL", "Info trafic ligne M2",
                "Ligne M2, Ascenseur hors service à l'arrêt Riponne-M. Béjart.", "À pied", "44 m",
                "M2", "Direction Croisettes", "M1", "Direction Renens-Gare", route.legs.get(2).arrival)));

        click(R.id.button_map);
        GoogleMap map = map("RouteDetailMapFragment");
        // One polyline per leg. Markers are titled stop plus line, and the departure snippet
        // carries the departure time and the next stop.
        assertEquals(3, map.getPolylines().size());
        List<String> titles = new ArrayList<>();
        List<String> snippets = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            titles.add(m.getTitle());
            snippets.add(m.getSnippet());
        }
        assertTrue(titles.toString(), titles.containsAll(List.of("Gare M2", "Flon M2", "Flon M1", "EPFL M1")));
        assertTrue(snippets.toString(), snippets.contains(route.legs.get(1).departure + ", À Flon"));
        // The whole-route view centres on the midpoint of the two latitudes. After paging to item
        // 3 the longitude is the midpoint of that leg's two longitudes, and the polylines are
        // still 3.
        assertEquals((46.5168 + 46.5225) / 2, map.getCameraPosition().target.latitude, 1e-6);

        ((ViewPager) view(R.id.legs_pager)).setCurrentItem(3);
        host.settle();
        assertEquals((6.6300 + 6.5663) / 2, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(3, map.getPolylines().size());
    }

    @Test
    public void routeIsAddedToFavouritesAndToTheCalendar() {
        start(true, "");
        choose(R.id.edit_search_to, "EPFL");
        Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
        // With only the destination set, the route can already be saved, and a toast confirms it.
        assertTrue(menu.performIdentifierAction(R.id.action_favorites_add, 0));
        assertEquals("Itinéraire ajouté aux favoris.", ShadowToast.getTextOfLatestToast());

        click(R.id.button_calculate_itinerary);
        RoutesAdapter.Route route = routes().get(0);
        ListView list = (ListView) view(R.id.list_routes);
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.settle();
        assertTrue(menu.performIdentifierAction(R.id.action_calendar_add, 0));
        // The calendar action starts an ACTION_EDIT event. Its begin and end come from the route's
        // times, and its description numbers each leg.
        Intent event = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals("Trajet: Gare > EPFL", event.getStringExtra("title"));
        assertEquals(route.departure_time, event.getLongExtra("beginTime", 0));
        assertEquals(route.arrival_time, event.getLongExtra("endTime", 0));
        assertTrue(event.getStringExtra("description"), event.getStringExtra("description").contains("\n1) À pied, 44 m\n2) Ligne M2, Départ "
                + route.legs.get(1).departure + " De Gare, Arrivée " + route.legs.get(1).arrival + " À Flon\n3) Ligne M1"));

        ((NavigationView) view(R.id.nvView)).getMenu().performIdentifierAction(R.id.drawer_menu_item_favorites, 0);
        host.settle();
        // The favourites screen lists the saved route by its ends: the current-position label and
        // EPFL.
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Position actuelle", "EPFL")));
    }

    @Test
    public void unknownPositionOrPlaceShowsTheAppsMessage() {
        // No fix and an unknown home. The first search stops with the position toast; searching
        // from home returns no results and leaves no route rows.
        start(false, "Chemin Inconnu 1");
        choose(R.id.edit_search_to, "EPFL");
        click(R.id.button_calculate_itinerary);
        assertEquals("Votre position n'est pas encore connue.", ShadowToast.getTextOfLatestToast());

        click(R.id.edit_search_from);
        click(R.id.my_home);
        click(R.id.button_calculate_itinerary);
        assertEquals("Pas de résultats pour cet itinéraire selon les critères choisis.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, routes().size());
    }

    @Test
    public void placePickerListsOnlyTheRepliesForTheTextNowTyped() {
        start(true, "");
        click(R.id.edit_search_to);
        ((EditText) view(R.id.text_search)).setText("Renens");
        // "Renens" is set without settling, then "Pully" is typed, and only Pully's reply is
        // listed.
        assertEquals(List.of("Pully-Gare"), type(0, "Pully"));
    }
}
