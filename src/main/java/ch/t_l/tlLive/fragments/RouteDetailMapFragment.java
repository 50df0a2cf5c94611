/*
 * Shows one route on a Google map, using the "route" and "position" arguments. onCreateView builds
 * the RouteDetailMapView and then calls afterOnCreateView. afterOnMapReady registers the
 * info-window listener, draws stop markers and leg lines into two overlays kept in fields, and
 * refreshes the view. zoomLeg reuses those overlays: it moves the camera to one leg through zoom,
 * which clears the map, then redraws stops and lines for that leg. The calendar action calls
 * RouteDetailFragment.addEventToCalendar, and DataReader errors arrive through handleMessage.
 */
package ch.t_l.tlLive.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.t_l.tlLive.DataReader;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.adapters.RouteDetailAdapter;
import ch.t_l.tlLive.adapters.RoutesAdapter;
import ch.t_l.tlLive.overlays.LinesOverlaySearch;
import ch.t_l.tlLive.overlays.OverlayItem;
import ch.t_l.tlLive.overlays.StopsOverlay;
import ch.t_l.tlLive.overlays.StopsOverlaySearch;
import ch.t_l.tlLive.views.RouteDetailMapView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

/**
 * Generates the route detail map tab in the gui.
 */
public class RouteDetailMapFragment extends AbstractMapEnabledFragment implements Handler.Callback, GoogleMap.OnInfoWindowClickListener {
    private static String TAG = "ch.t_l.tlLive.fragments.RouteDetailMapFragment";
    protected DataReader data_reader = null;
    private RouteDetailMapView view = null;
    private RoutesAdapter.Route route = null;
    /**
     * Read from the "position" argument; getInt yields 0 when the key is absent.
     */
    private int position = 0;
    private Menu menu = null;
    /**
     * Both overlays are created only in displayMapLines/displayMapStops; before the map is ready
     * they are null, so a zoomLeg call then throws inside its try and is only logged.
     */
    private LinesOverlaySearch lines_overlay = null;
    private StopsOverlaySearch stops_overlay = null;

    @Override
    public boolean hasMyLocationSupport() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        setupMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean wantCenterOnMyPos() {
        return true;
    }

    @Override
    public void showHideCustom() {

    }

