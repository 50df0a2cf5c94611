// Stand-in for Google Maps' CameraUpdateFactory: makes camera moves to a point or onto a box.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(LatLng target) {
		return new CameraUpdate(target, Float.NaN);
	}

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate(target, zoom);
	}

	/**
	 * Centres on the box at the highest zoom (up to 21) at which it fits in width x height pixels
	 * less the padding, with 256 pixels for 360 degrees at zoom 0.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		double degrees_per_tile = Math.max(
				(bounds.northeast.longitude - bounds.southwest.longitude) * 256 / (width - 2 * padding),
				(bounds.northeast.latitude - bounds.southwest.latitude) * 256 / (height - 2 * padding));
		float zoom = (float) Math.min(21, Math.log(360 / degrees_per_tile) / Math.log(2));
		return new CameraUpdate(bounds.getCenter(), zoom);
	}
}
