/*
 * Hosts a Google map in a child fragment and ties it to a one-shot fused location fix, leaving the
 * overlays and balloon taps to subclasses. afterOnCreateView adds the map fragment and asks for
 * the map asynchronously. onMapReady then stores the map, applies the my-location preference, and
 * builds and connects a fresh GoogleApiClient. Once it is connected, onConnected refreshes the
 * overlays and requests updates; the first fix is kept, may center the camera, and disconnects the
 * client. onResume reconnects the client and onStop disconnects it, so a fix is requested again on
 * each resume.
 */
package ch.t_l.tlLive.fragments;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.overlays.OverlayItem;
import ch.t_l.tlLive.overlays.StopsOverlay;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public abstract class AbstractMapEnabledFragment extends Fragment
        implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener
        , GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private final static String MAP_FRAGMENT_TAG = "map";
    private static String TAG = AbstractMapEnabledFragment.class.getCanonicalName();
    public TLLiveActivity getTLActivity() {
        return (TLLiveActivity) getActivity();
    }
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult uses them to tell
     * whether a grant should locate the user (42) or only turn on the map's my-location layer
     * (4224).
     */
    private static final int CENTER_USER_PERMISSION = 42;
    private static final int DISPLAY_USER_PERMISSION = 4224;

    private CustomMapFragment mMapFragment;
    /**
     * Stays null until onMapReady; showHideMyLocationOverlay and centerOnMyPos use it inside try
     * blocks, so calls made earlier only log a warning.
     */
    private GoogleMap map = null;

    /**
     * Built in onMapReady and null before that, in which case the connect and disconnect calls in
     * reloadMap and onStop land in their catch blocks and are logged.
     */
    private GoogleApiClient locationClient = null;
    /**
     * Set while a permission dialog is pending, so a second request from another path is dropped;
     * it is cleared only in onRequestPermissionsResult, for either request code.
     */
    private boolean requestingLocationPermission = false;

    public GoogleMap getMap() {
        return map;
    }

    /**
     * Handles only MSG_ERROR, whose arg1 is a string resource id shown in a toast before the
     * loading indicator is dismissed; every message, known or not, is reported handled by
     * returning true.
     */
    public boolean handleMessage(Message msg) {
        try {
            if (msg.what == TLBaseActivity.MSG_ERROR) {
                Toast.makeText(getContext(), getString(msg.arg1), Toast.LENGTH_SHORT).show();
                getTLActivity().loadingDismiss();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return true;
    }

    /**
     * The subclass must call this after its layout containing R.id.map exists; replace puts a new
     * map fragment into that container, and getMapAsync later calls onMapReady on this fragment.
     */
    public void afterOnCreateView() {
        try {
            Log.d(TAG, "onCreateView()");

            mMapFragment = CustomMapFragment.newInstance();
            getChildFragmentManager()
                    .beginTransaction().replace(R.id.map, mMapFragment).commit()
            ;
            mMapFragment.getMapAsync(this);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Gates every camera move: centerOnMyPos returns at once when this is false.
     */
    public abstract boolean wantCenterOnMyPos();

    /**
     * Decides whether a location fix, a permission denial or an overlay refresh should also call
     * centerOnMyPos.
     */
    public abstract boolean hasMyLocationSupport();
    /**
     * Called last in onMapReady, after the map is stored and the location client has started
     * connecting.
     */
    public abstract void afterOnMapReady();

    @Override
    public void onMapReady(GoogleMap gmap) {
        try {
            Log.d(TAG, "onMapReady()");
    
            map = gmap;
            map.setOnCameraChangeListener(this);
    
            showHideMyLocationOverlay();
    
            // Any earlier client is disconnected first, so repeated onMapReady calls keep only one
            // client connecting and sending callbacks.
            if (locationClient != null) locationClient.disconnect();
            locationClient = new GoogleApiClient.Builder(getContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            locationClient.connect();
    
            afterOnMapReady();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Called from showHide right after the my-location layer has been updated.
     */
    public abstract void showHideCustom();
    public abstract void handleBalloonTap(OverlayItem item, int icon);
    public abstract void handleBalloonTap(StopsOverlay.MapStop stop, int icon);

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        loadMap();
    }

    @Override
    public void onResume() {
        super.onResume();

        reloadMap();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            locationClient.disconnect();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void loadMap() {
    }
    
    /**
     * Runs on every resume. Reconnecting leads to onConnected, which asks for a new fix. Overlays
     * are refreshed here only if the map already exists; otherwise onMapReady applies them later.
     */
    private void reloadMap() {
        try {
            locationClient.connect();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        if (map != null) {
            showHide();
        }
    }

    /**
     * Fires after connect succeeds; overlays are refreshed before the fix is requested, because
     * locateUser needs a connected client.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            Log.d("Location Updates", "ConnectionCallbacks.onConnected.");
        
            showHide();
            locateUser();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
    
    /**
     * Requests balanced-power updates but keeps only the first result: the listener stores it, may
     * center the camera and disconnects the client, which ends the updates. Without permission it
     * asks under CENTER_USER_PERMISSION, and a grant calls back here. If the request throws, as
     * when the client is not connected, a connect is started so that onConnected retries.
     */
    private void locateUser() {
        try {
            if (hasLocationPermission()) {
                LocationRequest request = new LocationRequest();
                request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    
                LocationServices.FusedLocationApi.requestLocationUpdates(locationClient,request,new LocationListener(){
                    @Override
                    public void onLocationChanged(Location location) {
                        try {
                            currentLocation = location;
                            if (hasMyLocationSupport())
                                centerOnMyPos();
                            locationClient.disconnect();
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                });
            } else {
                requestLocationPermissionFor(CENTER_USER_PERMISSION);
            }
        } catch (Exception e) { // if not connected
            locationClient.connect();
        }
    }
    
    /**
     * The code treats either coarse or fine location as enough, both for the fix and for the
     * my-location layer.
     */
    private boolean hasLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
         || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            return true;
        }
        
        return false;
    }

    
    /**
     * Both branches clear requestingLocationPermission so that later requests can go out. For
     * CENTER_USER_PERMISSION a denial still centers the camera, which then uses the default point
     * because hasLocationPermission is false. A denied DISPLAY_USER_PERMISSION leaves the layer
     * unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode
            , String permissions[]
            , int[] grantResults) 
    {
        switch (requestCode) {
            case CENTER_USER_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locateUser();
                } else if (hasMyLocationSupport()) {
                    centerOnMyPos();
                }
                requestingLocationPermission = false;
            }   return;
        case DISPLAY_USER_PERMISSION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showHideMyLocationOverlay(); 
                }
                requestingLocationPermission = false;
            }   return;
        }
    
    }
    
    /**
     * Set by the first update in locateUser; while it is null, centerOnMyPos uses the default
     * point.
     */
    private Location currentLocation = null;

    /**
     * Picks the target: the stored fix when permission is held, otherwise the fixed default, at
     * zoom 17 in every case.
     */
    public void centerOnMyPos() {
        if (!wantCenterOnMyPos()) return;
    
        // Default point, which the else branch below calls the Lausanne center; it is also used
        // when the fix lies outside the box.
        double myLat = 46.520839;
        double myLng = 6.629820;

        try {

            if (currentLocation != null && hasLocationPermission()) {
                myLat = currentLocation.getLatitude();
                myLng = currentLocation.getLongitude();
            
                // A fix outside latitude 46.431469 to 46.631469 or longitude 6.425443 to 6.825443
                // is replaced by the default, with a toast. For example, latitude 46.70 exceeds
                // 46.631469, so the camera goes to 46.520839, 6.629820.
                if (myLat < 46.431469 || myLat > 46.631469 || myLng < 6.425443 || myLng > 6.825443) {
                    Toast.makeText(getContext(), R.string.toast_out_of_lausanne, Toast.LENGTH_LONG).show();
                    myLat = 46.520839;
                    myLng = 6.629820;
                }
        
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(myLat,myLng), 17f);
                map.animateCamera(cu);
            } else { // center on Lausanne center
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(46.520839,6.629820), 17f);
                map.animateCamera(cu);
            }
        } 
        catch (Exception e) {
            Log.w(TAG, e);
        }
    }
    
    /**
     * Failures are only logged, with the error code and whether a resolution exists; none is
     * started, so no fix arrives until a later resume reconnects.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if(result.hasResolution()){
            Log.d("Location Updates","ConnectionCallbacks.onConnectionFailed : hasResolution, "+result.getErrorCode());
        }
        else{
            Log.d("Location Updates","ConnectionCallbacks.onConnectionFailed : "+result.getErrorCode());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("Location Updates","GoogleApiClient connection has been suspend");
    }

    public void showHide() { 
        showHideMyLocationOverlay(); 
        showHideCustom(); 
    }
    
    @SuppressWarnings("MissingPermission")
    private void showHideMyLocationOverlay() {
        try {
    
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            if (pref.getBoolean("map_overlay_my_location", true)) {
                if (hasLocationPermission()) {
                    map.setMyLocationEnabled(true);
                } else {
                    requestLocationPermissionFor(DISPLAY_USER_PERMISSION);
                }
    
                if (hasMyLocationSupport())
                    centerOnMyPos();
            }
            else
                map.setMyLocationEnabled(false);
    
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Coarse and fine location are requested together, and the answer comes back in
     * onRequestPermissionsResult under the given code.
     */
    private void requestLocationPermissionFor(int sourceRequestCode) {
        if (requestingLocationPermission) return;
        requestingLocationPermission = true;

        if (ContextCompat.checkSelfPermission(getActivity(),
                "android.permission-group.LOCATION") != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
                    sourceRequestCode);
        }
    }

}
