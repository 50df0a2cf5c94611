// Stand-in for Google Maps' GoogleMap: keeps the markers, lines, camera and settings the app gives it, and draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private final ArrayList<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings ui_settings = new UiSettings();
	private CameraPosition camera_position = new CameraPosition(new LatLng(0, 0), 2f);
	private int map_type = MAP_TYPE_NORMAL;
	private int[] padding = new int[4];
	private boolean my_location_enabled = false;
	private OnCameraChangeListener camera_change_listener = null;
	private OnInfoWindowClickListener info_window_click_listener = null;

	GoogleMap() {
	}

	/**
	 * Hands this map to the callback later on the main looper, as the map is ready asynchronously.
	 */
	void deliverTo(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(GoogleMap.this);
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		return polyline;
	}

	/**
	 * Removes the markers and lines only.
	 */
	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public void moveCamera(CameraUpdate update) {
		camera_position = update.applyTo(camera_position);
		if (camera_change_listener != null) {
			camera_change_listener.onCameraChange(camera_position);
		}
	}

	/**
	 * There is no animation: the camera is where it is sent at once.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public CameraPosition getCameraPosition() {
		return camera_position;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		camera_change_listener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		info_window_click_listener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
	}

	/**
	 * What a tap on a marker's info window does: shows that window and tells the listener. Only a
	 * visible marker of this map can be tapped; returns whether the listener was told.
	 */
	public boolean performInfoWindowClick(Marker marker) {
		if (!markers.contains(marker) || !marker.isVisible() || info_window_click_listener == null) {
			return false;
		}
		marker.showInfoWindow();
		info_window_click_listener.onInfoWindowClick(marker);
		return true;
	}

	public void setMapType(int type) {
		map_type = type;
	}

	public int getMapType() {
		return map_type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		my_location_enabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return my_location_enabled;
	}

	public void setPadding(int left, int top, int right, int bottom) {
		padding = new int[] { left, top, right, bottom };
	}

	public int[] getPadding() {
		return padding;
	}

	public UiSettings getUiSettings() {
		return ui_settings;
	}
}
