/*
 * Keeps one "GPS" pin at the current camera center. centerPin removes any earlier pin, builds an
 * item at the camera target whose snippet holds its coordinates, and populate draws it with the
 * pin drawable. The map starts null, so setMap must be called before centerPin or before populate
 * has items to draw.
 */
package ch.t_l.tlLive.overlays;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ch.t_l.tlLive.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/*
 * Displays a myPosition pin
 * 
 */
public class LocateOverlay {

	private List<OverlayItem> items = null;
	private ArrayList<Marker> markers = null;

	private GoogleMap map = null;

	public LocateOverlay() {
		super();
		init();
		// Runs with an empty list, so it never touches the still-null map.
		populate();
	}

	public void init() {
		items = new ArrayList<OverlayItem>();
		markers = new ArrayList<Marker>();
	}

	public void populate() {

		for (int i = 0;i<items.size();i++) {
			OverlayItem item = items.get(i);
			MarkerOptions options = new MarkerOptions();
			options.position(item.getPoint());
			options.title(item.getTitle());
			options.snippet(item.getSnippet());
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
			markers.add(map.addMarker(options));
		}
	}
	
	public void hide(){
		for(int i = 0; i < markers.size(); i++){
			markers.get(i).setVisible(false);
		}
	}
	
	public void show(){
		for(int i = 0; i < markers.size(); i++){
			markers.get(i).setVisible(true);
		}
	}
	
	public void centerPin() {

		CameraPosition camera = map.getCameraPosition();
		
		LatLng pin = camera.target;

		items.clear();
		for(int i = 0; i < markers.size(); i++){
			markers.get(i).remove();
		}
		markers.clear();

		// Each coordinate is formatted to six decimals, so a target of 46.5197, 6.6323 gives the
		// snippet "46.519700,6.632300". The title "GPS" is what StopsOverlay.handleBalloonTap
		// checks for.
		OverlayItem item = new OverlayItem(pin, "GPS", String.format("%.6f", pin.latitude)+","+String.format("%.6f", pin.longitude));
		
		items.add(item);
		populate();

	}

	protected OverlayItem createItem(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public void setMap(GoogleMap map) {
		this.map = map;
	}

	/**
	 * The item argument is not used; true only when the point lies inside the drawable's current
	 * bounds.
	 */
	public boolean hitTest(OverlayItem item, Drawable marker, int hitX, int hitY) {
		Rect bounds = marker.getBounds();
		if (bounds.contains(hitX, hitY)) {
			return true;
		}
		return false;
	}
}
