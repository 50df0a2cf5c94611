/*
 * Wraps a Google map view for the host screen: it turns camera zoom changes into listener
 * callbacks, shows or hides the line, stop, position and my-location layers, and gets a location
 * fix to center the camera on. A layer is visible only when its prefs_show_* flag and its
 * zoom_show_* flag are both true. The showHide* methods combine the two flags. The host calls
 * onCreateMap first, then setUpMap to link the stop and position layers and build the location
 * client, then onResumeMap, onPauseMap and onStopMap in step with its own lifecycle. Connecting
 * the client leads to onConnected, whose listener stores the first fix, recenters the camera and
 * disconnects again.
 */
package ch.t_l.tlLive.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.RSSParser;
import ch.t_l.tlLive.overlays.LinesOverlayKML;
import ch.t_l.tlLive.overlays.LinesOverlaySearch;
import ch.t_l.tlLive.overlays.POSOverlay;
import ch.t_l.tlLive.overlays.StopsOverlay;
import ch.t_l.tlLive.overlays.StopsOverlaySearch;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.w3c.dom.Document;

public class CustomMapView extends MapView implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{

	
	/**
	 * Starts at -1, which no truncated zoom level can equal, so the first draw with a ready map
	 * always notifies the listeners, with -1 as the old level.
	 */
	private int oldZoomLevel = -1;

	private ArrayList<OnZoomChangeListener> zoomListeners = new ArrayList<>();

	
	private LinesOverlayKML lines_overlay = null;
	private LinesOverlaySearch lines_overlay_search = null;
	private StopsOverlay stops_overlay = null;
	private StopsOverlaySearch stops_overlay_search = null;
	private POSOverlay pos_overlay = null;
	
	private Context context = null;



	/**
	 * Built only in setUpMap, so connect, disconnect and isConnected need setUpMap to have run
	 * first.
	 */
	private GoogleApiClient locationClient = null;
	/**
	 * Set only by the location listener in onConnected; stays null until the first fix arrives.
	 */
	private Location currentLocation = null;

	/**
	 * Each zoom_show_* flag is ANDed with the matching prefs_show_* flag; changing it takes effect
	 * on the next showHide* call.
	 */
	public boolean zoom_show_lines = true;
	public boolean zoom_show_stops = false;
	public boolean zoom_show_pos = false;
	public boolean zoom_show_my_location = true;

