// Stand-in for Google Maps' SupportMapFragment: a support Fragment showing a blank MapView, with one GoogleMap for its lifetime.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new MapView(inflater.getContext(), null);
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		map.deliverTo(callback);
	}
}
