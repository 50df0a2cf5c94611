/*
 * Shows the transport network on a Google map: stops, lines from a KML document and points of
 * sale, each as an overlay, plus a stop search. Once the map is ready, afterOnMapReady clears it,
 * sets map_data_readers to 3 and starts three reads. Their replies come through handleMessage to
 * displayMapStops, displayMapLines and displayMapPOS, which build the overlays and count down in
 * handleAllDataDownloaded. The last reply applies map type and overlay preferences through
 * showHideCustom and dismisses loading. After that, camera moves only toggle the stop and
 * point-of-sale overlays. Tapping a stop's info window opens a timetable fragment for that stop.
 */
package ch.t_l.tlLive.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ch.t_l.tlLive.DataReader;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.RSSParser;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.TLMapPrefsActivity;
import ch.t_l.tlLive.overlays.LinesOverlayKML;
import ch.t_l.tlLive.overlays.OverlayItem;
import ch.t_l.tlLive.overlays.POSOverlay;
import ch.t_l.tlLive.overlays.StopsOverlay;
import ch.t_l.tlLive.views.NetworkView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class NetworkFragment extends AbstractMapEnabledFragment implements Handler.Callback, GoogleMap.OnInfoWindowClickListener {
    private static String TAG = NetworkFragment.class.getName();
    protected DataReader data_reader = null;

    private NetworkView view = null;
    private Menu menu = null;
    /**
     * Set false when the camera zoom drops below 14. Stops and points of sale are then hidden
     * whatever the preferences say.
     */
    private boolean zoom_show_stops_pos = true;
    /**
     * True only when onCreateView builds a new view. The superclass reads it through
     * wantCenterOnMyPos, so a reused view keeps its camera instead of jumping to the user.
     */
    private boolean want_center_on_my_pos = true;

    /**
     * Overlay reads still awaited. afterOnMapReady sets it to 3, one each for stops, lines and
     * points of sale.
     */
    private Integer map_data_readers = 0;
    private LinesOverlayKML lines_overlay = null;
    private StopsOverlay stops_overlay = null;
    private POSOverlay pos_overlay = null;

    private static final int MSG_MAP_LINES_READ = 1;
    private static final int MSG_MAP_STOPS_READ = 2;
    private static final int MSG_MAP_POS_READ = 3;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        setupMenu(menu);
        // Menu stuff
        super.onCreateOptionsMenu(menu, inflater);
    }
    private void setupMenu(Menu menu) {
        if (menu != null) {
            try {
                // Of these four actions only settings stays visible, and onOptionsItemSelected
                // opens the map preferences for it. If an item is missing, findItem returns null,
                // the exception is logged and the items after it are not changed.
                menu.findItem(R.id.action_favorites_add).setVisible(false);
                menu.findItem(R.id.action_calendar_add).setVisible(false);
                menu.findItem(R.id.action_settings).setVisible(true);
                menu.findItem(R.id.action_favorites_manage).setVisible(false);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        try {
            switch (message.what) {
                case MSG_MAP_LINES_READ:
                    displayMapLines((Document) message.obj);
                    break;
                case MSG_MAP_STOPS_READ:
                    displayMapStops((String) message.obj);
                    // Dismisses loading as soon as the stops arrive, even while lines or points of
                    // sale are still pending. handleAllDataDownloaded dismisses it again at the
                    // end.
                    getTLActivity().loadingDismiss();
                    break;
                case MSG_MAP_POS_READ:
                    displayMapPOS((RSSParser.RSSItems) message.obj);
                    break;
                default:
                    // Other codes, errors included, go to the superclass and do not count down
                    // map_data_readers.
                    super.handleMessage(message);
                    break;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected()");
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(getTLActivity(), TLMapPrefsActivity.class);
            // Launched from the activity with request code 0, so any result is delivered to the
            // activity and not to this fragment.
            getTLActivity().startActivityForResult(intent, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        setHasOptionsMenu(true);
        // This fragment instance keeps its view when its view hierarchy is recreated. Only the
        // first call builds the reader, the view and the map setup; later calls reuse the view and
        // turn off centering on the user.
        if (view == null) {
            this.want_center_on_my_pos = true;
            data_reader = new DataReader(getContext(), new Handler(this));
            view = new NetworkView(getContext(), this);
            afterOnCreateView();
        } else {
            this.want_center_on_my_pos = false;
        }
        return view.getView();
    }

    @Override
    public void afterOnMapReady() {
        try {
            Log.d(TAG, "afterOnMapReady()");
            // Info window taps on any marker reach onInfoWindowClick.
            getMap().setOnInfoWindowClickListener(this);
            // Load overlays
            getTLActivity().loadingShow();
            // Removes markers and shapes left from an earlier call before the three overlays are
            // rebuilt.
            getMap().clear();
            synchronized (this.map_data_readers) {
                // Set before the three reads below start, and the display methods count it down as
                // their replies are handled.
                this.map_data_readers = 3;
            }

            // Stops
            String url = TLLiveActivity.get_URL_BASE_RCS() + "StopAreasList";
            this.data_reader.readJSON(url, MSG_MAP_STOPS_READ);

            // Lines
            String URL_MAPABILITY_KML = "https://www.google.com/maps/d/kml?hl=fr&authuser=0&mid=zBAswkWlJ-Yc.kT5a8U2_gbH8&cid=mp&cv=PEQ2Md5X-Fo.fr.";
            // The lines reply arrives as a parsed XML Document, which displayMapLines hands to the
            // KML overlay.
            this.data_reader.readZIPPEDXML(URL_MAPABILITY_KML, MSG_MAP_LINES_READ);

            // POS
            url = TLLiveActivity.get_URL_BASE_DATA() + "GetTarifsPointGeoloc.xml";
            // Points of sale come as an RSS feed whose items POSOverlay turns into markers.
            this.data_reader.readRSS(url, MSG_MAP_POS_READ);

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory()");
    }

    /**
     * Builds the lines overlay and applies the map_overlay_lines preference at once.
     * handleAllDataDownloaded runs after success and after an exception, so a bad document still
     * counts as one of the three replies.
     */
    private void displayMapLines(Document document) {
        try {
            PreferenceManager.getDefaultSharedPreferences(getActivity());
            this.lines_overlay = new LinesOverlayKML(getMap());
            this.lines_overlay.invalidate(document);
            showHideLines();
            // Render
            handleAllDataDownloaded();
        } catch (Exception e) {
            Log.w(TAG, e);
            handleAllDataDownloaded();
        }
    }
    /**
     * Expects {"stopAreas":{"stopArea":[...]}}, where each stop has a "line" array. Stops whose
     * array is empty are left off both the map and the search adapter; for example, stops with 2,
     * 0 and 1 lines leave two. A JSONException, which also comes from a stop without a "line" key,
     * raises alert_no_stops and still counts down. The overlay is shown regardless of preferences
     * until showHideCustom runs after the last reply.
     */
    private void displayMapStops(String json_text) {
        try {
            try {
                PreferenceManager.getDefaultSharedPreferences(getActivity());
                JSONObject json = new JSONObject(json_text);
                JSONArray json_stops = json.getJSONObject("stopAreas").getJSONArray("stopArea");
                // Keep only stops served by at least one line
                JSONArray json_stops_excl_empty = new JSONArray();
                for (int i=0; i<json_stops.length(); i++) {
                    JSONObject json_stop = (JSONObject) json_stops.get(i);
                    if (json_stop.getJSONArray("line").length() > 0) {
                        json_stops_excl_empty.put(json_stop);
                    }
                }
                // Stops
                BitmapDescriptor bus_descriptor = BitmapDescriptorFactory.fromResource(R.drawable.pin_bus);
                BitmapDescriptor metro_descriptor = BitmapDescriptorFactory.fromResource(R.drawable.pin_metro);
                BitmapDescriptor metro_bus_descriptor = BitmapDescriptorFactory.fromResource(R.drawable.pin_metro_bus);
                BitmapDescriptor leb_bus_descriptor = BitmapDescriptorFactory.fromResource(R.drawable.pin_leb_bus);
                BitmapDescriptor metro_bus_leb_descriptor = BitmapDescriptorFactory.fromResource(R.drawable.pin_metro_bus_leb);
                BitmapDescriptor leb_descriptor = BitmapDescriptorFactory.fromResource(R.drawable.pin_leb);
                this.stops_overlay = new StopsOverlay(getMap(), bus_descriptor, metro_descriptor, metro_bus_descriptor, leb_descriptor, leb_bus_descriptor, metro_bus_leb_descriptor);
                this.stops_overlay.invalidate(json_stops_excl_empty);
                this.stops_overlay.show();
                // Autocompletion
                this.view.invalidateSearchAdapter(json_stops_excl_empty);
            } catch (JSONException e) {
                Log.e(TAG, "displayMapStops()", e);
                getTLActivity().alert(R.string.alert_no_stops);
            }
            handleAllDataDownloaded();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
    /**
     * Builds and shows the point-of-sale overlay, then counts down after success and after an
     * exception alike.
     */
    private void displayMapPOS(RSSParser.RSSItems rss_items) {
        try {
            PreferenceManager.getDefaultSharedPreferences(getActivity());
            // POS
            BitmapDescriptor pos_descriptor = BitmapDescriptorFactory.fromResource(R.drawable.pin_shop);
            this.pos_overlay = new POSOverlay(getMap(), pos_descriptor);
            this.pos_overlay.invalidate(rss_items);
            this.pos_overlay.show();
            // Render
            handleAllDataDownloaded();
        } catch (Exception e) {
            Log.w(TAG, e);
            handleAllDataDownloaded();
        }
    }
    /**
     * Example: replies in any order take the count 3, 2, 1, 0. When it reaches zero, every overlay
     * whose display method got as far as creating it exists, so showHideCustom can apply all
     * preferences.
     */
    private void handleAllDataDownloaded() {
        try {
            synchronized (this.map_data_readers) {
                this.map_data_readers--;
                // Only the last of the three replies applies the settings and dismisses loading.
                if (this.map_data_readers == 0) {
                    showHideCustom();
                    getTLActivity().loadingDismiss();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void showHideCustom() {
        try {
            changeMapType();
            showHideLines();
            showHideStopsPos();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
    private void changeMapType() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Defaults to normal. A value other than normal or satellite leaves the map type
            // unchanged.
            String map_type = prefs.getString("map_type", "normal");
            if ("normal".equals(map_type)) {
                getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if ("satellite".equals(map_type)) {
                getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
    private void showHideLines() {
        try {
            // Does nothing until the lines reply has built the overlay.
            if (this.lines_overlay == null) {
                return;
            }
            // Lines
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean show_lines = prefs.getBoolean("map_overlay_lines", true);
            if (show_lines) {
                lines_overlay.show();
            } else {
                lines_overlay.hide();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
    private void showHideStopsPos() {
        try {
            // Both overlays must exist, so nothing is toggled until the stops and the points of
            // sale have both been displayed.
            if (this.stops_overlay == null || this.pos_overlay == null) {
                return;
            }
            // Stops
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean show_stops = prefs.getBoolean("map_overlay_stops", true);
            // Visible only when zoomed in far enough and allowed by the preference. Zoom 13, for
            // example, hides the stops even with map_overlay_stops true.
            if (this.zoom_show_stops_pos && show_stops) {
                stops_overlay.show();
            } else {
                stops_overlay.hide();
            }
            // POS
            boolean show_pos = prefs.getBoolean("map_overlay_pos", true);
            if (this.zoom_show_stops_pos && show_pos) {
                pos_overlay.show();
            } else {
                pos_overlay.hide();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        try {
            // The threshold is inclusive: zoom 14.0 shows stops and points of sale, 13.9 hides
            // them.
            this.zoom_show_stops_pos = cameraPosition.zoom >= 14;
            showHideStopsPos();
        } catch (Exception e) {
            Log.w(TAG, e);
        }

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        try {
            // Taps that arrive before the stops overlay exists are ignored.
            if (this.stops_overlay == null) {
                return;
            }
            this.stops_overlay.handleBalloonTap(marker, this);
        } catch (Exception e) {
            Log.w(TAG, e);
        }

    }

    @Override
    public void handleBalloonTap(StopsOverlay.MapStop stop, int index) {
        try {
            String stop_id = stop.getId();
            String stop_name = stop.getTitle();
            // Open fragment
            Bundle bundle = new Bundle();
            bundle.putString("stop_id", stop_id);
            bundle.putString("stop_name", stop_name);
            TimeTableNetworkFragment fragment = new TimeTableNetworkFragment();
            fragment.setArguments(bundle);
            getTLActivity().launchFragment(fragment);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
    /**
     * Ignores a null id. If the stops overlay is not built yet, the call throws and the exception
     * is only logged.
     */
    public void centerOnStop(String stop_id) {
        if (stop_id == null) {
            return;
        }
        try {
            this.stops_overlay.showBalloon(stop_id);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public boolean hasMyLocationSupport() {
        // Tells the map superclass that this fragment shows the user's location.
        return true;
    }

    @Override
    public boolean wantCenterOnMyPos() {
        return this.want_center_on_my_pos;
    }

    @Override
    public void handleBalloonTap(OverlayItem item, int index) {
    }

}
