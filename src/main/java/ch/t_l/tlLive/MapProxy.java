/*
 * Drives a Google map view: it forwards the activity lifecycle to the view, wires listeners and
 * overlays, centers and zooms the camera, and toggles the line, stop, POS and my-location layers.
 * onCreateMap must run first, because it creates the LocationProxy that onResumeMap, onStopMap and
 * the centering methods use. Each layer is visible only when both its prefs_ flag and its zoom_
 * flag are true: the show... methods set the prefs flag, and the showHide... methods combine the
 * two flags and record the result in the matching _shown field. A location fix from the
 * LocationProxy comes back through centerOnMyPos.
 */
package ch.t_l.tlLive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import ch.t_l.tlLive.overlays.LinesOverlayKML;
import ch.t_l.tlLive.overlays.LinesOverlaySearch;
import ch.t_l.tlLive.overlays.POSOverlay;
import ch.t_l.tlLive.overlays.StopsOverlay;
import ch.t_l.tlLive.overlays.StopsOverlaySearch;
import ch.t_l.tlLive.views.CustomMapView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.w3c.dom.Document;

public class MapProxy{
    private CustomMapView tlMapView                         = null;
    private LinesOverlayKML lines_overlay                 = null;
    private LinesOverlaySearch lines_overlay_search         = null;
    private StopsOverlay stops_overlay                   = null;
    private StopsOverlaySearch stops_overlay_search         = null;
    private POSOverlay pos_overlay                       = null;
    private Context context                                 = null;

    /**
     * Last applied visibility per layer; the lines and my-location methods compare against it to
     * skip work when nothing changes.
     */
    public boolean lines_shown     = false;
    public boolean stops_shown        = false;
    public boolean pos_shown        = false;
    public boolean my_location_shown= false;
    /**
     * Visibility requested by the caller, set through the show... methods.
     */
    public boolean prefs_show_lines          = false;
    public boolean prefs_show_stops          = false;
    public boolean prefs_show_pos          = false;
    public boolean prefs_show_my_location     = false;
    /**
     * Visibility allowed by the current zoom; only lines and my location start allowed. Nothing in
     * this class assigns these fields, so callers set them and then call the matching showHide
     * method.
     */
    public boolean zoom_show_lines          = true;
    public boolean zoom_show_stops          = false;
    public boolean zoom_show_pos          = false;
    public boolean zoom_show_my_location    = true;

    /**
     * Null until onCreateMap creates it.
     */
    LocationProxy locationProxy = null;

    public MapProxy(CustomMapView mapView, Context context){
        this.tlMapView = mapView;
        this.context = context;
    }

    public MapProxy(
            CustomMapView mapView,
            LinesOverlayKML lines_overlay,
            LinesOverlaySearch lines_overlay_search,
            StopsOverlay stops_overlay,
            StopsOverlaySearch stops_overlay_search,
            POSOverlay pos_overlay,
            Context context
    ) {
        this.tlMapView = mapView;
        this.lines_overlay = lines_overlay;
        this.lines_overlay_search = lines_overlay_search;
        this.stops_overlay = stops_overlay;
        this.stops_overlay_search = stops_overlay_search;
        this.pos_overlay = pos_overlay;
        this.context = context;
    }

    public void setLines_overlay(LinesOverlayKML lines_overlay) {
        this.lines_overlay = lines_overlay;
    }

    public void setLines_overlay_search(LinesOverlaySearch lines_overlay_search) {
        this.lines_overlay_search = lines_overlay_search;
    }

    public void setStops_overlay(StopsOverlay stops_overlay) {
        this.stops_overlay = stops_overlay;
    }

    public void setStops_overlay_search(StopsOverlaySearch stops_overlay_search) {
        this.stops_overlay_search = stops_overlay_search;
    }

    public void setPos_overlay(POSOverlay pos_overlay) {
        this.pos_overlay = pos_overlay;
    }

    public void onCreateMap(
            Bundle savedInstanceState,
            GoogleMap.OnCameraChangeListener cameraChangeListener,
            GoogleMap.OnInfoWindowClickListener infoWindowClickListener,
            GoogleMap.InfoWindowAdapter infoWindowAdapter
    ) {
        // Created with this proxy as its target, so a fix it receives calls back into
        // centerOnMyPos.
        locationProxy = new LocationProxy(context, this);
        // Initializes the Maps API before the view's onCreate and before any CameraUpdateFactory
        // call.
        MapsInitializer.initialize(this.context.getApplicationContext());

        tlMapView.onCreate(savedInstanceState);
        GoogleMap theMap = tlMapView.getMap();
        // Null listeners are skipped, so the map keeps whatever listener it already had.
        if (infoWindowClickListener != null) {
            theMap.setOnInfoWindowClickListener(infoWindowClickListener);
        }
        if (infoWindowAdapter != null) {
            theMap.setInfoWindowAdapter(infoWindowAdapter);
        }
        if (cameraChangeListener != null) {
            theMap.setOnCameraChangeListener(cameraChangeListener);
        }
    }

