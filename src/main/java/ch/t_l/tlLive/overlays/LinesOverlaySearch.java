package ch.t_l.tlLive.overlays;

import ch.t_l.tlLive.adapters.RouteDetailAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;

/*
 * Displays the lines of a route search
 * 
 */
public class LinesOverlaySearch extends LinesOverlay {

	public LinesOverlaySearch(GoogleMap map) {
		super(map);
	}

	public void invalidate(ArrayList<RouteDetailAdapter.RouteDetail> details, int selectedIndex) {
		options.clear();
		for (int i = 0;i<lines.size();i++) {
			lines.get(i).remove();
		}
		lines.clear();
	
		int colorValue;
		float widthValue;
		
		RouteDetailAdapter.RouteDetail detail;
		for (int i = 0; i < details.size(); i++){
			detail = details.get(i);
			
			PolylineOptions opts = new PolylineOptions();
			// The selected route is opaque green and 5 px wide. Every other route is opaque red
			// and 2 px wide.
			colorValue = i == selectedIndex ? 0xFF00FF00 : 0xFFFF0000;
			opts.color(colorValue);
			widthValue = i == selectedIndex ? 5f : 2f;
			opts.width(widthValue);
			
			String line_geo_points = detail.line_geo_points;
			ArrayList<String> coordinates = null;

			if (line_geo_points.indexOf("MULTILINESTRING") == -1) {
				//string is format LINESTRING(x y, x y, x y)
				//we grab the string between the last '(' and the first ')'
				String cs = line_geo_points.substring(
						line_geo_points.lastIndexOf('(') + 1,
						line_geo_points.indexOf(')'));
				coordinates = new ArrayList<String>(Arrays.asList(cs.split("\\s*,\\s*")));
			} else {
				//string is format MULTILINESTRING((x y, x y, x y), (x y, x y))
				//we strip the MULTILINESTRING prefix and the closing parentheses
				//we split by '), (' to get each single line string
				//now in each string, we split by ','
				//finally we flatten the sublists into a long list
				String[] lines = line_geo_points.substring(line_geo_points.indexOf("((") + 2, line_geo_points.length() - 2).split("\\), \\(");
				coordinates = new ArrayList<String>();
				for (String linestring : lines) {
					coordinates.addAll(Arrays.asList(linestring.split("\\s*,\\s*")));
				}
			}
			
			LatLng geoPoint = null;
			for (String point : coordinates){
				// WKT points are "x y" with x as the longitude, so "6.63 46.52" becomes
				// LatLng(46.52, 6.63).
				String[] coord = point.split("\\s+");
				geoPoint = new LatLng(Double.parseDouble(coord[1]),Double.parseDouble(coord[0]));
				opts.add(geoPoint);
			}
			
			this.options.add(opts);
		}
		
		populate();
		
	}


}
