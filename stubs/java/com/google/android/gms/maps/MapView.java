// Stand-in for Google Maps' MapView: a blank FrameLayout with one GoogleMap, which draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap();

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(0xFFE5E3DF);
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		map.deliverTo(callback);
	}

	/**
	 * These lifecycle calls do nothing here, whereas the real MapView needs them forwarded to
	 * work.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}
}
