/*
 * Shows a map with three data layers (transit lines, stop areas and points of sale) and sends a
 * tapped stop back to the activity as a search name. When the map is ready, afterOnMapReady sets a
 * countdown of three and starts three downloads through DataReader. Each reply comes back as a
 * Message on this fragment's Handler, and handleMessage routes it by its what code to a display
 * method. That method builds and shows one overlay, then decrements the countdown. When the
 * countdown reaches zero, the stored map type and visibility preferences are applied; after that,
 * camera zoom and those preferences together decide whether stops and points of sale stay visible.
 */
package ch.t_l.tlLive.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import ch.t_l.tlLive.overlays.LocateOverlay;
import ch.t_l.tlLive.overlays.OverlayItem;
import ch.t_l.tlLive.overlays.POSOverlay;
import ch.t_l.tlLive.overlays.StopsOverlay;
import ch.t_l.tlLive.views.RoutePlaceMapView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class RoutePlaceMapFragment extends AbstractMapEnabledFragment implements Handler.Callback, GoogleMap.OnInfoWindowClickListener {
    // Constants
    public static final String TAG = RoutePlaceMapFragment.class.getName();

    /**
     * Each code is used twice: when a read is started and when its reply is routed in
     * handleMessage. Codes not listed here go to the superclass in the default branch, so these
     * must not clash with codes the superclass handles.
     */
    private static final int MSG_MAP_LINES_READ = 1;
    private static final int MSG_MAP_STOPS_READ = 2;
    private static final int MSG_MAP_POS_READ = 3;

    // Vars
    protected DataReader data_reader = null;
    private RoutePlaceMapView view = null;
    /**
     * Read from the "origin_id" argument, which gives 0 when the key is absent, and handed to the
     * stops overlay through setOriginId.
     */
    private int origin_id = 0;

    private Menu menu = null;

    /**
     * Starts true so overlays can show before the first camera change; it becomes false whenever
     * the camera zoom drops below 14.
     */
    private boolean zoom_show_stops_pos = true;

    /**
     * Number of downloads still outstanding: set to 3 in afterOnMapReady and decremented once per
     * reply by handleAllDataDownloaded.
     */
    private Integer map_data_readers = 0;

    /**
     * Each overlay stays null until its reply arrives; the show/hide and tap methods check for
     * null before using them.
     */
    private LocateOverlay locate_overlay;
    private LinesOverlayKML lines_overlay = null;
    private StopsOverlay stops_overlay = null;
    private POSOverlay pos_overlay = null;

    // Methods
    /* ############################## Class methods ############################## */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        setupMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Hides three items of the shared menu and shows its settings. If an item is missing, findItem
     * returns null and the exception is logged. Items after the failing one keep their visibility.
     */
    private void setupMenu(Menu menu) {
        if (menu != null) {
            try {
                // Fav
                menu.findItem(R.id.action_favorites_add).setVisible(false);

                // Cal
                menu.findItem(R.id.action_calendar_add).setVisible(false);

                // Settings
                menu.findItem(R.id.action_settings).setVisible(true);

                // Fav manager
                menu.findItem(R.id.action_favorites_manage).setVisible(false);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any exception from a cast or a display method is logged, and the message still counts as
        // handled because true is returned.
        try {
            switch (msg.what) {
                case MSG_MAP_LINES_READ:
                    // The casts assume each reply carries the type of the read started with the
                    // same code: a Document for the zipped XML, a String for the JSON and RSSItems
                    // for the RSS read.
                    displayMapLines((Document) msg.obj);
                    break;

                case MSG_MAP_STOPS_READ:
                    displayMapStops((String) msg.obj);
                    break;

                case MSG_MAP_POS_READ:
                    displayMapPOS((RSSParser.RSSItems) msg.obj);
                    break;

                default:
                    super.handleMessage(msg);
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
        int id = item.getItemId();
        // Settings opens TLMapPrefsActivity through the host activity with request code 0; every
        // other item is left to the superclass.
        if (id == R.id.action_settings) {
            // Load settings
            Intent settings_activity = new Intent(getTLActivity(), TLMapPrefsActivity.class);
            getTLActivity().startActivityForResult(settings_activity, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* ############################## Fragment methods ############################## */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        setHasOptionsMenu(true);

        // Retrieve args & members
        Bundle args = getArguments();
        // getArguments() must be non-null here; an NPE at this point is not caught and escapes
        // onCreateView.
        origin_id = args.getInt("origin_id");

        // A Handler built with this callback is tied to the looper of the thread running
        // onCreateView, so read replies are handled on that thread through handleMessage.
        data_reader = new DataReader(getContext(), new Handler(this));
        view = new RoutePlaceMapView(getContext(), this);
        View view_v = view.getView();

        afterOnCreateView();

        return view_v;
    }

    /* ############################## Map methods ############################## */

    @Override
    public void afterOnMapReady() {
        try {
            Log.d(TAG, "afterOnMapReady()");

            // Info window taps go to onInfoWindowClick, which forwards them to the stops overlay.
            getMap().setOnInfoWindowClickListener(this);

            // Loading
            // 3 = number of data readers
            getTLActivity().loadingShow();
            synchronized (map_data_readers) {
                // Must equal the number of reads started below. A smaller value would dismiss the
                // loading indicator before every layer is shown; a larger one would leave it
                // showing.
                map_data_readers = 3;
            }

            // Load lines
            String url_lines = "https://www.google.com/maps/d/kml?hl=fr&authuser=0&mid=zBAswkWlJ-Yc.kT5a8U2_gbH8&cid=mp&cv=PEQ2Md5X-Fo.fr.";
            // Reads a fixed KML address as zipped XML; the parsed Document arrives as
            // MSG_MAP_LINES_READ.
            data_reader.readZIPPEDXML(url_lines, MSG_MAP_LINES_READ);

            // Load stops
            String url_stops = TLLiveActivity.get_URL_BASE_RCS() + "StopAreasList";
            data_reader.readJSON(url_stops, MSG_MAP_STOPS_READ);

            // Load POS
            String url_pos = TLLiveActivity.get_URL_BASE_DATA() + "GetTarifsPointGeoloc.xml";
            data_reader.readRSS(url_pos, MSG_MAP_POS_READ);

            // Init locate overlay
            locate_overlay = new LocateOverlay();
            locate_overlay.init();
            locate_overlay.setMap(getMap());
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

    /* ############################## Private methods ############################## */

    private void displayMapLines(Document doc) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Instanciate lines map overlay
            lines_overlay = new LinesOverlayKML(getMap());

            // Invalidate lines overlay
            lines_overlay.invalidate(doc);

            // Show lines overlay
            lines_overlay.show();

            // The countdown is decremented on both the success and the failure path, so a failed
            // lines download still lets the loading indicator close.
            handleAllDataDownloaded();
        } catch (Exception e) {
            Log.w(TAG, e);
            handleAllDataDownloaded();
        }
    }

    private void displayMapStops(String json) {
        try {
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

                // Get the stopAreas
                JSONObject json_obj = new JSONObject(json);
                // Expected shape is {"stopAreas": {"stopArea": [...]}}; a missing key or bad JSON
                // throws JSONException and leads to the no-stops alert.
                json_obj = json_obj.getJSONObject("stopAreas");

                // Get the stopArea list
                JSONArray stopsList = json_obj.getJSONArray("stopArea");

                // Icons per transport type
                BitmapDescriptor bus_icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_bus);
                // The six icons are passed to the StopsOverlay constructor in a fixed order, so
                // any new icon or reordering must follow its parameter list.
                BitmapDescriptor train_icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_metro);
                BitmapDescriptor train_bus_icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_metro_bus);
                BitmapDescriptor cable_icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_leb);
                BitmapDescriptor cable_bus_icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_leb_bus);
                BitmapDescriptor train_bus_cable_icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_metro_bus_leb);

                // Instanciate stops map overlay
                stops_overlay = new StopsOverlay(getMap(), bus_icon, train_icon, train_bus_icon, cable_icon, cable_bus_icon, train_bus_cable_icon);
                stops_overlay.setOriginId(origin_id);
                stops_overlay.invalidate(stopsList);

                // Show stops overlay
                stops_overlay.show();

                // Invalidate stops list
                view.invalidateSearchAdapter(stopsList);
            } catch (JSONException e) {
                Log.e(TAG, "displayMapStops()", e);
                // After the alert, control still reaches handleAllDataDownloaded below, so a
                // malformed stop list does not block the countdown.
                getTLActivity().alert(R.string.alert_no_stops);
            }

            handleAllDataDownloaded();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void displayMapPOS(RSSParser.RSSItems rss_items) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // POS icon
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_shop);

            // Instanciate POS map overlay
            pos_overlay = new POSOverlay(getMap(), icon);

            // Invalidate POS overlay
            pos_overlay.invalidate(rss_items);

            // Show POS overlay
            pos_overlay.show();

            // As with the other readers, the countdown is decremented on both paths.
            handleAllDataDownloaded();
        } catch (Exception e) {
            Log.w(TAG, e);
            handleAllDataDownloaded();
        }
    }

    /**
     * Called once per reader. Only the call that brings the count to 0 applies the display
     * preferences and closes the loading indicator. The activity is checked because the fragment
     * may be detached when the last reply arrives.
     */
    private void handleAllDataDownloaded() {
        synchronized (map_data_readers) {
            --map_data_readers;
            if (map_data_readers == 0) {
                showHideCustom();
                if (getTLActivity() != null) {
                    getTLActivity().loadingDismiss();
                }
            }
        }
    }

    /* ############################## Display preferences ############################## */

    @Override
    public void showHideCustom() {
        try {
            // Force display preferences
            changeMapType();
            // The visibility checks run last, once all overlays exist; before that they return
            // early on null overlays.
            showHideLines();
            showHideStopsPos();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void changeMapType() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

            // Force map display preference
            String type = settings.getString("map_type", "normal");
            // The "map_type" preference defaults to "normal"; any value other than "normal" or
            // "satellite" leaves the current map type unchanged.
            if ("normal".equals(type)) {
                getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if ("satellite".equals(type)) {
                getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void showHideLines() {
        try {
            // If lines overlay not instanciated, return
            if (lines_overlay == null) {
                return;
            }

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

            // Force lines display preference
            boolean show = settings.getBoolean("map_overlay_lines", true);
            if (show) {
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
            // If overlays not instanciated, return
            if (stops_overlay == null || pos_overlay == null) {
                return;
            }

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

            // Force stops display preference
            boolean show = settings.getBoolean("map_overlay_stops", true);
            // Both conditions must hold. At zoom 13.5 stops are hidden even with the preference
            // on; at zoom 15 with the preference on they are shown.
            if (zoom_show_stops_pos && show) {
                stops_overlay.show();
            } else {
                stops_overlay.hide();
            }

            // Force POS display preference
            show = settings.getBoolean("map_overlay_pos", true);
            if (zoom_show_stops_pos && show) {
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
            // At zoom 14 or closer, stops and points of sale may show; below 14 they are hidden
            // whatever the preferences say.
            zoom_show_stops_pos = cameraPosition.zoom >= 14;

            showHideStopsPos();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        try {
            // Taps arriving before the stop list has loaded are ignored.
            if (stops_overlay == null) {
                return;
            }
            stops_overlay.handleBalloonTap(marker, this);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /* ############################## Public methods ############################## */

    public void centerOnStop(String stop_id) {
        // Check
        if (stop_id == null) {
            return;
        }

        try {
            // If the stops reply has not arrived, stops_overlay is null and the exception is only
            // logged.
            stops_overlay.showBalloon(stop_id);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public void centerPin() {
        try {
            locate_overlay.centerPin();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void handleBalloonTap(StopsOverlay.MapStop stop, int origin_id) {
        try {
            // Handle the tap (in AsyncTask)
            new HandleBalloonTapOperation(origin_id).execute(stop.getTitle());
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void handleBalloonTap(OverlayItem item, int origin_id) {
        try {
            // Handle the tap (in AsyncTask)
            new HandleBalloonTapOperation(origin_id).execute(item.getSnippet());
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public boolean hasMyLocationSupport() {
        return true;
    }

    @Override
    public boolean wantCenterOnMyPos() {
        return true;
    }

    /* ############################# Inner classes ############################## */

    private class HandleBalloonTapOperation extends AsyncTask<String, Void, String> {
        /**
         * Shadows the fragment's own origin_id: it carries the value given to handleBalloonTap.
         */
        private int origin_id = -1;

        public HandleBalloonTapOperation(int origin_id) {
            this.origin_id = origin_id;
        }

        @Override
        protected void onPreExecute() {
            // Do anything before background operation
        }

        @Override
        protected String doInBackground(String... params) {
            // Return the stop name
            return params[0];
        }

        @Override
        protected void onPostExecute(String stop_name) {
            try {
                // Pass the tapped stop name to the activity
                getTLActivity().setSearchNameFromMap(stop_name, origin_id);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Do anything while background operation is running
        }
    }
}
