/*
 * Turns a JSON array of journey results into Route objects and shows each one as a list row with
 * its times, duration, transport icons and an alert marker. invalidate parses each route and its
 * legs into RouteDetailAdapter.RouteDetail entries, works out each leg's transport type and a
 * bounding box over all leg endpoints, and appends the route to the adapter. getView then reads
 * those legs back to decide the approximate-time marker, the accessibility icon and up to five leg
 * icons. invalidate also records the departure and arrival dates of the first and last routes for
 * the four getters.
 */
package ch.t_l.tlLive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.t_l.tlLive.R;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutesAdapter extends ArrayAdapter<RoutesAdapter.Route> {

	private Context context;
	/**
	 * Set by invalidate from the first and last index of the array it is given; each keeps its
	 * previous value (null at start) when the route at that index fails to parse.
	 */
	private Date first_departure = null;
	private Date first_arrival = null;
	private Date last_departure = null;
	private Date last_arrival = null;

	public RoutesAdapter(Context context) {
		super(context, R.layout.view_search_routes_list_item);
		this.context = context;
	}

	public RoutesAdapter(Context context, ArrayList<Route> items) {
		super(context, R.layout.view_search_routes_list_item, items);
		this.context = context;
	}

	/**
	 * Reuses the row and its ViewHolder when convertView is given, so every per-item widget is
	 * reset below.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.view_search_routes_list_item, parent, false);
			
			holder = new ViewHolder();
			holder.label_da = (TextView) convertView.findViewById(R.id.label_departure_arrival);
			holder.label_durr = (TextView) convertView.findViewById(R.id.label_duration);
			holder.view_transport = (LinearLayout) convertView.findViewById(R.id.layout_transport);
			holder.image_alert = (ImageView) convertView.findViewById(R.id.image_search_route_list_item_alert);
			
			convertView.setTag(holder);
			
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		Route route = getItem(position);
		holder.label_durr.setText(route.duration);
		// A recycled row still holds the icons of its previous route, so the strip is emptied
		// before any icon is added.
		holder.view_transport.removeAllViews();
		
		int size = route.legs.size();
		ArrayList<String> route_messages = new ArrayList<String>();
		
		// First pass over every leg: a route counts as accessible or real time only if all its
		// legs are, and one leg with either flag false clears it.
		boolean all_pmr = true;
		boolean all_real_time = true;
		
		for(int i = 0; i < size; i++) {
			
			RouteDetailAdapter.RouteDetail route_detail = route.legs.get(i);
			
			if(all_pmr && !route_detail.is_pmr) {
				
				all_pmr = false;
			}
			
			if(all_real_time && !route_detail.is_real_time) {
				
				all_real_time = false;
			}
		}
		
		// Example: with one leg not real time, departure "08:12" and arrival "08:40" are shown as
		// "~08:12-08:40".
		if(!all_real_time) {
			
			holder.label_da.setText("~" + route.departure + "-" + route.arrival);
		
		} else {
			
			holder.label_da.setText(route.departure + "-" + route.arrival);
		}
		
		// The pmr icon goes first in the strip, before the leg icons, and only when some leg has
		// is_pmr false.
		if(!all_pmr) {
			
			ImageView image = new ImageView(context);
			image.setImageResource(R.drawable.pmr);
			holder.view_transport.addView(image);
		}
		
		// At most five leg icons are drawn, and route_messages gathers messages only from these
		// five, so the alert below ignores later legs.
		for (int i = 0; i < Math.min(size, 5); i++) {
			
			RouteDetailAdapter.RouteDetail route_detail = route.legs.get(i);
			
			ImageView image = new ImageView(context);
			
			// leg types: 1 bus, 2 metro, 3 walk, 4 LEB, 5 rail
			switch(route_detail.type) {
			
			case 1: image.setImageResource(R.drawable.bus); break;
			case 2: image.setImageResource(R.drawable.metro); break;
			case 3: image.setImageResource(R.drawable.foot); break;
			case 4: image.setImageResource(R.drawable.leb); break;
			case 5: image.setImageResource(R.drawable.rail); break;
			
			}
			
			route_messages.addAll(route_detail.messages);
			
			holder.view_transport.addView(image);
		}
		
		// An ellipsis marks that legs beyond the fifth were left out.
		if(size > 5) {
			
			TextView text = new TextView(context);
			text.setText("\u2026");
			holder.view_transport.addView(text);
		}
		
		if(route_messages.size() > 0) {
			
			holder.image_alert.setImageResource(R.drawable.alert);
			holder.image_alert.setVisibility(View.VISIBLE);
		
		} else {
			
			// Clearing the drawable drops any image left from a recycled row, and INVISIBLE keeps
			// the icon's layout space.
			holder.image_alert.setImageDrawable(null);
			holder.image_alert.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * Appends one Route per element of routes without clearing earlier items, and returns true
	 * whatever happens. One GregorianCalendar is reused for every date conversion.
	 */
	public boolean invalidate(JSONArray routes) {

		RouteDetailAdapter.RouteDetail route_detail = null;
		GregorianCalendar cal = new GregorianCalendar();
		
		String 
			label_walk = context.getString(R.string.label_walk),
			label_direction = context.getString(R.string.label_direction) + " ";

		for (int i = 0, route_len = routes.length(); i < route_len; i++) {

			// a malformed route is skipped, the following ones are still parsed
			try {

				// Bounding box of all leg endpoints; 0 stands for "not yet set", so the first
				// coordinate seen always replaces it.
				double
					lat_min = 0,
					lng_min = 0,
					lat_max = 0,
					lng_max = 0;

				Route route = new Route();

				JSONObject r = routes.getJSONObject(i);
				JSONArray a = null;
				
				route.departure = r.getString("departure_time");
				route.from_stop_name = r.getString("departure_place_name");
								
				route.arrival = r.getString("arrival_time");
				route.to_stop_name = r.getString("arrival_place_name");

				a = r.getJSONArray("duration");
				JSONObject o = a.getJSONObject(0);
						
				// Example: hours 1 and minutes 5 give "1:05".
				route.duration = String.format("%d:%02d", o.getInt("hours"), o.getInt("minutes"));

				a = r.getJSONArray("departure_time_obj");
				o = a.getJSONObject(0);
				
				// Calendar months are zero-based, so a JSON month of 3 is set as 2, which is
				// Calendar.MARCH.
				cal.set(o.getInt("year"), o.getInt("month") - 1, o.getInt("day"), o.getInt("hours"), o.getInt("minutes"));
				
				route.departure_time = cal.getTimeInMillis();
				Date tmp_first_departure = cal.getTime();
				
				a = r.getJSONArray("arrival_time_obj");
				o = a.getJSONObject(0);
				
				cal.set(o.getInt("year"), o.getInt("month") - 1, o.getInt("day"), o.getInt("hours"), o.getInt("minutes"));
				
				route.arrival_time = cal.getTimeInMillis();
				Date tmp_first_arrival = cal.getTime();
				
				// With a one-route array both the first and the last values come from that same
				// route.
				if(i == 0) {
					
					first_departure = tmp_first_departure;
					first_arrival = tmp_first_arrival;
				}
				
				if(i == route_len - 1) {
					
					last_departure = tmp_first_departure;
					last_arrival = tmp_first_arrival;
				}
				
				a = r.getJSONArray("leg");

				for (int j = 0; j < a.length(); j++) {

					String value = null;
					JSONArray m;
					JSONObject o1;
					o = a.getJSONObject(j);
					boolean is_foot = false;
					double p_lat;
					double p_lng;

					route_detail = new RouteDetailAdapter.RouteDetail();

					// optString returns an empty string for a missing key, so only "1" or "0"
					// marks a walking leg and a missing key makes it a transit leg.
					value = o.optString("is_first_foot");
					
					if(value != null) {
					
						if(value.equals("1") || value.equals("0")) {
							
							is_foot = true;
						}
					}
					
					if(is_foot) {
												
						route_detail.line_no = "";
						route_detail.departure = "";
						route_detail.arrival = "";
						route_detail.from_stop_name = "";
						// Walking legs reuse to_stop_name for the distance, e.g. length 350 gives
						// "350 m", and last_stop_name for the walk label.
						route_detail.to_stop_name = o.getString("length") + " m";
						route_detail.last_stop_name = label_walk;
						route_detail.is_terminus = false;
						
					} else {
												
						route_detail.line_no = o.getString("line_short_name");
						route_detail.departure = o.getString("first_departure_time");
						route_detail.arrival = o.getString("first_arrival_time");
						route_detail.from_stop_name = o.getString("departure_place_stop_name");
						route_detail.to_stop_name = o.getString("arrival_place_stop_name");
						route_detail.last_stop_name = label_direction + o.getString("destination_name");
						route_detail.is_terminus = o.getString("arrival_is_terminus").equals("1");
					}
					
					// Only the string "0" clears is_pmr; any other value, including the empty
					// string from a missing key, marks the leg accessible.
					value = o.optString("handicapped_places_number");
					
					if(value == null) {
						
						route_detail.is_pmr = true;
					
					} else {
						
						if(value.equals("0")) {
							
							route_detail.is_pmr = false;
						
						} else {
							
							route_detail.is_pmr = true;
						}
					}
					
					// Same rule as above: only "0" marks the leg as not real time.
					value = o.optString("realTime");
					
					if(value == null) {
						
						route_detail.is_real_time = true;
					
					} else {
						
						if(value.equals("0")) {
							
							route_detail.is_real_time = false;
						
						} else {
							
							route_detail.is_real_time = true;
						}
					}
					
					// Walking and transit legs read their endpoints from different keys, and both
					// endpoints widen the bounding box.
					if(is_foot) {
						
						p_lat = o.getDouble("departure_latitude");
						p_lng = o.getDouble("departure_longitude");
					
					} else {
						
						p_lat = o.getDouble("departure_arrival_latitude");
						p_lng = o.getDouble("departure_arrival_longitude");
					}
					
					if(lat_min == 0 || p_lat < lat_min) {
						
						lat_min = p_lat;
					}
					
					if(lat_max == 0 || p_lat > lat_max) {
						
						lat_max = p_lat;
					}
					
					if(lng_min == 0 || p_lng < lng_min) {
						
						lng_min = p_lng;
					}
					
					if(lng_max == 0 || p_lng > lng_max) {
						
						lng_max = p_lng;
					}
					
					route_detail.from_geo = new LatLng(p_lat, p_lng);
					
					if(is_foot) {
						
						p_lat = o.getDouble("arrival_latitude");
						p_lng = o.getDouble("arrival_longitude");
					
					} else {
						
						p_lat = o.getDouble("arrival_arrival_latitude");
						p_lng = o.getDouble("arrival_arrival_longitude");
					}
					
					if(lat_min == 0 || p_lat < lat_min) {
						
						lat_min = p_lat;
					}
					
					if(lat_max == 0 || p_lat > lat_max) {
						
						lat_max = p_lat;
					}
					
					if(lng_min == 0 || p_lng < lng_min) {
						
						lng_min = p_lng;
					}
					
					if(lng_max == 0 || p_lng > lng_max) {
						
						lng_max = p_lng;
					}
					
					route_detail.to_geo = new LatLng(p_lat, p_lng);
					
					route_detail.line_geo_points = o.getString("wkt");
					
					if(is_foot) {

						route_detail.type = 3;

					} else {
						
						// Transit type comes from the first letter of the line name, ignoring
						// case: "M2" gives 2, a name starting with l gives 4, anything else gives
						// 1.
						if(route_detail.line_no.toLowerCase().charAt(0) == 'm') {
	
							route_detail.type = 2;
						
						} else if(route_detail.line_no.toLowerCase().charAt(0) == 'l') {
							
							route_detail.type = 4;
							
						} else {
						
							route_detail.type = 1;
						}
					}

					// Created for every leg, even with no messages, because getView adds each
					// drawn leg's list to route_messages.
					route_detail.messages = new ArrayList<String>();
					
					if (!o.isNull("messages")) {
						
						m = o.getJSONArray("messages");
						
						if(m != null && m.length() > 0) {

							o1 = m.getJSONObject(0);

							if(!o1.isNull("message")) {

								m = m.getJSONObject(0).getJSONArray("message");
								
								if(m != null && m.length() > 0) {

									for(int k = 0; k < m.length(); k++) {

										route_detail.messages.add(
												"Ligne " + route_detail.line_no + ", " +
												m.getJSONObject(k).getString("content"));
									}
								}
							}
						}
					}

					route.legs.add(route_detail);
				}

				// top_left_geo takes the minimum latitude and longitude, and bottom_right_geo the
				// maximum.
				route.top_left_geo = new LatLng(lat_min, lng_min);
				route.bottom_right_geo = new LatLng(lat_max, lng_max);
				
				// A route reaches the adapter only after all its legs parse; a JSONException in
				// any leg drops the whole route.
				add(route);

			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}

		return true;
	}
	
	public Date getFirstDeparture() {
		
		return first_departure;
	}

	public Date getFirstArrival() {
		
		return first_arrival;
	}

	public Date getLastDeparture() {
		
		return last_departure;
	}

	public Date getLastArrival() {
		
		return last_arrival;
	}

	/**
	 * One journey result: departure and arrival keep the time strings as received, while
	 * departure_time and arrival_time hold epoch milliseconds built from the *_obj fields.
	 */
	public class Route extends ParcelableEntity {

		public String departure = null;
		public String arrival = null;
		public String duration = null;
		public long departure_time;
		public long arrival_time;
		public String from_stop_name = null;
		public String to_stop_name = null;
		public LatLng top_left_geo = null;
		public LatLng bottom_right_geo = null;
		public ArrayList<RouteDetailAdapter.RouteDetail> legs = new ArrayList<RouteDetailAdapter.RouteDetail>();
	}

	class ViewHolder {
		TextView label_da;
		TextView label_durr;
		LinearLayout view_transport;
		ImageView image_alert;
	}
}
