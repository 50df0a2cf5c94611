/*
 * Builds the screen where the user chooses a place for one end of a route search. A place can come
 * from typed search, the list filled by invalidate, the current position, a saved or newly entered
 * home address, or a map. Every text change, the search key and the search button call
 * fragment.loadSearchPlaces with the current text. Each direct choice pops the fragment back
 * stack, then passes the place name and origin_id to the activity's setSearchRoute. The map choice
 * instead launches RoutePlaceMapFragment with origin_id in its arguments.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.adapters.PlacesAdapter;
import ch.t_l.tlLive.fragments.RoutePlaceFragment;
import ch.t_l.tlLive.fragments.RoutePlaceMapFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

public class RoutePlaceView extends BaseView implements View.OnClickListener {
	
	public static final String TAG = "RoutePlaceView";
	EditText edit_search;
	private PlacesAdapter adapter_stops;
	ListView list = null;
	private RoutePlaceFragment fragment = null;
	/**
	 * Passed on unchanged to setSearchRoute and to the map fragment, so the chosen place goes to
	 * the right end of the route.
	 */
	int origin_id;

	public RoutePlaceView(RoutePlaceFragment fragment_p, int origin_id) {
		super(fragment_p.getContext());
		fragment = fragment_p;
		this.origin_id = origin_id;
	}

	@Override
	public View getView() {

		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.view_search_places, null);
		view.setTag(this);

		Button button_map = (Button) view.findViewById(R.id.use_map);
		button_map.setOnClickListener(this);

		Button button_my_location = (Button) view.findViewById(R.id.my_location);
		button_my_location.setOnClickListener(this);

		Button button_my_home = (Button) view.findViewById(R.id.my_home);
		button_my_home.setOnClickListener(this);

		edit_search = (EditText) view.findViewById(R.id.text_search);
		// Each edit starts a new search, including one that clears the field.
		edit_search.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String text = edit_search.getText().toString();
				fragment.loadSearchPlaces(text);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId==EditorInfo.IME_ACTION_SEARCH) {				
					hideSoftKeyboard(v);
					String text = v.getText().toString();
					fragment.loadSearchPlaces(text);
					handled = true;
				}
				return handled; 
			}
		});
		
		edit_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {  
					showSoftKeyboard(v);
				}
			}
		});
		// The focus listener is set before this request, so gaining focus here can bring up the
		// keyboard.
		edit_search.requestFocus();

		list = (ListView) view.findViewById(R.id.search_place_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        	hideSoftKeyboard(v);
	        	PlacesAdapter adapter = (PlacesAdapter)parent.getAdapter();
	        	// The screen is closed first; the chosen name is then both saved as a favourite
	        	// and sent as the route endpoint.
	        	fragment.getFragmentManager().popBackStackImmediate();
	        	String place = adapter.getName(position);
	        	getActivity().addFavoritePlace(place);
	        	getActivity().setSearchRoute(place, origin_id);        	
			}
		});

		Button button_search_place = (Button) view.findViewById(R.id.button_search);
		button_search_place.setOnClickListener(this);

		// The adapter is kept across getView calls and emptied when the view is rebuilt.
		if (adapter_stops == null)
			adapter_stops = new PlacesAdapter(context);
		else
			adapter_stops.clear();

		list.setAdapter(adapter_stops);

		return view;
	}

	@Override
	public String getGATrackerURI() {
		return "/" + context.getString(R.string.gai_places);
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by view id; any other id goes to BaseView's onClick.
		switch (v.getId()) {
		case R.id.button_search:
			hideSoftKeyboard(edit_search);
			String text = edit_search.getText().toString();
			fragment.loadSearchPlaces(text);
			break;

		case R.id.use_map:
			// Map and current position both need Google Play services; without them, only a toast
			// is shown and the screen stays open.
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
				Toast toast = Toast.makeText(context, R.string.toast_no_or_obsolete_gms, Toast.LENGTH_LONG);
				toast.show();
			} else {
				hideSoftKeyboard(edit_search);
				fragment.getFragmentManager().popBackStackImmediate();
				Bundle bundle = new Bundle();
				bundle.putInt("origin_id", origin_id);
				RoutePlaceMapFragment map_fragment = new RoutePlaceMapFragment();
				map_fragment.setArguments(bundle);
				((TLLiveActivity) context).launchFragment(map_fragment);
			}
			break;

		case R.id.my_location:
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
				Toast toast = Toast.makeText(context, R.string.toast_no_or_obsolete_gms, Toast.LENGTH_LONG);
				toast.show();
			} else {
				hideSoftKeyboard(edit_search);
				fragment.getFragmentManager().popBackStackImmediate();
				((TLLiveActivity) context).setSearchRoute(context.getText(R.string.label_actual_position).toString(), origin_id);
			}
			break;

		case R.id.my_home:
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// An empty string, the default, means no home has been saved yet.
			String my_home = prefs.getString("home_address", "");
			// With no saved home, a dialog asks for one. Non-empty input is stored under
			// home_address and then used like a saved home. Empty input or Annuler only closes the
			// dialog.
			if (my_home.equals("")) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Pas de domicile.");
				builder.setMessage("Veuillez saisir votre domicile. Il sera ensuite modifiable dans les préférences.");

				final EditText input = new EditText(context);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				builder.setView(input);

				builder.setPositiveButton("Saisir", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String my_home = input.getText().toString();
						if (my_home != null && !my_home.equals("")) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("home_address", my_home);
							// commit writes the preference at once, before the route is set.
							editor.commit();
							hideSoftKeyboard(edit_search);
							fragment.getFragmentManager().popBackStackImmediate();
							((TLLiveActivity) context).setSearchRoute(my_home, origin_id);
						}
					}
				});
				builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();
			} else {
				hideSoftKeyboard(edit_search);
				fragment.getFragmentManager().popBackStackImmediate();
				((TLLiveActivity) context).setSearchRoute(my_home, origin_id);
			}
			break;

		default:
			super.onClick(v);
		}
	}

	/**
	 * Replaces the list contents with the given names.
	 */
	public void invalidate(ArrayList<String> recent) {
		adapter_stops.clear();
		adapter_stops.invalidate(recent);
	}

	private void hideSoftKeyboard(View v) {
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		IBinder binder = v.getWindowToken();
		inputManager.hideSoftInputFromWindow(binder, 0);
	}

	private void showSoftKeyboard(View v) {
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses SHOW_FORCED, which keeps the keyboard up until it is hidden on purpose, as
		// hideSoftKeyboard does.
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
