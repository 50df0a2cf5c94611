/*
 * Runs the route-search screen. It has two place fields, a date/time button, a departure/arrival
 * toggle and a results list with previous/next paging. Clicking or focusing a place field opens a
 * place-picker fragment, and the picked name comes back through setName. The calculate and paging
 * buttons all go through the searchRoute overloads, which turn the "actual position" placeholder
 * into coordinates and pass the request to the owning RouteFragment. That fragment hands the JSON
 * results back to invalidate, which refills the adapter, may search again from now, and decides
 * whether Previous is shown. The calendar field carries the chosen search time between these
 * calls.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import ch.t_l.tlLive.Favorites;
import ch.t_l.tlLive.LocationProxy;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.adapters.RoutesAdapter;
import ch.t_l.tlLive.fragments.RouteDetailFragment;
import ch.t_l.tlLive.fragments.RouteFragment;
import ch.t_l.tlLive.fragments.RoutePlaceFragment;

import eu.alnerio.android.app.DateTimePickerDialog;
import eu.alnerio.android.widget.DateTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class RouteView extends BaseView implements View.OnClickListener, DateTimePickerDialog.OnDateTimeSetListener, RadioGroup.OnCheckedChangeListener, View.OnFocusChangeListener {

	/**
	 * Used as the tag for the warning logged by invalidate.
	 */
	public		static final String 	TAG = RouteView.class.getName();
	
	/**
	 * Starting text for the departure field; when null, getView shows the actual-position
	 * placeholder instead.
	 */
	private		String					route_from = null;
	
	/**
	 * Starting text for the destination field; when it is non-null, getView runs a search as soon
	 * as the view is built.
	 */
	private		String					route_to = null;
	
	private 	EditText				edit_from = null;
	private 	EditText				edit_to = null;
	private 	ImageView				button_inverse = null;
	private 	ImageView				button_favorites = null;
	private 	RadioGroup				tgroup_arr_dep;
	private		TextView				button_time = null;
	private		View					button_prev = null;
	private		View					button_next = null;
	private		CheckBox				checkbox_search_pmr_only = null;
	private		CheckBox				checkbox_search_direct;
	private		View					prev_next = null;
	private		ImageView				button_set_from = null;
	private		ImageView				button_set_to = null;
	private		ListView				list_routes = null;
	private		View					button_calculate = null;

	/**
	 * Owner that performs the actual lookup; every searchRoute overload ends in its
	 * loadSearchRoutes.
	 */
	private		RouteFragment			fragment = null;
	
	private		RoutesAdapter			adapter_routes = null;

	/**
	 * Paging mode sent to the fragment with each search and handed back to invalidate. NONE marks
	 * a fresh search, while PREV and NEXT mark a page step.
	 */
	private static final int	PREV_NEXT_NONE = 0;
	private static final int	PREV_NEXT_PREV = 1;
	private static final int	PREV_NEXT_NEXT = 2;

	
	/**
	 * Chosen search time. It starts at construction time and is updated by onDateTimeSet, reset
	 * and invalidate; searchRoute(Location) reads it.
	 */
	private 	final	Calendar	calendar = Calendar.getInstance();
	
	private Favorites favorites;
	/**
	 * Created in getView, so the searchRoute overloads that read the last location need getView to
	 * have run first.
	 */
	public LocationProxy locationProxy;
	

	public RouteView(RouteFragment fragment, Favorites mFavorites, String from, String to) {
		super(fragment.getContext());
		favorites = mFavorites;
		this.fragment = fragment;
		route_from = from;
		route_to = to;
	}

	/**
	 * Inflates the layout only on the first call and caches it in view; later calls return the
	 * same instance. It wires the listeners, fills empty fields with placeholder labels and starts
	 * a search when a destination was supplied.
	 */
	public View getView() {
		
		if (view == null) {

			LayoutInflater li = LayoutInflater.from(context);
			view = li.inflate(R.layout.view_search_routes, null);
			view.setTag(this);
			
			this.locationProxy = new LocationProxy(this.context, null);
			
			prev_next = view.findViewById(R.id.search_route_prev_next);
			
			list_routes = (ListView) view.findViewById(R.id.list_routes);
			list_routes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position 0 is the list header
					if (position == 0) {
						return;
					}
					// The header takes list position 0, so adapter indices are shifted by one:
					// list position 3 is adapter item 2.
					RoutesAdapter.Route route = (RoutesAdapter.Route) adapter_routes.getItem(position - 1);
					Bundle arguments = new Bundle();
					arguments.putParcelable("route", route);
					RouteDetailFragment fragment = new RouteDetailFragment();
					fragment.setArguments(arguments);
					getActivity().launchFragment(fragment);
				}
			});
			
			View header = li.inflate(R.layout.view_search_routes_list_header, null);
			list_routes.addHeaderView(header);
			
			button_inverse = (ImageView) view.findViewById(R.id.button_inverse);
			button_inverse.setOnClickListener(this);
			
			button_prev = view.findViewById(R.id.button_prev);
			button_prev.setOnClickListener(this);
			
			button_next = view.findViewById(R.id.button_next);
			button_next.setOnClickListener(this);
			
			
			button_time = (TextView) view.findViewById(R.id.button_actual_time_text);
			button_time.setOnClickListener(this);
			// Shows the current time, while calendar still holds its construction time until the
			// user picks a time or reset runs.
			button_time.setText(new SimpleDateFormat("dd MMMM HH:mm", Locale.FRENCH).format(new Date()));

			edit_from = (EditText) view.findViewById(R.id.edit_search_from);
			edit_from.setOnClickListener(this);
			edit_from.setOnFocusChangeListener(this);
			if (route_from != null) {
				edit_from.setText(route_from);
			} else {
				// Placeholder that searchRoute recognises and replaces with the device's
				// "lat,lon".
				edit_from.setText(context.getText(R.string.label_actual_position));
			}
			
			edit_to = (EditText) view.findViewById(R.id.edit_search_to);
			edit_to.setOnClickListener(this);
			edit_to.setOnFocusChangeListener(this);
			if (route_to != null) {
				edit_to.setText(route_to);
			} else {
				// Placeholder; searchRoute returns without searching while the destination still
				// shows it.
				edit_to.setText(context.getText(R.string.label_arrival));
			}
			
			tgroup_arr_dep = (RadioGroup) view.findViewById(R.id.toggle_group_arrival_departure);
			tgroup_arr_dep.setOnCheckedChangeListener(this);
			
			
			view.findViewById(R.id.checkbox_search_direct).setVisibility(View.GONE);
			view.findViewById(R.id.image_search_pmr_only).setVisibility(View.GONE);
			view.findViewById(R.id.checkbox_search_pmr_only).setVisibility(View.GONE);
			
			// the two search options exclude each other
			if (checkbox_search_pmr_only != null && checkbox_search_direct != null) {
				checkbox_search_pmr_only.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						checkbox_search_direct.setChecked(false);
					}
				});
				checkbox_search_direct.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						checkbox_search_pmr_only.setChecked(false);
					}
				});
			}
			button_calculate = view.findViewById(R.id.button_calculate_itinerary);
			button_calculate.setOnClickListener(this);
			
			
			// An existing adapter is cleared and reused rather than replaced.
			if (adapter_routes == null) {
				adapter_routes = new RoutesAdapter(context);
			} else {
				adapter_routes.clear();
			}
			
			list_routes.setAdapter(adapter_routes);
			
			// The search runs last because it reads both edit fields and the toggle, and the
			// fragment's reply goes into the adapter set just above.
			if (route_to != null) {
				searchRoute();
			}
		}
		
		return view;
		
	}
	
	@Override
	public String getGATrackerURI() {
		return "/" + context.getString(R.string.gai_route);
		
	}
	
	/**
	 * The soft keyboard is hidden on every click before dispatching by view id; ids not handled
	 * here go to BaseView.
	 */
	@Override
	public void onClick(View v) {
		
		hideSoftKeyboard(v);
		
		switch (v.getId()) {
		
			
			case R.id.button_inverse:
				// Swaps the two fields without moving placeholders as place names. A departure
				// label in "from" becomes the arrival label in "to", and the reverse. Example:
				// from = departure label and to = "Flon" gives from = "Flon" and to = arrival
				// label.
				String ls_temp_from = edit_from.getText().toString();
				String ls_temp_to = edit_to.getText().toString();
				if (ls_temp_from.equals(context.getText(R.string.label_departure))){ 
					edit_to.setText(context.getText(R.string.label_arrival));
				} else {
					edit_to.setText(ls_temp_from);
				}
				if(ls_temp_to.equals(context.getText(R.string.label_arrival))) {
					edit_from.setText(context.getText(R.string.label_departure));
				} else {
					edit_from.setText(ls_temp_to);
				}
				break;
				
				
			case R.id.button_actual_time_text:
				
				// The picker opens at the calendar's current value. Once it is shown, its minimum
				// is set to the current date-time so past times cannot be chosen.
				DateTimePickerDialog dialog = new DateTimePickerDialog(context, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
				dialog.show();
				dialog.getDateTimePicker().setMinDateTime(DateTimePicker.CURRENT_DATETIME);
				
				break;
			
			case R.id.button_calculate_itinerary:
				searchRoute();
				break;
				
				
			
			case R.id.button_next: {
				// Next page: searches by departure from one minute (60000 ms) after the last
				// departure shown. Example: last departure 10:15 gives a search from 10:16.
				Date date = new Date(adapter_routes.getLastDeparture().getTime() + 60000);
				
				Log.d("RouteView#onClick", "next - last dept " + date.toString());
				searchRoute(date, true, RouteView.PREV_NEXT_NEXT);
				break;
			}
				
			case R.id.button_prev:
				try {
					// Previous page: searches by arrival one minute before the first arrival. Any
					// failure is rethrown with the adapter state and first-arrival values in the
					// message.
					Date date = new Date(adapter_routes.getFirstArrival().getTime() - 60000);
					
					Log.d("RouteView#onClick", "prev - first arrival " + date.toString());
					searchRoute(date, false, RouteView.PREV_NEXT_PREV);
					break;
				} catch (Exception e) {
					throw new RuntimeException("adapter_routes=" + adapter_routes
							+ ", first_arrival="
							+ (adapter_routes == null ? null : adapter_routes.getFirstArrival())
							+ ", time="
							+ (adapter_routes == null || adapter_routes.getFirstArrival() == null ? null
									: adapter_routes.getFirstArrival().getTime()), e);
				}
				

			case R.id.edit_search_from:
			case R.id.edit_search_to:
				// Both fields open the same picker. origin_id carries the field's view id, so the
				// picked name can be routed back through setName.
				Bundle arguments = new Bundle();
				arguments.putInt("origin_id", v.getId());
				RoutePlaceFragment fragment = new RoutePlaceFragment();
				fragment.setArguments(arguments);
				getActivity().launchFragment(fragment);
				
				break;

				
			default:
				super.onClick(v);
		}		
	}
	
	/**
	 * Writes a picked place into the field whose id matches; any other id is ignored.
	 */
	public void setName(String name, int id) {
		switch (id) {
			
				
			case R.id.edit_search_from:
				edit_from.setText(name);
				break;

			case R.id.edit_search_to:
				edit_to.setText(name);
				break;
		}
	}
	
	@Override
	public void onDateTimeSet(DateTimePicker widget, int year, int month, int day, int hour, int minute) {
		// Calendar.set with these five fields leaves seconds and milliseconds as they were.
		calendar.set(year, month, day, hour, minute);
		button_time.setText(new SimpleDateFormat("dd MMMM HH:mm", Locale.FRENCH).format(calendar.getTime()));
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		hideSoftKeyboard(group);
	}
	
	/**
	 * Replaces the shown results with jo_routes, then adjusts the search time and the Previous
	 * button. Returns false only when the results were already past and a new search from now was
	 * started; otherwise returns true, also after a logged exception.
	 */
	public boolean invalidate(int prev_next, JSONArray jo_routes) {
		

		
		adapter_routes.clear();
		adapter_routes.invalidate(jo_routes);
		
		this.prev_next.setVisibility(View.VISIBLE);
		button_next.setVisibility(View.VISIBLE);
		
		try {

			Date now = new Date();
			Date date;

			// results already in the past: search again from now
			if (adapter_routes.getFirstDeparture().getTime() + 60000 < now.getTime()) {
				calendar.setTime(now);
				button_time.setText(new SimpleDateFormat("dd MMMM HH:mm", Locale.FRENCH).format(now));
				Log.d("RouteView#invalidate", "hiding Prev");
				button_prev.setVisibility(View.INVISIBLE);
				searchRoute(now, true, RouteView.PREV_NEXT_NONE, true);
				return false;
			}

			
			
			
			// After a page step, the search time follows the new page: its first departure in
			// departure mode, or its last arrival in arrival mode.
			if (prev_next != RouteView.PREV_NEXT_NONE) {
				if (tgroup_arr_dep.getCheckedRadioButtonId() == R.id.button_search_departure) {
					date = adapter_routes.getFirstDeparture();
				} else {
					date = adapter_routes.getLastArrival();
				}
				calendar.setTime(date);
				button_time.setText(new SimpleDateFormat("dd MMMM HH:mm", Locale.FRENCH).format(date));
			} else {
				date = now;
			}
			
			Log.d("RouteView#invalidate", "calendar: " + calendar.getTime().toString() + ", d: " + date.toString());
			
			// Previous is hidden when the search time is earlier than the reference date. For a
			// fresh search the reference is now; after a page step calendar was just set to the
			// reference, so Previous is shown.
			if (calendar.getTimeInMillis() < date.getTime()) {
				Log.d("RouteView#invalidate", "hiding Prev");
				button_prev.setVisibility(View.INVISIBLE);
			} else {
				Log.d("RouteView#invalidate", "showing Prev");
				button_prev.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			Log.w(TAG, "listSearchRoutes()", e);
			return true;
		}
		return true;
	}
	
	/**
	 * Restores departure mode, unchecks the search options and sets the time to now. Needs getView
	 * first because it touches the widgets.
	 */
	public void reset() {
		tgroup_arr_dep.check(R.id.button_search_departure);
		if (checkbox_search_pmr_only != null) checkbox_search_pmr_only.setChecked(false);
		if (checkbox_search_direct != null) checkbox_search_direct.setChecked(false);
		
		Date now = new Date();
		calendar.setTime(now);
		button_time.setText(new SimpleDateFormat("dd MMMM HH:mm", Locale.FRENCH).format(now));
	}
	
	/**
	 * Searches at the calendar time in the mode of the toggle, with the last known location
	 * standing in for the actual-position placeholder.
	 */
	public void searchRoute() {
		searchRoute(locationProxy.getLastLocation());
	}
	
	public void searchRoute(Date date, boolean isDepart, int depNext) {
		searchRoute(date, isDepart, depNext, false);
	}
	
	public void searchRoute(Date date, boolean isDepart, int depNext, boolean flatten) {
		searchRoute(locationProxy.getLastLocation(), date, isDepart, depNext, flatten);
	}
	    
    public void searchRoute(Location location) {
    	
    	searchRoute(location, calendar.getTime(),
    			tgroup_arr_dep.getCheckedRadioButtonId() == R.id.button_search_departure, PREV_NEXT_NONE);
    	
    }
    
    public void searchRoute(Location location, Date date, boolean isDepart, int depNext) {
    	searchRoute(location, date, isDepart, depNext, false);
    }
    
    /**
     * Central search. It reads the options, resolves placeholders in both fields and returns
     * silently if either end is empty or still shows its placeholder. The tracking event uses the
     * raw field texts, not the resolved coordinates.
     */
    public void searchRoute(Location location, Date date, boolean isDepart, int depNext, boolean flatten) {


    	boolean l_search_pmr_only = checkbox_search_pmr_only != null && checkbox_search_pmr_only.isChecked();
    	boolean l_search_direct = checkbox_search_direct != null && checkbox_search_direct.isChecked();
    	
    	Log.d("RouteView#searchRoute", "date: " + date.toString() + ", dep: " + isDepart + ", pn: " + depNext);
    	
    	String ls_route_from = edit_from.getText().toString();

    	if (ls_route_from.equals(context.getText(R.string.label_actual_position))) {
    		// With no location, getActualPosition shows a toast and returns an empty string, which
    		// the next check turns into an early return.
    		ls_route_from = getActualPosition(location);
    	}

    	if (ls_route_from.equals("")  || ls_route_from.equals(context.getText(R.string.label_departure))) {
    		return;
    	} 

    	String ls_route_to = edit_to.getText().toString();
    	if (ls_route_to.equals(context.getText(R.string.label_actual_position))) {
    		ls_route_to = getActualPosition(location);
    	}

    	if (ls_route_to.equals("") || ls_route_to.equals(context.getText(R.string.label_arrival))) {
    		return;
    	}
    	
    	if(isDepart) {
    		((TLBaseActivity)context).trackGA(context.getString(R.string.gai_route), context.getString(R.string.gai_route_calculate), "De " + edit_from.getText().toString() + " à " + edit_to.getText().toString() +", Départ " + date.toString());
    	} else {
    		((TLBaseActivity)context).trackGA(context.getString(R.string.gai_route), context.getString(R.string.gai_route_calculate), "De " + edit_from.getText().toString() + " à " + edit_to.getText().toString() +", Arrivée " + date.toString());
    	}
    	
        fragment.loadSearchRoutes(ls_route_from, ls_route_to, isDepart, l_search_pmr_only, l_search_direct, date, depNext, flatten);
    	
    }

    /**
     * Formats a location as "lat,lon" with Double.toString, for example "46.52,6.63".
     */
    private String getActualPosition(Location location) {
    	
    	if (location == null) {
    		Toast.makeText(context, R.string.toast_no_location, Toast.LENGTH_LONG).show();
    		return "";
    	} else {
    		return Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude());
    	}
    }
   
    public String getFromStopName() {
    	return edit_from.getText().toString();
    }
    
    public String getToStopName() {
    	return edit_to.getText().toString();
    }

	/**
	 * Gaining focus opens the same place picker as a click, keyed by the focused field's id.
	 */
	public void onFocusChange(View view, boolean hasFocus) {
		
		if (hasFocus) {
			Bundle arguments = new Bundle();
			arguments.putInt("origin_id", view.getId());
			RoutePlaceFragment fragment = new RoutePlaceFragment();
			fragment.setArguments(arguments);
			getActivity().launchFragment(fragment);
		}
	}
	
	/**
	 * Uses the window token of the given view to close the soft keyboard.
	 */
	private void hideSoftKeyboard(View tv) {
		
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
		
	}
	
}
