package ch.t_l.tlLive.overlays;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

/**
 * A point on the map with its title and snippet, and the marker it is drawn with.
 */
public class OverlayItem {

	private LatLng point = null;
	private String title = null;
	private String snippet = null;
	private BitmapDescriptor marker = null;

	public OverlayItem(LatLng point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public LatLng getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getMarker() {
		return marker;
	}

	public void setMarker(BitmapDescriptor marker) {
		this.marker = marker;
	}
}