    /**
     * Hides every action except the calendar one; a missing item raises an exception that is
     * logged.
     */
    private void setupMenu(Menu menu) {
        try {
            if (menu != null) {
                menu.findItem(R.id.action_favorites_add).setVisible(false);
                menu.findItem(R.id.action_calendar_add).setVisible(true);
                menu.findItem(R.id.action_settings).setVisible(false);
                menu.findItem(R.id.action_favorites_manage).setVisible(false);
            }
        } catch(Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // arg1 carries a string resource id; the try covers a detached fragment, where
            // getString throws.
            if (msg.what == TLBaseActivity.MSG_ERROR) {
                Toast.makeText(getContext(), getString(msg.arg1), Toast.LENGTH_SHORT).show();
                getTLActivity().loadingDismiss();
            }
        } catch(Exception e) {
            Log.w(TAG, e);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        setHasOptionsMenu(true);

        route = getArguments().getParcelable("route");
        position = getArguments().getInt("position");
        data_reader = new DataReader(getContext(), new Handler(RouteDetailMapFragment.this));
        view = new RouteDetailMapView(getContext(), RouteDetailMapFragment.this, route, position);

        View ret = view.getView();
        afterOnCreateView();
        return ret;
    }

    @Override
    public void afterOnMapReady() {
        try {
            Log.d(TAG, "afterOnMapReady()");
            // Stops are drawn before lines, and the view is refreshed last; an exception in any
            // step skips the rest, though both display methods catch their own failures.
            getMap().setOnInfoWindowClickListener(this);
            displayMapStops();
            displayMapLines();
            view.invalidate(route, position);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_calendar_add:
                // Same calendar export as the list tab, using the route read in onCreateView.
                RouteDetailFragment.addEventToCalendar(getContext(), route);
                return true;
            default:
                return super.onOptionsItemSelected(item);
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
        // Reapplies the item visibility each time the tab resumes.
        setupMenu(menu);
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

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    @Override
    public void handleBalloonTap(OverlayItem item, int overlay_id) {

    }

    @Override
    public void handleBalloonTap(StopsOverlay.MapStop item, int overlay_id) {

    }

    /**
     * Draw lines on the map.
     */
    private void displayMapLines() {
        try {
            // Each call replaces the previous overlay; leg index 0 is passed on this first
            // drawing.
            lines_overlay = new LinesOverlaySearch(getMap());
            lines_overlay.invalidate(route.legs, 0);
            lines_overlay.show();
        } catch(Exception e) {
            try {
                Log.e(TAG, "displayMapLines()", e);
                // The alert is wrapped again because it can fail too, for example when the
                // fragment is detached; that case only logs a warning.
                getTLActivity().alert(R.string.alert_no_lines);
            } catch (Exception ie) {
                Log.w(TAG, ie);
            }
        }
    }

    /**
     * Draw stops on the map.
     */
    private void displayMapStops() {
        try {

            // One icon is loaded for each stop kind and passed to StopsOverlaySearch in the order
            // bus, metro, metro-bus, leb, foot.
            BitmapDescriptor marker_bus = BitmapDescriptorFactory.fromResource(R.drawable.pin_bus);
            BitmapDescriptor marker_metro = BitmapDescriptorFactory.fromResource(R.drawable.pin_metro);
            BitmapDescriptor marker_metro_bus = BitmapDescriptorFactory.fromResource(R.drawable.pin_metro_bus);
            BitmapDescriptor marker_leb = BitmapDescriptorFactory.fromResource(R.drawable.pin_leb);
            BitmapDescriptor marker_foot = BitmapDescriptorFactory.fromResource(R.drawable.pin_foot);
            stops_overlay = new StopsOverlaySearch(getContext(), getMap(), marker_bus, marker_metro, marker_metro_bus, marker_leb, marker_foot);
            stops_overlay.invalidate(route.legs);
            stops_overlay.show();

        } catch (Exception e) {
            try {
                Log.e(TAG, "displayMapStops()", e);
                getTLActivity().alert(R.string.alert_no_stops);
            } catch (Exception ie) {
                Log.w(TAG, ie);
            }
        }
    }


    /**
     * Zoom from/to location on the map.
     */
    public void zoomLeg(RouteDetailAdapter.RouteDetail leg, int position, double lat, double lon) {
        try {
            // lat/lon is an extra point to keep in view. zoom clears the map, so both overlays are
            // invalidated and shown again after it. The lines overlay gets position-1, so position
            // 1 maps to index 0, the value used on first drawing.
            zoom(leg.from_geo.latitude, leg.from_geo.longitude, leg.to_geo.latitude, leg.to_geo.longitude, lat, lon);
            stops_overlay.invalidate(route.legs);
            stops_overlay.show();
            lines_overlay.invalidate(route.legs, position-1);
            lines_overlay.show();
        } catch(Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Zoom on the map to 'contain' the given rectangle from the given from/to GPS location.
     */
    @SuppressLint("NewApi")
    public void zoom(double from_lat, double from_lon, double to_lat, double to_lon, double lat, double lon) {

        // define surroundings
        if (lat != 0 && lon != 0) {
            // A latitude or longitude of 0 skips this widening. Otherwise the end of the from/to
            // range that the point lies beyond moves to it, for each axis apart. E.g. from_lat
            // 46.50, to_lat 46.52, lat 46.53: the first test fails and the second sets to_lat to
            // 46.53. A point between the ends changes nothing.
            if (((from_lat > to_lat) && (lat > from_lat)) || ((from_lat < to_lat) && (lat < from_lat))) {
                from_lat = lat;

            } else if (((to_lat > from_lat) && (lat > to_lat)) || ((to_lat < from_lat) && (lat < to_lat))) {
                to_lat = lat;
            }
            if (((from_lon > to_lon) && (lon > from_lon)) || ((from_lon < to_lon) && (lon < from_lon))) {
                from_lon = lon;
            } else if (((to_lon > from_lon) && (lon > to_lon)) || ((to_lon < from_lon) && (lon < to_lon))) {
                to_lon = lon;
            }
        }
        try {

            // Sizes are given in dp and scaled to pixels: at density 2, pad is 280 px and
            // center_width is 40 px.
            final float scale = getContext().getResources().getDisplayMetrics().density;
            int pad = (int) (140 * scale);
            int center_width = (int) (20 * scale);

            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            int width = 0;
            int height = 0;
            // getSize exists from API 13, hence the SuppressLint("NewApi"); older devices fall
            // back to the deprecated getWidth/getHeight.
            if (Build.VERSION.SDK_INT >= 13) {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
                height = size.y;
            } else {
                width = display.getWidth();
                height = display.getHeight();
            }
            // clear removes every marker and polyline, which is why zoomLeg redraws both overlays
            // after calling zoom.
            getMap().clear();
            LatLng from_location = new LatLng(from_lat, from_lon);
            LatLng to_location = new LatLng(to_lat, to_lon);
            LatLngBounds.Builder bld = new LatLngBounds.Builder();
            bld.include(from_location);
            bld.include(to_location);
            LatLngBounds bounds = bld.build();
            getMap().setPadding(0, pad/2, 0, 0);
            // Fits the bounds into a box of width minus twice center_width by height minus twice
            // pad, with no extra padding. On a 1080x1920 screen at density 2 that is 1000 by 1360
            // px, with 140 px kept clear at the top by setPadding.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (width-(center_width*2)), (height-(pad*2)), 0);
            // Both callbacks are empty; nothing follows the end or cancellation of the animation.
            getMap().animateCamera(cu, new GoogleMap.CancelableCallback() {
                public void onFinish() {}

                public void onCancel() {}
            });
        } catch(Exception e) {
            Log.w(TAG, e);
        }
    }
}
