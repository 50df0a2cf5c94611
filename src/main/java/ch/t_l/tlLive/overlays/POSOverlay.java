/*
 * Shows points of sale from parsed RSS items as map markers, all sharing one default icon.
 * invalidate removes the existing markers, turns each item's link text "lat;lng" into a position,
 * and then calls populate to add one marker per item. The pos and markers lists are filled in the
 * same order.
 */
package ch.t_l.tlLive.overlays;

import android.widget.LinearLayout;

import ch.t_l.tlLive.RSSParser;
import ch.t_l.tlLive.views.CustomMapView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;

/*
 * Displays POS
 * 
 */
public class POSOverlay {

	private List<OverlayItem> pos = new ArrayList<OverlayItem>();

	private GoogleMap map = null;
	private LinearLayout balloon = null;

	private StopsOverlay stops_overlay = null;
	private LocateOverlay locate_overlay = null;

	private BitmapDescriptor defaultMarker = null;
	private ArrayList<Marker> markers;
	
	
	public POSOverlay(GoogleMap map, BitmapDescriptor drawable) {
		super();
		this.map = map;
		this.defaultMarker = drawable;
		pos = new ArrayList<OverlayItem>();
		markers = new ArrayList<Marker>();
		
		// The list is empty at this point, so nothing is drawn yet.
		populate();
	}

	public POSOverlay(CustomMapView map, BitmapDescriptor default_marker) {
		this(map.getMap(), default_marker);
	}

	protected OverlayItem createItem(int i) {
		return pos.get(i);
	}

	public int size() {
		return pos.size();
	}

	public void setMapView(CustomMapView map) {
		this.map = map.getMap();
	}

	public void setStopsOverlay(StopsOverlay stops_ov) {
		this.stops_overlay = stops_ov;
	}

	public void setLocateOverlay(LocateOverlay locate_ov) {
		this.locate_overlay = locate_ov;
	}
	
	public void populate() {
		for(int i = 0; i<pos.size();i++) {
			OverlayItem item = pos.get(i);
			MarkerOptions options = new MarkerOptions();
			options.position(item.getPoint());
			options.title(item.getTitle());
			options.snippet(item.getSnippet());
			options.icon(item.getMarker());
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

	/*
	 * Shows the POS read from the RSS items; each item link holds "lat;lng"
	 */
	public void invalidate(RSSParser.RSSItems items) {
		
		// Markers are removed from the map before the list is cleared, so stale ones do not stay
		// on screen.
		for(int i = 0; i < markers.size(); i++){
			markers.get(i).remove();
		}
		markers.clear();
		pos.clear();
		
		try {
			for (int i = 0; i < items.size(); i++) {
				
				RSSParser.RSSItem item = items.get(i);
				
				// A limit of 2 keeps everything after the first ';' as the longitude: "46.52;6.63"
				// gives ["46.52", "6.63"]. A link with no ';', or a part that is not a number,
				// throws an exception that the DOMException handler below does not catch.
				String[] coordinates = item.link.split(";", 2);
				LatLng point = new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
		
				OverlayItem oi = new OverlayItem(point, item.title, item.description);
				oi.setMarker(defaultMarker);
				pos.add(oi);
			}
	
		} catch (DOMException e) {
			e.printStackTrace();
		}
		populate();
	}
}
