/*
 * Turns each leg into a row: type 3 inflates the walk layout, and any other type inflates the
 * transit layout. RouteDetail extends ParcelableEntity, so its public fields are what travels
 * through a Parcel.
 */
package ch.t_l.tlLive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.t_l.tlLive.R;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Legs of one route. A walk shows its distance; a line shows its icon, number, times, stops and
 * direction, with the no-PMR and alert marks.
 */
public class RouteDetailAdapter extends ArrayAdapter<RouteDetailAdapter.RouteDetail> {

	private Context context;

	public RouteDetailAdapter(Context context) {
		super(context, R.layout.view_search_details_map_item_by_tp);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call; convertView is ignored, so no row is reused.
		LayoutInflater inflater = LayoutInflater.from(context);
		RouteDetail leg = getItem(position);
		View view;

		// The walk row's distance label is filled from to_stop_name.
		if (leg.type == 3) {

			view = inflater.inflate(R.layout.view_search_details_map_item_by_walk, parent, false);
			((TextView) view.findViewById(R.id.distance)).setText(leg.to_stop_name);

		} else {

			// The departure time gets a "~" prefix when not real time: departure "12:05" with
			// is_real_time false shows "~12:05".
			view = inflater.inflate(R.layout.view_search_details_map_item_by_tp, parent, false);
			((TextView) view.findViewById(R.id.line_name)).setText(leg.line_no);
			((TextView) view.findViewById(R.id.departure_time)).setText((leg.is_real_time ? "" : "~") + leg.departure);
			((TextView) view.findViewById(R.id.departure_text)).setText(leg.from_stop_name);
			((TextView) view.findViewById(R.id.departure_direction)).setText(leg.last_stop_name);
			((TextView) view.findViewById(R.id.arrival_time)).setText(leg.arrival);
			((TextView) view.findViewById(R.id.arrival_text)).setText(leg.to_stop_name);

			// Bus covers type 1 and any type not listed below, including the field's default 0.
			int image_transport = R.drawable.bus;
			switch (leg.type) {
				case 2: image_transport = R.drawable.metro; break;
				case 4: image_transport = R.drawable.leb; break;
				case 5: image_transport = R.drawable.rail; break;
			}
			((ImageView) view.findViewById(R.id.image_transport)).setImageResource(image_transport);
			// is_pmr defaults to true, so the no-PMR mark stays hidden unless a leg sets it false;
			// INVISIBLE keeps the row's layout unchanged.
			view.findViewById(R.id.image_no_pmr).setVisibility(leg.is_pmr ? View.INVISIBLE : View.VISIBLE);
			// messages must not be null; the default empty list hides the alert mark.
			view.findViewById(R.id.image_line_alert).setVisibility(leg.messages.size() > 0 ? View.VISIBLE : View.INVISIBLE);
		}

		return view;
	}

	/**
	 * Appends without clearing.
	 */
	public void invalidate(ArrayList<RouteDetail> legs) {
		addAll(legs);
	}

	/**
	 * One leg. type: 1 bus, 2 metro, 3 walk, 4 LEB, 5 rail.
	 */
	public static class RouteDetail extends ParcelableEntity {

		public String line_no = null;
		public String departure = null;
		public String arrival = null;
		public String from_stop_name = null;
		public String to_stop_name = null;
		public String last_stop_name = null;
		public String line_geo_points = null;
		public boolean is_terminus = false;
		public boolean is_pmr = true;
		public boolean is_real_time = true;
		public LatLng from_geo = null;
		public LatLng to_geo = null;
		public int type = 0;
		/**
		 * Starts as an empty list, so a leg built in code without alerts passes the size check in
		 * getView.
		 */
		public ArrayList<String> messages = new ArrayList<String>();
	}
}
