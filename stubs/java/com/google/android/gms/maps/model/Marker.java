// Stand-in for Google Maps' Marker: a marker on a GoogleMap, with its info window shown or not.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private boolean visible = true;
	private boolean info_window_shown = false;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void remove() {
		map.getMarkers().remove(this);
	}

	/**
	 * One info window at a time: showing this one hides the others of its map.
	 */
	public void showInfoWindow() {
		for (Marker marker : map.getMarkers()) {
			marker.info_window_shown = false;
		}
		info_window_shown = true;
	}

	public boolean isInfoWindowShown() {
		return info_window_shown;
	}
}
