/*
 * Map fragment that tells its parent when its view exists: after the SupportMapFragment view is
 * built, a parent fragment implementing OnMapReadyListener gets onMapReady(), and the view is
 * returned unchanged.
 */
package ch.t_l.tlLive.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class CustomMapFragment extends SupportMapFragment {
    private final static String LOG_TAG = "CustomMapFragment";
    
    public static CustomMapFragment newInstance() {
     return new CustomMapFragment();
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
     View view = super.onCreateView(inflater, parent, savedInstanceState);
     Fragment parentFragment = getParentFragment();
     if (parentFragment != null && parentFragment instanceof OnMapReadyListener) {
      ((OnMapReadyListener) parentFragment).onMapReady();
     }
     return view;
    }
    
    /**
     * Separate from the Google Maps OnMapReadyCallback: it passes no map and fires when the view
     * is created.
     */
    public interface OnMapReadyListener {
        void onMapReady();
    }
}