    /**
     * Same listener wiring as onCreateMap, for a view that already exists; it leaves the lifecycle
     * and the location proxy alone.
     */
    public void onUpdateMap(
            GoogleMap.OnCameraChangeListener cameraChangeListener,
            GoogleMap.OnInfoWindowClickListener infoWindowClickListener,
            GoogleMap.InfoWindowAdapter theAdapter
    ){
        GoogleMap theMap = tlMapView.getMap();
        if (infoWindowClickListener != null) {
            theMap.setOnInfoWindowClickListener(infoWindowClickListener);
        }
        if (theAdapter != null) {
            theMap.setInfoWindowAdapter(theAdapter);
        }
        if (cameraChangeListener != null) {
            theMap.setOnCameraChangeListener(cameraChangeListener);
        }
    }

    /**
     * Cross-links the stops and POS overlays so each can reach the other; a null POS overlay is
     * still handed to the stops overlay.
     */
    public void setUpMap() {
        if (this.stops_overlay != null) {
            this.stops_overlay.setMapView(tlMapView);
        }
        if (this.stops_overlay != null) {
            this.stops_overlay.setPOSOverlay(this.pos_overlay);
        }
        if (this.pos_overlay != null) {
            this.pos_overlay.setMapView(tlMapView);
        }
        if (this.pos_overlay != null)
            this.pos_overlay.setStopsOverlay(this.stops_overlay);

        // Check if fixed Google Play Services
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
        // This only warns with the status code and setup continues; centerOnMyPos then falls back
        // to the default position because no fix is available.
        if(code != ConnectionResult.SUCCESS){
            Toast.makeText(this.context, "Google Play Services must be installed [" + code + "].", Toast.LENGTH_SHORT).show();
        }

        this.centerOnMyPos();

        this.tlMapView.getMap().getUiSettings().setCompassEnabled(true);
        this.tlMapView.getMap().getUiSettings().setZoomControlsEnabled(true);
    }

