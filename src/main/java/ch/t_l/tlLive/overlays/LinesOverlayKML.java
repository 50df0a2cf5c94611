/*
 * Rebuilds the overlay's lines from a KML DOM. Style elements are read first into a map of color
 * and width keyed by a shortened id, then each Placemark becomes one polyline spec whose styleUrl
 * picks a style and whose LineString supplies the points. Previous lines are removed from the map
 * before parsing, and populate runs at the end even if parsing stopped early.
 */
package ch.t_l.tlLive.overlays;

import android.graphics.Color;
import android.util.Log;

import ch.t_l.tlLive.views.CustomMapView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Displays lines read from a KML document
 * 
 */
public class LinesOverlayKML extends LinesOverlay {

	/**
	 * Keyed by the first 13 characters of each Style id, which is what the styleUrl lookup
	 * rebuilds.
	 */
	HashMap<String, Style> styles = new HashMap<String, Style>();


	public LinesOverlayKML(CustomMapView map) {
		super(map.getMap());
	}

	public LinesOverlayKML(GoogleMap map) {
		super(map);
	}

	/**
	 * Reads the line styles and the placemarks of the KML document and draws the lines.
	 */
	public void invalidate(Document dom) {

		try {
			// Old polylines must be removed from the map before the lists are cleared, or they
			// stay drawn with no reference left to remove them.
			options.clear();
			for (int i = 0;i<lines.size();i++) {
				lines.get(i).remove();
			}
			lines.clear();
			styles.clear();
			
			NamedNodeMap attributes;
			
			//parse styles
			NodeList styleEntries = dom.getElementsByTagName("Style");
			Node styleNode;

			for (int i = 0; i < styleEntries.getLength(); i++) {
				Style style = new Style();

				styleNode = styleEntries.item(i);
			
				String id;
				try{
					attributes = styleNode.getAttributes();
					// A missing id makes getNamedItem return null, and the resulting
					// NullPointerException is turned into a DOMException below. The id is cut to
					// 13 characters; a shorter id throws StringIndexOutOfBoundsException, which
					// the DOMException handler does not catch.
					id = attributes.getNamedItem("id").getNodeValue().substring(0, 13);
				} catch(NullPointerException npe){
					throw new DOMException(DOMException.NOT_FOUND_ERR, "Attribute 'id' missing for a style");
				}

				Node styleChild = styleNode.getFirstChild();
				while(styleChild != null && !styleChild.getNodeName().equals("LineStyle")){
					styleChild = styleChild.getNextSibling();
				}
				
				if(styleChild == null){
					throw new DOMException(DOMException.NOT_FOUND_ERR, "LineStyle missing for a style");
				}

				String color = null;
				// -1 marks "no width seen"; a real width element overwrites it.
				float width = -1;

				styleChild = styleChild.getFirstChild();
				while(styleChild != null){
					String nodeName = styleChild.getNodeName();
					if (nodeName.equals("color")) {
						// KML writes color as aabbggrr and Color.parseColor wants #aarrggbb, so
						// the last three byte pairs are reversed: "ff0000ff" becomes "#ffff0000",
						// opaque red.
						color = "#"+styleChild.getTextContent().replaceAll("^(..)(..)(..)(..)$", "$1$4$3$2");
					}
					if (nodeName.equals("width")) {
						width = Float.parseFloat(styleChild.getTextContent());
					}
					styleChild = styleChild.getNextSibling();
				}
				if(color == null){
					throw new DOMException(DOMException.NOT_FOUND_ERR, "Color definition missing for a style");
				}
				if(width == -1){
					throw new DOMException(DOMException.NOT_FOUND_ERR, "Width definition missing for a style");
				}
				if(id == null){
					throw new DOMException(DOMException.NOT_FOUND_ERR, "Attribute 'id' missing for a style");
				}


				style.color = color;
				style.width = width;

				styles.put(id, style);

			}

			NodeList placemarkEntries = dom.getElementsByTagName("Placemark");

			for (int i = 0; i < placemarkEntries.getLength(); i++) {
				PolylineOptions option = new PolylineOptions();

				Node placemarkNode = placemarkEntries.item(i);
				Node placemarkChild = placemarkNode.getFirstChild();

				while (placemarkChild != null) {
					String nodeName = placemarkChild.getNodeName();
					if (nodeName.equals("styleUrl")) {
						// Skips the leading character (the '#' of a local reference) and takes the
						// next 13, matching the key stored at parse time: "#abcdefghijklmXYZ"
						// looks up "abcdefghijklm".
						String styleId = placemarkChild.getTextContent().substring(1, 14);
						Style style = styles.get(styleId);
						if (style == null || style.color == null || style.width == -1) {
							throw new DOMException(DOMException.NOT_FOUND_ERR, "style missing for a line");
						}
						
						option.color(Color.parseColor(style.color));
						option.width(style.width);
							
					}
					if (nodeName.equals("LineString")) {

						ArrayList<LatLng> points = parseCoordinates(placemarkChild);
						if (points == null) {
							throw new DOMException(DOMException.NOT_FOUND_ERR, "coordinates missing for a line");
						}
						option.addAll(points);

					}
					placemarkChild = placemarkChild.getNextSibling();
				}
				if (option.getPoints() == null) {
					throw new DOMException(DOMException.NOT_FOUND_ERR, "coordinates missing for a line");
				}
				options.add(option);

			}
		} catch (DOMException e) {
			e.printStackTrace();
		}
		
		populate();

	}

	/**
	 * Finds the coordinates child of a LineString and splits its text on whitespace into
	 * "lng,lat[,alt]" tuples, building LatLng(lat, lng): "6.63,46.52,0" becomes LatLng(46.52,
	 * 6.63). Returns null when there is no coordinates element or its text is blank. Tuples with a
	 * non-numeric part are logged and skipped.
	 */
	private ArrayList<LatLng> parseCoordinates(Node line) {

		ArrayList<LatLng> points = null;
		LatLng point;
		String content = null;

		Node lineNode = line.getFirstChild();
		while(lineNode!=null && !lineNode.getNodeName().equals("coordinates")){
			lineNode = lineNode.getNextSibling();
		}
		if (lineNode == null) {
			return points;
		}
		
		content = lineNode.getTextContent();
		if (content != null && content.trim().length() != 0) {
			points = new ArrayList<LatLng>();
			String[] coordinates = content.trim().split("\\s+");
			for (int i = 0; i < coordinates.length; i++) {
				String[] coord = coordinates[i].split(",");
				try{
					point = new LatLng(Double.parseDouble(coord[1]),Double.parseDouble(coord[0]));
					points.add(point);
				} catch (NumberFormatException nfe) {
					Log.e("TLLive", "Cannot draw route.", nfe);
				}
			}
		}
		return points;
	}

	 /**
	  * Color null and width -1 mean "not set"; the placemark loop rejects a style still in that
	  * state.
	  */
	 final class Style {
		public String color;
		public float width;

		Style() {
			this.color = null;
			this.width = -1;
		}

	}
}
