/*
 * Runs a map screen for finding stops: a search box with autocomplete above a map view supplied
 * from outside. The constructor builds the stop, point-of-sale and locate overlays. getView
 * inflates the layout, and attachMapView then moves the external map into it, cross-links the
 * overlays and registers them with the map proxy. Data arrive through invalidateStops and
 * invalidatePOS, which refresh the overlays; stop names also fill the autocomplete list. The
 * keyboard search action, a suggestion pick and the search button all call mapProxy.centerOnStop.
 * getView must run before attachMapView, because the map is added to layout_map.
 */
package ch.t_l.tlLive.views;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.t_l.tlLive.MapProxy;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.RSSParser;
import ch.t_l.tlLive.adapters.MapSearchAdapter;
import ch.t_l.tlLive.overlays.LocateOverlay;
import ch.t_l.tlLive.overlays.POSOverlay;
import ch.t_l.tlLive.overlays.StopsOverlay;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMapViewLocate extends BaseView implements View.OnClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter {
	
	/**
	 * Set once the first stop list has been loaded; read through isInvalidated.
	 */
	private 	boolean					invalidated = false;
	private		RelativeLayout			layout_map;
	private 	CustomMapView			tl_map_view;
	private		StopsOverlay			stops_overlay;
	private		POSOverlay				pos_overlay;
	private 	LocateOverlay 			locate_overlay;
	private 	MapProxy 				mapProxy;
	private 	AutoCompleteTextView 	edit_search;
	private MapSearchAdapter<String> adapter_search;
	
	private		ImageView				button_pin;
	
	/**
	 * Builds the overlays before any map is attached. attachMapView later links them to the map
	 * through setMapView.
	 */
	public SearchMapViewLocate(Context context) {
		
		super(context);
		
		context.getResources();
		
		
		stops_overlay = new StopsOverlay(this.tl_map_view,
				BitmapDescriptorFactory.fromResource(R.drawable.pin_bus),
				BitmapDescriptorFactory.fromResource(R.drawable.pin_metro),
				BitmapDescriptorFactory.fromResource(R.drawable.pin_metro_bus),
				BitmapDescriptorFactory.fromResource(R.drawable.pin_leb),
				BitmapDescriptorFactory.fromResource(R.drawable.pin_leb_bus),
				BitmapDescriptorFactory.fromResource(R.drawable.pin_metro_bus_leb));
		
		pos_overlay = new POSOverlay(this.tl_map_view,
				BitmapDescriptorFactory.fromResource(R.drawable.pin_shop));
			
		locate_overlay = new LocateOverlay();
	}

	/**
	 * Inflates the layout only on the first call and returns the cached view afterwards.
	 */
	public View getView() {
				
		if (this.view != null) {
			return view;
		} 
		
		LayoutInflater li = LayoutInflater.from(context);
		view = (LinearLayout) li.inflate(R.layout.view_map_search_locate, null);
		view.setTag(this);
		
		layout_map = (RelativeLayout)view.findViewById(R.id.layout_map);
	
		button_back = view.findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		
		
	    edit_search = (AutoCompleteTextView)view.findViewById(R.id.text_search);
	    edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {	
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean	handled = false;
				// Only the IME search action centres on the typed stop. Other actions return false
				// so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String ls_stop_name = v.getText().toString();
					mapProxy.centerOnStop(ls_stop_name);
					handled = true;
			    }
				return handled;
			}
	    });
	    
	    edit_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		String ls_stop_name = (String) parent.getItemAtPosition(position);
	    		mapProxy.centerOnStop(ls_stop_name);
	    	}
		});
	    
	    // Suggestions appear once three characters have been typed.
	    edit_search.setThreshold(3);
	    adapter_search = new MapSearchAdapter<String>(context, android.R.layout.simple_dropdown_item_1line);
	    edit_search.setAdapter(adapter_search);
	    
	    view.findViewById(R.id.button_search).setOnClickListener(this);
	    
	    
	    
		this.locate_overlay.init();

		return view;

	}
    
     /**
      * Does nothing while a map is already held. Otherwise it takes the shared map view, removing
      * it from any previous parent, since a view can belong to only one parent.
      */
     public void attachMapView(CustomMapView tl_map_view_ext, MapProxy mapProxy_ext) {
    	if (this.tl_map_view != null) {
 			return;
 		}
 		
 		// the map view may still be attached to another layout
 		ViewGroup parent = (ViewGroup) tl_map_view_ext.getParent();
 		
 		if (parent != null) {
 			parent.removeView(tl_map_view_ext);
 		}
 		
 		this.tl_map_view = tl_map_view_ext;
 		this.mapProxy = mapProxy_ext; 		
 		
 		
 		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
 		
 		// Index 0 places the map first among layout_map's children, so the other children are
 		// drawn above it.
 		layout_map.addView(this.tl_map_view, 0, lp);
 		
 		
        // The stop and point-of-sale overlays get references to each other and to the locate
        // overlay, so each can reach the others.
        stops_overlay.setMapView(this.tl_map_view);
        stops_overlay.setPOSOverlay(pos_overlay);
        stops_overlay.setLocateOverlay(locate_overlay);
      
        pos_overlay.setMapView(this.tl_map_view);
        pos_overlay.setStopsOverlay(stops_overlay);
        pos_overlay.setLocateOverlay(locate_overlay);
        
        

        locate_overlay.setMap(this.tl_map_view.getMap());
 		mapProxy.setStops_overlay(stops_overlay);
 		mapProxy.setPos_overlay(pos_overlay);
 		
 		// Turns on the my-location layer once the overlays are registered with the proxy.
 		this.mapProxy.enableMyLocation(); 
 		 		
 	}

	
 	/**
 	 * Turns off my-location on the map and removes it from the layout. Clearing the field allows a
 	 * later attachMapView to run again, though the overlays keep their own map references.
 	 */
 	public void releaseMapView() {
		if (this.tl_map_view == null) {
			return;
		}
		
		tl_map_view.getMap().setMyLocationEnabled(false);
		
		layout_map.removeView(tl_map_view);
		tl_map_view = null;
		
		
	}

 	
	public void onClick(View v) {
		switch (v.getId()) {
		
			case R.id.button_search:
				String ls_stop_name = edit_search.getText().toString();
				mapProxy.centerOnStop(ls_stop_name);
				break;
				
			default:
				super.onClick(v);
			break;
		}
	}
	/**
	 * Needs an attached map, since it calls invalidate on tl_map_view after refreshing the overlay
	 * and suggestions.
	 */
	public void invalidateStops(JSONArray stops) {
		stops_overlay.invalidate(stops);
		invalidateSearchAdapter(stops);
		tl_map_view.invalidate();
		invalidated = true;
	}
	
  	public void invalidatePOS(RSSParser.RSSItems pos) {
		pos_overlay.invalidate(pos);
		tl_map_view.invalidate();
	}
	
	/**
	 * Rebuilds the suggestions from each entry's stop_name. A JSON error stops the loop and keeps
	 * the names added up to that point.
	 */
	private void invalidateSearchAdapter(JSONArray stops) {
		adapter_search.clear();
		try {
			for (int i = 0; i < stops.length(); ++i) {
				JSONObject jo_stop = stops.getJSONObject(i);
				adapter_search.add(jo_stop.getString("stop_name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isInvalidated() {
		return invalidated;
	}

	public void setOriginId(int originId) {
		stops_overlay.setOriginId(originId);
	}

	@Override
    public void onInfoWindowClick(Marker marker) {    
        if (stops_overlay == null) {
        }
    }

	/**
	 * Returning null lets the map draw its default frame around the view from getInfoContents.
	 */
	@Override
	   public View getInfoWindow(Marker marker) {
			   return null;
	 }

	/**
	 * Fills the clickable balloon layout with the marker's title and snippet and shows the
	 * accessory icon. The cast requires context to be an Activity.
	 */
	@Override
	 public View getInfoContents(Marker marker) {
			   
			    View v = ((Activity)context).getLayoutInflater().inflate(R.layout.balloon_clickable, null);
			    ImageView img;

			    ( (TextView)v.findViewById(R.id.title) ).setText(marker.getTitle());
			    ( (TextView)v.findViewById(R.id.snippet) ).setText(marker.getSnippet());
			    img = (ImageView)v.findViewById(R.id.accessory);
			    img.setVisibility(View.VISIBLE);
			    
			    return v;
	 }

	public RelativeLayout getLayout_map() {
		return layout_map;
	}

	@Override
	public String getGATrackerURI() {
		return "carte";
	}

	
}
