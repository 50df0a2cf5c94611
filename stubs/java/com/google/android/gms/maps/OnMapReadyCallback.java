// Stand-in for Google Maps' OnMapReadyCallback: receives the GoogleMap of a map fragment or view.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
