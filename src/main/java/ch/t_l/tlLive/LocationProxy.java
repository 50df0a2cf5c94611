/*
 * Wraps a Google Play services client to get a single location fix and hand it to the map. The
 * constructor builds the client with this object as both connection and failure callback, and
 * connect starts it. Once connected, onConnected asks the fused location provider for updates. The
 * first update is cached for getLastLocation and passed to the MapProxy for centering, and the
 * client is then disconnected, so each connect yields at most one fix.
 */
package ch.t_l.tlLive;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationProxy implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built once in the constructor and reused by connect and disconnect, so a connect after the
     * one-fix disconnect asks for a new fix.
     */
    private GoogleApiClient locationClient = null;
    private Context context = null;
    private MapProxy mapProxy = null;
    /**
     * Stays null until the first fix arrives, then keeps the latest one even after the client
     * disconnects.
     */
    private Location currentLocation = null;

    public LocationProxy(Context context, MapProxy mapProxy) {
        this.context = context;
        this.mapProxy = mapProxy;
        this.locationClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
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

    public void connect() {
        this.locationClient.connect();
    }

    public void disconnect() {
        this.locationClient.disconnect();
    }

    public boolean isConnected() {
        return this.locationClient.isConnected();
    }

    public Location getLastLocation() {
        return this.currentLocation;
    }

    // GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnected(Bundle dataBundle) {
        Log.d("Location Updates", "ConnectionCallbacks.onConnected.");
        // Request location updates using static settings
        LocationRequest lr = new LocationRequest();
        lr.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Updates end through the disconnect in the callback below, not through a removal call.
        LocationServices.FusedLocationApi.requestLocationUpdates(this.locationClient, lr, new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    currentLocation = location;
                    // mapProxy may be null when this proxy was built without a map; the fix is
                    // still cached.
                    if (mapProxy != null) {
                        mapProxy.centerOnMyPos(location);
                    }
                    // a single fix is enough
                    locationClient.disconnect();
                }
        });
    }

    public void onDisconnected() {
        Log.d("Location Updates", "ConnectionCallbacks.onDisconnected. Please re-connect.");
    }

    //OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only the error code is logged; nothing here retries or starts the resolution.
        if (connectionResult.hasResolution()) {
            Log.d("Location Updates", "ConnectionCallbacks.onConnectionFailed : hasResolution, " + connectionResult.getErrorCode());
        } else {
            Log.d("Location Updates", "ConnectionCallbacks.onConnectionFailed : " + connectionResult.getErrorCode());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("Location Updates", "GoogleApiClient connection has been suspend");
    }

 }
