/*
 * Draws transit stops from a JSON array as map markers and maps marker taps back to stops.
 * invalidate works out for each stop whether metro, LEB or bus lines serve it and picks one of six
 * icons from that mix. populate then adds the markers in stop order. stops and markers stay
 * index-aligned, which handleBalloonTap relies on to find a tapped marker's stop; showBalloon
 * finds a marker by title and centers the camera on it.
 */
package ch.t_l.tlLive.overlays;

import android.util.Log;
import android.widget.LinearLayout;

import ch.t_l.tlLive.fragments.AbstractMapEnabledFragment;
import ch.t_l.tlLive.views.CustomMapView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopsOverlay{

	private GoogleMap map;
	private BitmapDescriptor bus_stop_marker;
	private BitmapDescriptor metro_stop_marker;
	private BitmapDescriptor bus_metro_stop_marker;
	private BitmapDescriptor leb_stop_marker;
	private BitmapDescriptor leb_bus_marker;
	private BitmapDescriptor metro_bus_leb_marker;
	
	private LinearLayout balloon = null;

	private POSOverlay pos_overlay = null;
	private LocateOverlay locate_overlay = null;

	/**
	 * Passed unchanged to the fragment with every tap, so the fragment knows which origin the tap
	 * refers to.
	 */
	private int origin_id = 0;

	private ArrayList<MapStop> stops = new ArrayList<MapStop>();
	private ArrayList<Marker> markers = new ArrayList<Marker>();

	/**
	 * Only the field initializers run here; the map and icons stay null unless the seven-argument
	 * constructor assigns them afterwards.
	 */
	public StopsOverlay(BitmapDescriptor marker) {
	}

	public StopsOverlay(GoogleMap map, BitmapDescriptor bus_stop_marker, BitmapDescriptor metro_stop_marker,
			BitmapDescriptor bus_metro_stop_marker, BitmapDescriptor leb_stop_marker, BitmapDescriptor leb_bus_marker,
			BitmapDescriptor metro_bus_leb_marker) {
		this(bus_stop_marker);
		this.map = map;
		
		this.bus_stop_marker = bus_stop_marker;
		this.metro_stop_marker = metro_stop_marker;
		this.bus_metro_stop_marker = bus_metro_stop_marker;
		this.leb_stop_marker = leb_stop_marker;
		this.leb_bus_marker = leb_bus_marker;
		this.metro_bus_leb_marker = metro_bus_leb_marker;
		
	}

	public StopsOverlay(CustomMapView map, BitmapDescriptor bus_stop_marker, BitmapDescriptor metro_stop_marker,
			BitmapDescriptor bus_metro_stop_marker, BitmapDescriptor leb_stop_marker, BitmapDescriptor leb_bus_marker,
			BitmapDescriptor metro_bus_leb_marker) {
		this(map.getMap(), bus_stop_marker, metro_stop_marker, bus_metro_stop_marker, leb_stop_marker, leb_bus_marker, metro_bus_leb_marker);
	}

	protected MapStop createItem(int i) {
		return stops.get(i);
	}

	public int size() {
		return stops.size();
	}

	public void setMapView(CustomMapView map) {
		this.map = map.getMap();
	}

	public void setPOSOverlay(POSOverlay pos_ov) {
		this.pos_overlay = pos_ov;
	}
	
	public void setLocateOverlay(LocateOverlay pin_ov) {
		this.locate_overlay = pin_ov;
	}

	public void setOriginId(int id) {
		this.origin_id = id;
	}

	/**
	 * Appends without clearing, so callers clear both lists first, as invalidate does.
	 */
	public void populate() {
		

		for(int i = 0; i<stops.size();i++) {
			MapStop stop = stops.get(i);
			MarkerOptions options = new MarkerOptions();
			options.position(stop.getPoint());
			options.title(stop.getTitle());
			options.snippet(stop.getSnippet());
			options.icon(stop.getMarker());
			
			Marker marker = map.addMarker(options);
			markers.add(marker);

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
	 * Shows the stops; the marker depends on the kinds of lines (metro, LEB, bus) serving each stop
	 */
	public void invalidate(JSONArray stopsArray) {
		// Removing markers from the map before clearing keeps the stale markers off screen and the
		// two lists aligned.
		for(int i = 0; i < markers.size(); i++){
			markers.get(i).remove();
		}
		markers.clear();
		stops.clear();
		
		try {
			for (int i = 0; i < stopsArray.length(); i++) {

				JSONObject obj = stopsArray.getJSONObject(i);
				JSONArray lines = obj.optJSONArray("line");

				// A stop with no "line" array gets no marker at all.
				if (lines == null)
					continue;
				
				JSONObject line;
				
				String lines_short_name = "";
				
				boolean metro = false;
				boolean leb = false;
				boolean bus = false;
				
				// Name checks ignore case: metro for names starting with "m", LEB for names
				// starting or ending with "leb", bus for any other name.
				for (int k = 0; k < lines.length(); k++) {
					line = lines.getJSONObject(k);
					String linestring = line.getString("line_short_name");
					
					// Each flag only ever turns on, so it records whether any line of the stop
					// matched: lines "M1" and "7" give metro from "M1" and bus from "7".
					if(!metro){
						metro = linestring.toLowerCase().startsWith("m");
					}
					
					if(!leb){
						leb = linestring.toLowerCase().startsWith("leb") || linestring.toLowerCase().endsWith("leb");
					}
					
					if(!bus){
						// Bus means a name that neither starts with "m" nor starts or ends with
						// "leb", so every line sets exactly one of the three kinds, except a name
						// like "mleb", which counts as both metro and LEB.
						bus = !(linestring.toLowerCase().startsWith("m") || linestring.toLowerCase().startsWith("leb") || linestring.toLowerCase().endsWith("leb"));
					}
					
					// Names are joined with single spaces and no trailing space, e.g. "M1 7", and
					// become the marker snippet.
					lines_short_name += linestring + (k == lines.length() - 1 ? "" : " ");
				}
				
				// The JSON "y" is the latitude and "x" the longitude.
				LatLng point = new LatLng(obj.getDouble("y"), obj.getDouble("x"));
				
				MapStop stop = new MapStop(point, obj.getString("stop_id"), obj.getString("stop_name"), lines_short_name);
				
				// The else branch covers metro with bus and no LEB, metro with LEB and no bus, and
				// an empty line array. So "M1 7" gets the bus_metro icon.
				if(leb && bus && metro){
					stop.setMarker(metro_bus_leb_marker);
				} else if(leb && bus && !metro){
					stop.setMarker(leb_bus_marker);
				} else if(leb && !bus && !metro){
					stop.setMarker(leb_stop_marker);
				} else if(!leb && bus && !metro){
					stop.setMarker(bus_stop_marker);
				} else if(!leb && !bus && metro){
					stop.setMarker(metro_stop_marker);
				} else {
					stop.setMarker(bus_metro_stop_marker);
				}

				stops.add(stop);
			}


		} catch (JSONException e) {
			e.printStackTrace();
			
			Log.d("ddd", stopsArray.toString());
		}
		populate();
	}

	/**
	 * A marker from this overlay maps to its MapStop by list index. Otherwise a marker titled
	 * "GPS", as LocateOverlay creates, is wrapped in a new OverlayItem. Any other marker is
	 * ignored.
	 */
	public void handleBalloonTap(Marker marker, AbstractMapEnabledFragment fragment) {
		if (markers.contains(marker)) {
			fragment.handleBalloonTap(stops.get(markers.indexOf(marker)), origin_id);
		} else if(marker.getTitle().equals("GPS")){
			fragment.handleBalloonTap(new OverlayItem(marker.getPosition(), marker.getTitle(), marker.getSnippet()), origin_id);
		}

	}

	/**
	 * Compares the given string with each marker's title, which populate copies from the stop's
	 * title, and acts only on the first match.
	 */
	public void showBalloon(String stopId) {
		for(Marker marker : markers) {
			if (marker.getTitle().equals(stopId)) {
				showBalloon(marker);
				break;
			}
		}
	}

	/**
	 * The camera jumps without animation to the marker after its info window opens.
	 */
	private void showBalloon(Marker marker) {
		marker.showInfoWindow();
		CameraUpdate position = CameraUpdateFactory.newLatLng(marker.getPosition());
		map.moveCamera(position);

	}

	/**
	 * OverlayItem plus the stop_id from the JSON, while the title holds the stop name.
	 */
	public class MapStop extends OverlayItem{
		private String id = null;

		public MapStop(LatLng point, String id, String title, String snippet) {
			super(point, title, snippet);
			this.id = id;
		}
		
		public String getId(){
			return id;
		}

	}
	
}
