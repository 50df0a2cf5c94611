// Stand-in for Google Maps' BitmapDescriptor: names the drawable resource of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	private final int resource_id;

	BitmapDescriptor(int resource_id) {
		this.resource_id = resource_id;
	}

	public int getResourceId() {
		return resource_id;
	}
}