    private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
        // If Google Play services is available
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d("Location Updates", "Google Play services is available.");
            return true;
        } else {
            Log.d("Location Updates", "Google Play services is not available : " + resultCode);
            return false;
        }
    }

    public void handleMyLocation(){
        this.handleMyLocation(true);
    }

    /**
     * With false nothing happens. With true, showMyLocationOverlay may already enable the layer
     * and center the camera, and the enableMyLocation that follows centers again whenever
     * my_location_shown is set.
     */
    public void handleMyLocation(boolean enableUpdate) {
        if (enableUpdate) {
            this.showMyLocationOverlay(true);
            this.enableMyLocation();
        }
    }

    public void onResumeMap(ViewGroup layoutToInflateTheMap){
        if(layoutToInflateTheMap != null) {
            try{
                // Index 0 places the map beneath the layout's other children. An
                // IllegalStateException, thrown when the view still has a parent, is only logged.
                layoutToInflateTheMap.addView(tlMapView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            catch(IllegalStateException ex){
                Log.e("MapProxy.onResumeMap : ", "" + ex.getMessage());
            }
        }
        // Each resume reconnects, so a new single fix is requested and will recenter the map.
        locationProxy.connect();
        this.tlMapView.onResume();
    }

    public void setUpMapIfNeeded(){
        if(this.tlMapView != null)
            this.setUpMap();
    }

    public void onPauseMap(){
        // Detaching the view here lets the next onResumeMap add the same view to a layout again.
        if(this.tlMapView.getParent() != null)
            ((ViewGroup) this.tlMapView.getParent()).removeView(this.tlMapView);
        this.tlMapView.onPause();
    }

    public void onDestroyMap(){
        this.tlMapView.onDestroy();
    }

    public void onLowMemoryMap(){
        this.tlMapView.onLowMemory();
    }

    public void onStopMap(){
        // Ends a pending fix request if the one-shot listener has not fired yet.
        locationProxy.disconnect();
    }

    /**
     * zoom into given map boundaries
     *
     * @param map_lat_min
     * @param map_lon_min
     * @param map_lat_max
     * @param map_lon_max
     * @param cur_lat
     * @param cur_lon
     */
    @SuppressLint("NewApi")
    public void zoom(
            double map_lat_min,
            double map_lon_min,
            double map_lat_max,
            double map_lon_max,
            double cur_lat,
            double cur_lon
    ) {
        // A current position with 0 in either coordinate counts as unknown. Otherwise the box is
        // stretched to include it by moving whichever edge it lies beyond, and the min/max values
        // need not be ordered. Example: lat min 46.50, max 46.60, cur 46.45; min < max and cur <
        // min, so min becomes 46.45.
        if (cur_lat != 0 && cur_lon != 0) {
            if ((map_lat_min > map_lat_max && cur_lat > map_lat_min) || (map_lat_min < map_lat_max && cur_lat < map_lat_min)) {
                map_lat_min = cur_lat;
            }
            else if ((map_lat_max > map_lat_min && cur_lat > map_lat_max) || (map_lat_max < map_lat_min && cur_lat < map_lat_max)) {
                map_lat_max = cur_lat;
            }

            if ((map_lon_min > map_lon_max && cur_lon > map_lon_min) || (map_lon_min < map_lon_max && cur_lon < map_lon_min)) {
                map_lon_min = cur_lon;
            }
            else if ((map_lon_max > map_lon_min && cur_lon > map_lon_max) || (map_lon_max < map_lon_min && cur_lon < map_lon_max)) {
                map_lon_max = cur_lon;
            }
        }

        // compute boundaries
        final float top_bottom_margin = 140f;
        final float left_right_margin = 20f;

        // Example with density 2: top/bottom padding is 280 px and left/right padding 40 px. On a
        // 1080x1920 screen the bounds are fitted into 1000x1360 px, and the map's top padding is
        // 140 px.
        float density = context.getResources().getDisplayMetrics().density;

        // Actual padding = margin * density
        int top_bottom_padding = (int) (top_bottom_margin * density);
        int left_right_padding = (int) (left_right_margin * density);

        int width, height;
        // The context must be an Activity, or this cast throws.
        Display display = ((Activity)this.context).getWindowManager().getDefaultDisplay();
        // Display.getSize needs API 13; older versions use the width and height getters.
        if (android.os.Build.VERSION.SDK_INT >= 13) {
            Point screenSize = new Point();
            display.getSize(screenSize);
            width = screenSize.x;
            height = screenSize.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }

        // invalidate current map boundaries to get fresh values
        this.tlMapView.invalidate();

        LatLng latLngMin = new LatLng(map_lat_min, map_lon_min);
        LatLng latLngMax = new LatLng(map_lat_max, map_lon_max);
        // The builder orders the corners itself, so swapped min and max still give a valid box.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(latLngMin);
        builder.include(latLngMax);
        LatLngBounds bounds = builder.build();

        GoogleMap map = tlMapView.getMap();
        // Only a top padding of half the margin is set, and it stays on the map for later camera
        // moves.
        map.setPadding(0, top_bottom_padding / 2, 0, 0);

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                bounds, width - (left_right_padding * 2), height - (top_bottom_padding * 2), 0
        );
        // Both callbacks are empty, so the animation's outcome is ignored.
        map.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * center map onto own position
     */
    public void centerOnMyPos() {
        centerOnMyPos(updateLocation());
    }

    /**
     * Reads only the cached fix and never requests a new one.
     */
    public Location updateLocation() {
        Location myLocation = null;
        // Null unless Play services are available and a fix has been delivered.
        if (this.servicesConnected() && locationProxy.getLastLocation() != null) {
            myLocation = locationProxy.getLastLocation();
        }
        return myLocation;
    }

    /**
     * Falls back to the default position when there is no fix or the fix lies outside the box. The
     * no-location toast shows only while the client is still connected, that is, while a fix may
     * still arrive.
     */
    public void centerOnMyPos(Location myLocation) {
        // default position in Lausanne
        double lat = 46.520839;
        double lon =  6.629820;

        if (myLocation == null) {
            if (locationProxy.isConnected()) {
                Toast.makeText(
                        context,
                        R.string.toast_no_location,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            double myLat = myLocation.getLatitude();
            double myLon = myLocation.getLongitude();

            // politely inform the user when out of perimeter
            if (
                    myLat < 46.431469 ||
                    myLat > 46.631469 ||
                    myLon < 6.425443 ||
                    myLon > 6.825443
            ) {
                Toast.makeText(
                        context,
                        R.string.toast_out_of_lausanne,
                        Toast.LENGTH_LONG
                ).show();
            } else {
                lat = myLat;
                lon = myLon;
            }
        }
        // Zoom level 17 gives a street-level view.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(lat, lon), 17
        );
        tlMapView.getMap().animateCamera(cameraUpdate);
    }

    public void centerOnStop(String stopId) {
        if (stopId != null) {
            // Needs a stops overlay to be set; a null id does nothing.
            this.stops_overlay.showBalloon(stopId);
        }
    }

    public void invalidate() {
        // Removes every marker, shape and tile overlay drawn on the GoogleMap itself.
        tlMapView.getMap().clear();
    }

    public void hideStupidMaps(){
        try{
            // Shrinks the view to 1x1 pixel instead of detaching it; any exception, such as
            // missing layout params, is only logged.
            this.tlMapView.getLayoutParams().height = 1;
            this.tlMapView.getLayoutParams().width = 1;
            this.tlMapView.invalidate();
            this.tlMapView.requestLayout();
        }
        catch (Exception ex){
            Log.e("MapProxy.hideStupidMaps : ", "" + ex.getMessage());
        }
    }

    /**
     * hide/show lines overlay
     *
     * @param show
     * @param data
     */
    public void invalidateLines(boolean show, Document data) {
        this.lines_overlay.invalidate(data);
        this.showLinesOverlay(show);
    }

    public void showLinesOverlay(boolean show) {
        prefs_show_lines = show;
        showHideLinesOverlay();
    }

    public void showHideLinesOverlay() {
        if (this.lines_overlay == null) {
            return;
        }

        // Lines show only when both flags allow it, and nothing is redrawn when the result equals
        // lines_shown.
        boolean show = (prefs_show_lines && zoom_show_lines);
        if (show == lines_shown) {
            return;
        }
        if ( show ) {
            this.lines_overlay.show();
        } else {
            this.lines_overlay.hide();
        }
        lines_shown = show;
        tlMapView.invalidate();
    }

    /**
     * hide/show stops overlay
     *
     * @param show
     * @param data
     */
    public void invalidateStops(boolean show, JSONArray data) {
        this.stops_overlay.invalidate(data);
        this.showStopsOverlay(show);
    }

    public void showStopsOverlay(boolean show) {
        prefs_show_stops = show;
        showHideStopsOverlay();
    }

    public void showHideStopsOverlay() {
        if (this.stops_overlay == null) {
            return;
        }

        // Unlike the lines layer, show or hide is called every time, even when stops_shown already
        // matches.
        boolean show = (prefs_show_stops && zoom_show_stops);
        if ( show ) {
            this.stops_overlay.show();
        } else {
            this.stops_overlay.hide();
        }
        stops_shown = show;
        tlMapView.invalidate();
    }

    /**
     * hide/show pos overlay
     *
     * @param show
     * @param data
     */
    public void invalidatePOS(boolean show, RSSParser.RSSItems data) {
        this.pos_overlay.invalidate(data);
        this.showPOSOverlay(show);
    }


    public void showPOSOverlay(boolean show) {
        prefs_show_pos = show;
        showHidePOSOverlay();
    }

    public void showHidePOSOverlay() {
        if (this.pos_overlay == null) {
            return;
        }

        // Same rule as stops: both flags must allow it, and the overlay is told on every call.
        boolean show = (prefs_show_pos && zoom_show_pos);
        if ( show ) {
            this.pos_overlay.show();
        } else {
            this.pos_overlay.hide();
        }
        pos_shown = show;
        tlMapView.invalidate();
    }

    /**
     * hide/show my location overlay
     *
     * @param show
     */
    public void showMyLocationOverlay(boolean show) {
        Log.d("MapView#showMyLocationOverlay(boolean)", "show " + show);
        prefs_show_my_location = show;
        showHideMyLocationOverlay();
    }

    public void showHideMyLocationOverlay() {
        boolean show = prefs_show_my_location && zoom_show_my_location;
        Log.d("MapView#showMyLocationOverlay()", 
            "my_location_shown " + my_location_shown + ", " +
            "prefs_show_my_location " + prefs_show_my_location + ", " +
            "zoom_show_my_location " + zoom_show_my_location + ", " +
            "show " + show
        );
        // my_location_shown is updated before enableMyLocation runs, because that method returns
        // early unless it is true.
        if ( show == my_location_shown ) {
            return;
        }
        my_location_shown = show;
        if ( show ) {
            this.enableMyLocation();
        } else {
            this.disableMyLocation();
        }
    }

    public void enableMyLocation() {
        if ( ! my_location_shown ) {
            return;
        }

        // getMap can return null before the map is ready, in which case nothing is enabled.
        if(tlMapView.getMap() == null)
            return;

        tlMapView.getMap().setMyLocationEnabled(true);
        this.centerOnMyPos();
    }

    public void disableMyLocation() {
        tlMapView.getMap().setMyLocationEnabled(false);
    }

    public void setMapType(String type){
        // Any value other than exactly "satellite" gives the normal map; a null type throws.
        if(type.equals("satellite"))
            tlMapView.getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        else
            tlMapView.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

}
