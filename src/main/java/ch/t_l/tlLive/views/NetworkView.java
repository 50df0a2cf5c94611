/*
 * Both search paths hide the keyboard and then call fragment.centerOnStop: the IME search action
 * passes the typed text, and picking a suggestion passes that suggestion. invalidateSearchAdapter
 * fills the suggestions and needs getView to have run, since the adapter is created there.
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
import android.widget.TextView;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.adapters.MapSearchAdapter;
import ch.t_l.tlLive.fragments.NetworkFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network map screen. The search field autocompletes stop names, and a typed or picked name
 * centres the map on that stop. The view is inflated once and then reused.
 */
public class NetworkView extends BaseView {

	private AutoCompleteTextView edit_search;
	private MapSearchAdapter<String> adapter_search;
	private NetworkFragment fragment;

	public NetworkView(Context context, NetworkFragment fragment_p) {
		super(context);
		fragment = fragment_p;
	}

	@Override
	public View getView() {

		// The cached view is returned, so listeners and adapter are set up once and the
		// suggestions survive later calls.
		if (view != null) {
			return view;
		}

		view = LayoutInflater.from(context).inflate(R.layout.view_route_place_map, null);
		view.setTag(this);

		edit_search = (AutoCompleteTextView) view.findViewById(R.id.text_search);
		edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions return false and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideSoftKeyboard(v);
					// The text is passed as typed, which may be partial or no stop name at all.
					fragment.centerOnStop(v.getText().toString());
					return true;
				}
				return false;
			}
		});

		edit_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideSoftKeyboard(edit_search);
				fragment.centerOnStop((String) parent.getItemAtPosition(position));
			}
		});

		// Suggestions appear from three typed characters on: "abc" opens the dropdown, "ab" does
		// not.
		edit_search.setThreshold(3);
		// MapSearchAdapter adds nothing to ArrayAdapter, so matching uses ArrayAdapter's own
		// filter.
		adapter_search = new MapSearchAdapter<String>(context, android.R.layout.simple_dropdown_item_1line);
		edit_search.setAdapter(adapter_search);

		return view;
	}

	@Override
	public String getGATrackerURI() {
		return "/" + context.getString(R.string.gai_map);
	}

	/**
	 * Fills the suggestions with each stop's "stop_name". A malformed entry ends the loop.
	 */
	public void invalidateSearchAdapter(JSONArray stops) {
		// Cleared first so stops from an earlier call do not stay in the suggestions.
		adapter_search.clear();
		try {
			for (int i = 0; i < stops.length(); i++) {
				JSONObject stop = stops.getJSONObject(i);
				adapter_search.add(stop.getString("stop_name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void hideSoftKeyboard(View v) {
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view's window token tells the input manager which window's keyboard to hide.
		IBinder binder = v.getWindowToken();
		inputManager.hideSoftInputFromWindow(binder, 0);
	}
}
