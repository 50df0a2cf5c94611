/*
 * Provides the search bar for the map screen where the user picks a place. getView wires an
 * AutoCompleteTextView, and both the keyboard search action and a chosen suggestion hide the
 * keyboard and ask the owning RoutePlaceMapFragment to center on that stop name.
 * invalidateSearchAdapter fills the suggestions and needs getView to have created the adapter
 * first.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.adapters.MapSearchAdapter;
import ch.t_l.tlLive.fragments.RoutePlaceMapFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutePlaceMapView extends BaseView {

	private AutoCompleteTextView edit_search;
	private MapSearchAdapter<String> adapter_search;
	private ImageView button_pin;
	private RoutePlaceMapFragment fragment;
	
	public RoutePlaceMapView(Context context, RoutePlaceMapFragment fragment_p) {
		super(context);
		fragment = fragment_p;
	}

	@Override
	public View getView() {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.view_route_place_map, null);
		view.setTag(this);

		edit_search = (AutoCompleteTextView) view.findViewById(R.id.text_search);
		edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the search action is handled; returning false leaves other actions to the
				// default handling.
				if (actionId==EditorInfo.IME_ACTION_SEARCH) { 
					hideSoftKeyboard(v);;
					String text = v.getText().toString();
					fragment.centerOnStop(text);
					handled = true;
				}
				return handled;
			}
		});
		
		edit_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	 
		    	hideSoftKeyboard(edit_search);
		    	
		    	String item = (String) parent.getItemAtPosition(position);
		    	fragment.centerOnStop(item);
		    }
		});

		// Suggestions appear only after at least three characters are typed.
		edit_search.setThreshold(3);
		adapter_search = new MapSearchAdapter<String>(context, android.R.layout.simple_dropdown_item_1line);		
		edit_search.setAdapter(adapter_search);
		
		return view;
	}
	
	@Override
    public String getGATrackerURI() {
		return "/" + context.getString(R.string.gai_map);
    }
	
	public void invalidateSearchAdapter(JSONArray stops) {
		adapter_search.clear();
		// A JSONException stops the loop but keeps the names already added; for example, if the
		// third object has no stop_name, the first two names stay.
		try {
			for (int i=0; i<stops.length();i++) {
				JSONObject stop = stops.getJSONObject(i);
				adapter_search.add(stop.getString("stop_name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void hideSoftKeyboard(View v) {
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard for the window that this view is attached to.
		IBinder binder = v.getWindowToken();
		inputManager.hideSoftInputFromWindow(binder, 0);
	}
	
}
