/*
 * Shows the stops of one line direction as list rows, each with a first, middle or last marker
 * chosen by its position. invalidate appends stops parsed from JSON and copies the line and
 * direction values it is given onto every stop. The getters read these values back by position.
 */
package ch.t_l.tlLive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.t_l.tlLive.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopsAdapter extends ArrayAdapter<StopsAdapter.Stop> {

	private Context context;
	
	public StopsAdapter(Context context) {
		super(context, R.layout.view_stops_list_item);
		this.context = context;
	}

	public StopsAdapter(Context context, ArrayList<StopsAdapter.Stop> items) {
		super(context, R.layout.view_stops_list_item, items);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		RelativeLayout row = (RelativeLayout) convertView;

		ViewHolder holder = null;

		if (row == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			row = (RelativeLayout) inflater.inflate(R.layout.view_stops_list_item, parent, false);

			holder = new ViewHolder();
			holder.label_name = (TextView) row.findViewById(R.id.label_stop_name);
			holder.image_icon = (ImageView) row.findViewById(R.id.image_stop_icon);
			row.setTag(holder);

		} else {

			holder = (ViewHolder) row.getTag();
		}

		Stop item = getItem(position);
		holder.label_name.setText(item.name);

		// The marker depends only on the row position: a list with one stop shows the first-stop
		// marker only.
		if (position == 0) {

			holder.image_icon.setImageResource(R.drawable.line_stop_first);

		} else if (position == getCount() - 1) {

			holder.image_icon.setImageResource(R.drawable.line_stop_last);

		} else {

			holder.image_icon.setImageResource(R.drawable.line_stop);
		}

		return row;
	}
	
	public String getStopId(int position) {
		
		Stop stop = getItem(position);
		
		return stop.id;
	}

	public String getStopName(int position) {
		
		Stop stop = getItem(position);
		
		return stop.name;
	}

	public String getStopLineId(int position) {
		
		Stop stop = getItem(position);
		
		return stop.line_id;
	}

	public String getStopLineName(int position) {
		
		Stop stop = getItem(position);
		
		return stop.line_name;
	}

	public String getStopDirectionId(int position) {
		
		Stop stop = getItem(position);
		
		return stop.direction_id;
	}

	public String getLastStopName(int position) {
		
		Stop stop = getItem(position);
		
		return stop.last_stop_name;
	}

	/**
	 * Appends without clearing. A JSONException stops parsing at the failing stop but keeps the
	 * stops already added, and the method returns true either way.
	 */
	public boolean invalidate(String line_id, String line_name, String direction_id, String last_stop_name, JSONArray stops) {

		try {

			for (int i = 0; i < stops.length(); i++) {

				JSONObject stop = stops.getJSONObject(i);
				Stop s = new Stop();
				
				s.id = stop.getString("id");
				s.name = stop.getString("stopAreaName");
				s.line_id = line_id;
				s.line_name = line_name;
				s.direction_id = direction_id;
				s.last_stop_name = last_stop_name;

				add(s);
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

		return true;
	}

	class ViewHolder {
		TextView label_name;
		ImageView image_icon;
	}

	/**
	 * Fields are package-private, so code outside this package reads them through the position
	 * getters above.
	 */
	class Stop {
		
		String id = null;
		String name = null;
		String line_id = null;
		String line_name = null;
		String direction_id = null;
		String last_stop_name = null;
	}
}
