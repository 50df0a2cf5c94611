/*
 * Keeps a list of polyline specs and the map polylines drawn from them. add queues a colored spec,
 * populate draws every queued spec on the GoogleMap and keeps each returned Polyline, and hide and
 * show toggle visibility of the drawn lines only. Subclasses fill and reset the two protected
 * lists before calling populate.
 */
package ch.t_l.tlLive.overlays;

import ch.t_l.tlLive.views.CustomMapView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/*
 * Displays lines
 * 
 */
public class LinesOverlay {

	/**
	 * Specs waiting to be drawn; populate walks them all and does not empty the list.
	 */
	protected ArrayList<PolylineOptions> options = null;
	/**
	 * Polylines returned by the map, in the same order as the specs that produced them.
	 */
	protected ArrayList<Polyline> lines = null;
	private GoogleMap map = null;

	public LinesOverlay(GoogleMap map) {
		super();
		this.map = map;
		options = new ArrayList<PolylineOptions>();
		lines = new ArrayList<Polyline>();
	}

	public LinesOverlay(CustomMapView map) {
		this(map.getMap());
	}

	public void setMapView(CustomMapView map) {
		this.map = map.getMap();
	}
	
	public GoogleMap getMap(){
		return this.map;
	}

	/**
	 * Only color and points are set, so the line is drawn with the map library's default width.
	 */
	public void add(int color, ArrayList<LatLng> points){
		PolylineOptions options = new PolylineOptions();
		options.color(color);
		options.addAll(points);
		this.options.add(options);
		
	}
	
	public void populate() {

		for (int i = 0;i<options.size();i++) {
			PolylineOptions options = this.options.get(i);
			lines.add(map.addPolyline(options));
		}
	}

	public void hide() {
		for (int i = 0;i<lines.size() ; i++) {
			lines.get(i).setVisible(false);
		}
	}

	public void show() {
		for (int i = 0;i<lines.size();i++) {
			lines.get(i).setVisible(true);
		}
	}

}