	public CustomMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		// Starts the asynchronous map fetch; the field stays null until onMapReady runs.
		this.getMap();
	}

	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		this.getMap();
	}
	

    private GoogleMap map = null;

    /**
     * Returns the cached map, or null while the fetch is pending; each call made while it is null
     * registers another callback. dispatchDraw and enableMyLocation check for null, but zoom,
     * centerOnMyPos, disableMyLocation and setMapType call into the result directly and need the
     * map to be ready.
     */
    public GoogleMap getMap()
	{
		if (this.map == null)
		{
            this.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    map = googleMap;
                }
            });
		}
		
		return this.map;
	}
	

	/**
	 * Zoom changes are detected after each draw by comparing the truncated camera zoom with the
	 * last value seen.
	 */
	@Override
	public void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		if (this.getMap()==null) return;
		// The cast drops the fraction: zooms of 14.2 and 14.9 both give 14, so moving between them
		// notifies no one.
		int zoomLevel = (int) this.getMap().getCameraPosition().zoom;
		if (zoomLevel==oldZoomLevel)
		{
			return;
		}

		// Listeners must not add or remove listeners from inside onZoom, because the list is being
		// iterated here.
		for (OnZoomChangeListener listener : zoomListeners)
		{
			listener.onZoom(oldZoomLevel, zoomLevel);
		}

		// Updated only after the loop, so each listener gets the previous level as its first
		// argument.
		oldZoomLevel = zoomLevel;
	}

	public void addOnZoomChangeListener(OnZoomChangeListener listener)
	{
		zoomListeners.add(listener);
	}

	public void removeOnZoomChangeListener(OnZoomChangeListener listener)
	{
		zoomListeners.remove(listener);
	}

	public void setLines_overlay(LinesOverlayKML overlay) {
		this.lines_overlay = overlay;
	}

	public void setLines_overlay_search(LinesOverlaySearch overlay) {
		this.lines_overlay_search = overlay;
	}

	public void setStops_overlay(StopsOverlay overlay) {
		this.stops_overlay = overlay;
	}

	public void setStops_overlay_search(StopsOverlaySearch overlay) {
		this.stops_overlay_search = overlay;
	}
	
	public void setPos_overlay(POSOverlay overlay) {
		this.pos_overlay = overlay;
	}

	//onCreate
	public void onCreateMap(Bundle savedInstanceState)
	{ 
		// Forwards to MapView.onCreate, which the host must call from its own onCreate.
		this.onCreate(savedInstanceState);
	}
	
	public void setUpMap()
	{
		// Each layer gets a reference to the other, so both should be set before this method runs.
		if (this.stops_overlay!=null)
			this.stops_overlay.setMapView(this);

		if (this.stops_overlay!=null)
			this.stops_overlay.setPOSOverlay(pos_overlay);

		if (this.pos_overlay!=null)
			this.pos_overlay.setMapView(this);

		if (this.pos_overlay!=null)
			this.pos_overlay.setStopsOverlay(stops_overlay);

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

		// A failed check only shows a toast; the client below is still built.
		if (resultCode != ConnectionResult.SUCCESS)
		{
			Toast.makeText(context, "Google Play Services must be installed "
                    + "["+resultCode+"].", Toast.LENGTH_SHORT).show();
		}

        locationClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
	}
	
	 
    /**
     * Checks only that Play Services is installed and usable, not that the location client is
     * connected.
     */
    private boolean servicesConnected()
	{
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);

        if (resultCode == ConnectionResult.SUCCESS)
        {
            Log.d("Location Updates", "Google Play services is available.");
            return true;
        }
        else
        {
            Log.d("Location Updates", "Google Play services is not available : "+resultCode);
            return false; 
        }
    }

	
	public void handleMyLocation()
	{
		this.handleMyLocation(true);
	}
	
	public void handleMyLocation(boolean my_location)
	{
		// With false nothing happens; the my-location layer is not hidden.
		if (my_location)
		{
			// The show call must come first, because it sets my_location_shown, and
			// enableMyLocation returns early while that flag is false.
			this.showMyLocationOverlay(true);
			this.enableMyLocation();
		}
	}
	

	//onResume
	public void onResumeMap(ViewGroup parent)
	{
		// Puts the map at index 0 of the parent, filling it. If the view still has a parent,
		// addView throws IllegalStateException, which is logged and ignored.
		if (parent!=null)
		{
			try
			{
				parent.addView(this, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}
			catch (IllegalStateException e)
			{
				Log.e("MapProxy.onResumeMap : ", ""+e.getMessage());
			}
		}

		// Needs setUpMap to have built the client; each resume reconnects to get a new fix.
		this.connect();

		this.onResume();
	}
	
	public void setUpMapIfNeeded()
	{
		this.setUpMap();
	}
	
	//onPause
	public void onPauseMap()
	{
		// Detaching here lets the next onResumeMap add the view to a parent again.
		if (getParent()!=null)
			((ViewGroup)getParent()).removeView(this);

		this.onPause();
	}
	
	//onStop
	public void onStopMap()
	{
        this.disconnect();
	}
	
	//Callbacks pour detecter les changements du view
	public interface OnZoomChangeListener
	{
		/**
		 * On the first call, oldZoomLevel is -1.
		 */
		public void onZoom(int oldZoomLevel, int currentZoomLevel);
	}
		

	
	/**
	 * Fits the camera to the box spanned by the two corners, in either order, grown to include the
	 * position. The position is ignored when either of its coordinates is exactly 0. On each axis
	 * only one side is moved: with lat_min 46.50, lat_max 46.55 and pos_lat 46.48, min is below
	 * max and the position is below min, so lat_min becomes 46.48.
	 */
	@SuppressLint("NewApi")
	public void zoom(double dest_lat_min, double dest_lng_min, double dest_lat_max, double dest_lng_max, double pos_lat, double pos_lng)
	{
		//Si la position est définie
        if (pos_lat!=0 && pos_lng!=0)
        {
            //Étend la fenêtre visible pour y inclure la position
            if ((dest_lat_min>dest_lat_max && pos_lat>dest_lat_min) || (dest_lat_min<dest_lat_max && pos_lat<dest_lat_min))
            {
                dest_lat_min = pos_lat;
            }
            else if ((dest_lat_max>dest_lat_min && pos_lat>dest_lat_max) || (dest_lat_max<dest_lat_min && pos_lat<dest_lat_max))
            {
                dest_lat_max = pos_lat;
            }

            if ((dest_lng_min>dest_lng_max && pos_lng>dest_lng_min) || (dest_lng_min<dest_lng_max && pos_lng<dest_lng_min))
            {
                dest_lng_min = pos_lng;
            }
            else if ((dest_lng_max>dest_lng_min && pos_lng>dest_lng_max) || (dest_lng_max<dest_lng_min && pos_lng<dest_lng_max))
            {
                dest_lng_max = pos_lng;
            }
        }

	    float scale = context.getResources().getDisplayMetrics().density;
		// The margins are given in dp and converted to pixels: at density 2.0, y_padding is 280 px
		// and x_padding is 40 px.
		int y_padding = (int)(140 * scale);
		int x_padding = (int)(20 * scale);
		
		// The cast requires the context to be an Activity and throws ClassCastException otherwise.
		Display display = ((Activity) this.context).getWindowManager().getDefaultDisplay(); 
	    int width, height;
	    // Display.getSize exists only from API 13; older devices use the deprecated getWidth and
	    // getHeight.
	    if(Build.VERSION.SDK_INT >= 13)
	    {
	        Point size = new Point();
	        display.getSize(size);
	        width = size.x;
	        height = size.y;
	    }
	    else
	    {
	        width = display.getWidth();
	        height = display.getHeight();
	    }
		
		this.invalidate();
		LatLng dest_min = new LatLng(dest_lat_min, dest_lng_min);
	    LatLng dest_max = new LatLng(dest_lat_max, dest_lng_max);
	    // The builder makes valid bounds from the two corners whichever way round they are given.
	    LatLngBounds.Builder mapBoundsBuilder = new LatLngBounds.Builder();
	    mapBoundsBuilder.include(dest_min);
	    mapBoundsBuilder.include(dest_max);
	    LatLngBounds bounds = mapBoundsBuilder.build();
	    
	    GoogleMap map = this.getMap();
		// A top padding of half y_padding moves the visible center down by that amount.
		map.setPadding(0, y_padding/2, 0, 0);

		// The bounds are fitted to the screen size less twice each padding: a 1080x1920 screen at
		// density 2.0 gives 1000x1360. This form with an explicit size also works before the map
		// has been laid out.
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width-x_padding*2, height-y_padding*2, 0), new GoogleMap.CancelableCallback() {

	        @Override
	        public void onFinish() {
	        }

	        @Override
	        public void onCancel() {
	        }
	    });	    
	}
	
	public void centerOnMyPos()
	{
		// Uses the stored fix and does not request a new one; a null result falls back to the
		// default point.
		Location location = this.updateLocation();
		this.centerOnMyPos(location);
	}
	
	/**
	 * Returns null unless Play Services is available and a fix has been delivered. The value is the
	 * last fix delivered to the listener, not a new request.
	 */
	public Location updateLocation()
	{
		Location location = null;
	    
		if (servicesConnected())
		{
			if (this.getLastLocation()!=null)
			{
				location = this.getLastLocation();
			}
		}
	    
	    return location;
	}
	
	/**
	 * Centers at zoom 17 on the fix, or on the fixed default point when there is no fix or the fix
	 * lies outside a rectangle 0.2 degrees of latitude by 0.4 degrees of longitude. For example, a
	 * latitude of 46.70 is above 46.631469, so a toast is shown and the default point is used.
	 */
	public void centerOnMyPos(Location location)
	{
		double lat = 46.520839;
		double lng = 6.629820;
		
		//Localisation indisponible
		if (location==null)
		{
			// The no-location toast appears only while the client is connected.
			if (this.isConnected())
				Toast.makeText(this.context, R.string.toast_no_location, Toast.LENGTH_LONG).show();
		}
		else
		{
			lat = location.getLatitude();
			lng = location.getLongitude();
			if (lat<46.431469 || lat>46.631469 || lng<6.425443 || lng>6.825443)
			{
				Toast.makeText(context, R.string.toast_out_of_lausanne, Toast.LENGTH_LONG).show();
				lat = 46.520839;
				lng = 6.629820;
			}
		}
		
		//Zoom sur la ma position
		CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng), 17);
		this.getMap().animateCamera(center);
	}
	
	public void centerOnStop(String stopId)
	{		
		// A null id is ignored; any other id needs stops_overlay to be set.
		if (stopId==null)
			return;
		
		stops_overlay.showBalloon(stopId);
	}
	
	public void invalidate()
	{
		super.invalidate();
	}
	
	/**
	 * Makes the map 1x1 pixel by changing its layout params. A view with no layout params throws,
	 * and that exception is logged and ignored.
	 */
	public void hideStupidMaps()
	{
		try
		{
			//Réduit la carte à 1x1 pixel
			this.getLayoutParams().height=1;
			this.getLayoutParams().width=1;
	
			this.invalidate();
			this.requestLayout();
		}
		catch (Exception e)
		{
			Log.e("hideStupidMaps : ", ""+e.getMessage());
		}
	}
	
	public void invalidateLines(boolean show, Document kml_doc)
	{
		// Requires lines_overlay to be set, since it is used without a check.
		lines_overlay.invalidate(kml_doc);
		this.showLinesOverlay(show);
	}
	
	public boolean prefs_show_lines = false;
	/**
	 * Records the state last applied, so showHideLinesOverlay can skip repeated calls.
	 */
	public boolean lines_shown = false;
	public void showLinesOverlay(boolean show)
	{
		prefs_show_lines = show;
		this.showHideLinesOverlay();
	}
	
	public void showHideLinesOverlay()
	{
		if (lines_overlay == null)
			return;
		
		// For example, prefs true and zoom false gives false, so the lines are hidden if they are
		// currently shown.
		boolean show = prefs_show_lines && zoom_show_lines;
		if (show==lines_shown)
			return;
		
		if (show)
		{
			lines_overlay.show();
		}
		else lines_overlay.hide();
		lines_shown = show;
		
		this.invalidate();
	}


	public void invalidateStops(boolean show, JSONArray stops)
	{
		// Requires stops_overlay to be set, since it is used without a check.
		stops_overlay.invalidate(stops);
		this.showStopsOverlay(show);
	}
	
	public boolean prefs_show_stops = false;
	public boolean stops_shown = false;
	
	public void showStopsOverlay(boolean show)
	{
		prefs_show_stops = show;
		this.showHideStopsOverlay();
	}
	
	/**
	 * Unlike the line version, this shows or hides and redraws on every call, even when the
	 * state is unchanged.
	 */
	public void showHideStopsOverlay()
	{
		if (stops_overlay == null)
			return;
		
		boolean show = prefs_show_stops && zoom_show_stops;
		
		if (show)
			stops_overlay.show();
		else
			stops_overlay.hide();
		stops_shown = show;
		
		this.invalidate();
	}


	public void invalidatePOS(boolean show, RSSParser.RSSItems items)
	{
		// Requires pos_overlay to be set, since it is used without a check.
		pos_overlay.invalidate(items);
		this.showPOSOverlay(show);
	}
	
	public boolean prefs_show_pos = false;
	public boolean pos_shown = false;
	public void showPOSOverlay(boolean show)
	{
		prefs_show_pos = show;
		this.showHidePOSOverlay();
	}
	
	/**
	 * Like the stop version, this shows or hides and redraws on every call, even when the state is
	 * unchanged.
	 */
	public void showHidePOSOverlay()
	{
		if (pos_overlay == null)
			return;
		
		boolean show = prefs_show_pos && zoom_show_pos;
		
		if (show)
			pos_overlay.show();
		else
			pos_overlay.hide();
		pos_shown = show;
		
		this.invalidate();
	}
	
	public boolean prefs_show_my_location = false;
	public boolean my_location_shown = false;
	public void showMyLocationOverlay(boolean show)
	{
		Log.d("showMyLocationOverlay", "show "+show);
		
		prefs_show_my_location = show;
		this.showHideMyLocationOverlay();
	}
	
	public void showHideMyLocationOverlay()
	{
        // Unlike the other layers, this one has no overlay object and does not check for a missing
        // map on the hide path.
        boolean show = prefs_show_my_location && zoom_show_my_location;

		Log.d("showMyLocationOverlay", "my_location_shown "+my_location_shown+", prefs_show_my_location "+prefs_show_my_location+
				", zoom_show_my_location "+zoom_show_my_location+", show "+show);
		
		if (show==my_location_shown)
			return;
		
		// Must be set before enableMyLocation, which returns at once unless this flag is true.
		my_location_shown = show;
		if (show)
		{
			this.enableMyLocation();
		}
		else
		{
			this.disableMyLocation();
		}
	}
	
	/**
	 * Turns on the map's own location layer and recenters on the stored fix. Does nothing unless
	 * the layer is flagged as shown and the map is ready.
	 */
	public void enableMyLocation()
	{
		if (!my_location_shown) return;
		if (this.getMap()==null) return;
		
		//Ma localisation
		this.getMap().setMyLocationEnabled(true);
		//Zoom sur ma position
		this.centerOnMyPos();
	}
	
	public void disableMyLocation()
	{
		this.getMap().setMyLocationEnabled(false);
	}

	public void setMapType(String pref)
	{
		// Any value other than "satellite" selects the normal map; a null pref throws.
		if (pref.equals("satellite"))
		{
			this.getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
		else
		{
			this.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}

    public void connect()
    {
        // The result arrives later through onConnected or onConnectionFailed.
        this.locationClient.connect();
    }

    public void disconnect()
    {
        this.locationClient.disconnect();
    }

    public boolean isConnected()
    {
        return this.locationClient.isConnected();
    }

    public Location getLastLocation()
    {
        return this.currentLocation;
    }

    /**
     * Asks for balanced-power updates. The first fix is stored and centered on, and then the
     * client disconnects, which stops the updates, so each connect yields at most one fix.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        Log.d("Location Updates", "ConnectionCallbacks.onConnected.");

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Request location updates
        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                currentLocation = location;

                centerOnMyPos(location);
                locationClient.disconnect();
            }
        });
    }

    public void onDisconnected()
    {
        Log.d("Location Updates", "ConnectionCallbacks.onDisconnected. Please re-connect.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // Both branches only log the error code; no resolution is started.
        if(connectionResult.hasResolution())
        {
            Log.d("Location Updates", "ConnectionCallbacks.onConnectionFailed : hasResolution, "+connectionResult.getErrorCode());
        }
        else
        {
            Log.d("Location Updates", "ConnectionCallbacks.onConnectionFailed : "+connectionResult.getErrorCode());
        }
    }

    @Override
    public void onConnectionSuspended(int error)
    {
        Log.d("Location Updates", "GoogleApiClient connection has been suspend");
    }
	
}
