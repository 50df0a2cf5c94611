/*
 * Draws the departure and arrival stops of each route-search detail as two markers, with the icon
 * chosen from the detail's type. invalidate removes the previous markers, builds both items per
 * detail with localized "to" and "from" labels, and then calls populate. invalidate reads the
 * context and icons, so it needs an instance built with the seven-argument constructor; the
 * single-argument constructor leaves both null.
 */
package ch.t_l.tlLive.overlays;

import android.content.Context;
import android.widget.LinearLayout;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.adapters.RouteDetailAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class StopsOverlaySearch {
	
	private LinearLayout balloon = null;

	private ArrayList<OverlayItem> stops;
	private ArrayList<Marker> markers;

	private GoogleMap map;
	private Context context;

	private BitmapDescriptor bus_stop_marker;
	private BitmapDescriptor metro_stop_marker;
	private BitmapDescriptor rail_stop_marker;
	private BitmapDescriptor leb_stop_marker;
	private BitmapDescriptor walk_stop_marker;

	public StopsOverlaySearch(BitmapDescriptor drawable) {
		map = null;
		context = null;
		
		stops = new ArrayList<OverlayItem>();
		markers = new ArrayList<Marker>();

		// Runs on an empty list with a null map, so nothing is drawn.
		populate();
		
	}

	public StopsOverlaySearch(Context context, GoogleMap map, BitmapDescriptor bus_stop_marker, BitmapDescriptor metro_stop_marker,
			BitmapDescriptor rail_stop_marker, BitmapDescriptor leb_stop_marker, BitmapDescriptor walk_stop_marker) {
		this(bus_stop_marker);
		this.context = context;
		this.map = map;
		
		this.bus_stop_marker = bus_stop_marker;
		this.metro_stop_marker = metro_stop_marker;
		this.rail_stop_marker = rail_stop_marker;
		this.leb_stop_marker = leb_stop_marker;
		this.walk_stop_marker = walk_stop_marker;
	}

	protected Object createItem(int i) {
		return stops.get(i);
	}

	public int size() {
		return stops.size();
	}

	public void setMap(GoogleMap map) {
		this.map = map;
	}

	public void populate() {
		for(int i = 0; i<stops.size();i++) {
			OverlayItem item = stops.get(i);
			MarkerOptions options = new MarkerOptions();
			options.position(item.getPoint());
			options.title(item.getTitle());
			options.snippet(item.getSnippet());
			options.icon(item.getMarker());
			options.position(item.getPoint());
			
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
	 * Shows the departure and arrival stop of each route detail
	 */
	public void invalidate(ArrayList<RouteDetailAdapter.RouteDetail> details) {
		
		// Both lists are reset before the rebuild so populate adds markers only for the new
		// details.
		stops.clear();
		for(int i = 0; i < markers.size(); i++){
			markers.get(i).remove();
		}
		markers.clear();
		
		for (RouteDetailAdapter.RouteDetail detail : details) {

			BitmapDescriptor marker;
			// Type 3 gets the walk icon, 2 metro, 5 rail and 4 LEB; 1 and any other value fall
			// back to the bus icon.
			switch (detail.type) {
				case 3: marker = walk_stop_marker; break;
				case 2: marker = metro_stop_marker; break;
				case 5: marker = rail_stop_marker; break;
				case 4: marker = leb_stop_marker; break;
				case 1:
				default:
					marker = bus_stop_marker;
					break;
			}

			// Departure item: title "<from stop> <line>", snippet "<departure>, <to label> <to
			// stop>". The arrival item below mirrors it and uses the same icon.
			OverlayItem item = new OverlayItem(
					detail.from_geo,
					detail.from_stop_name + " " + detail.line_no, 
					detail.departure + ", " + context.getString(R.string.label_to) + " " + detail.to_stop_name);
			
			
			item.setMarker(marker);

			stops.add(item);

			item = new OverlayItem(
					detail.to_geo,
					detail.to_stop_name + " " + detail.line_no,
					detail.arrival + ", " + context.getString(R.string.label_from) + " " + detail.from_stop_name);
			item.setMarker(marker);

			stops.add(item);
		}
		
		populate();
	}

}
