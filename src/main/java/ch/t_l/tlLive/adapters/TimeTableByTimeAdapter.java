/*
 * Shows departures as a flat list ordered by minutes remaining, one row per departure with line,
 * stop, destination and time. invalidate parses the JSON array with the same time rules as the
 * per-line adapter, also reads the optional route_id and direct fields, appends each entry through
 * ArrayAdapter.add and then sorts by ttg. The public flags for_map and from_map are read on each
 * getView and getRouteId call, and they control whether the detail icon and separator show and
 * whether a route id is returned. invalidate only appends, so earlier entries stay in the list
 * across calls.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTableByTimeAdapter extends ArrayAdapter<TimeTableByTimeAdapter.DepartureTime> {

    private Context context;
    /**
     * When non-null, this id replaces each parsed departure's stop id; the list-based constructor
     * leaves it null.
     */
    private String stop_id;
	
	/**
	 * When set, every row shows the detail icon unless from_map is also set, separators are
	 * hidden, and getRouteId returns null.
	 */
	public boolean for_map = false;
	/**
	 * When set, the detail icon is hidden on every row, whatever for_map or route_id hold.
	 */
	public boolean from_map = false;
	
	/**
	 * Stores one entry in the departure time list
	 */
	public class DepartureTime {
	    	public String line_id = null;
	    	public String direction_id = null;
	    	public String line_name = null;
	    	public String stop_id = null;
	    	public String stop_name = null;
	    	public String last_stop_name = null;
	    	public String wayback = null;
	    	public String route_id = null;
	    	public String direct = null;
	    	public String time = null;
	    	public int ttg = 0; //time to go
	    	public boolean now = false;
	    	boolean alert = false;
			public boolean is_real_time = true;
	    }
	
	public TimeTableByTimeAdapter(Context context, String stop) {
		// The layout given to super is not what getView inflates; getView builds rows from
		// view_tt_time_by_time_item.
		super(context, R.layout.view_tt_time_list_item);
		this.context = context;
		stop_id = stop;
	}
	
	public TimeTableByTimeAdapter(Context context, ArrayList<DepartureTime> items) {
		super(context, R.layout.view_tt_time_list_item, items);
		this.context = context;
	}

	@Override	
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout row = (RelativeLayout)convertView;
        ViewHolder holder = null;
        
        if(row != null) {
            holder = (ViewHolder)row.getTag();
        }
        
        // Only a fresh row needs inflating; a recycled row already carries its holder in its tag.
        if(row == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            holder = new ViewHolder();

            row = (RelativeLayout)inflater.inflate(R.layout.view_tt_time_by_time_item, parent, false);
            holder.label_name = (TextView)row.findViewById(R.id.label_line_name);
            holder.label_stop = (TextView)row.findViewById(R.id.label_line_first_stop);
            holder.label_last = (TextView)row.findViewById(R.id.label_line_last_stop);
            holder.label_time = (TextView)row.findViewById(R.id.label_time);
            holder.image_bus = (ImageView)row.findViewById(R.id.image_bus);
            holder.has_detail = (ImageView)row.findViewById(R.id.image_line_detail);
            holder.is_direct = (TextView)row.findViewById(R.id.direct);
            holder.separator = row.findViewById(R.id.separator);

            row.setTag(holder);
        }
       
        DepartureTime item = getItem(position);
        holder.label_name.setText(item.line_name);
        holder.label_stop.setText(item.stop_name);
        holder.label_last.setText(item.last_stop_name);
        // A row with now set has a null time, which is hidden by the visibility switch below.
        if(!item.is_real_time)
        	holder.label_time.setText("~" + item.time);
        else
        	holder.label_time.setText(item.time);
        if(item.now) {
    		holder.image_bus.setVisibility(View.VISIBLE);
    		holder.label_time.setVisibility(View.GONE);
    	} else {
    		holder.image_bus.setVisibility(View.GONE);
    		holder.label_time.setVisibility(View.VISIBLE);
    	}

        // INVISIBLE rather than GONE keeps the icon's space, so rows with and without detail stay
        // aligned.
        if(!from_map && (for_map || item.route_id != null))
        	holder.has_detail.setVisibility(View.VISIBLE);
        else
        	holder.has_detail.setVisibility(View.INVISIBLE);

        // Only the exact string "1" counts as direct; a missing field leaves direct null and hides
        // the label.
        if(item.direct != null && item.direct.equals("1"))
        	holder.is_direct.setVisibility(View.VISIBLE);
        else
        	holder.is_direct.setVisibility(View.INVISIBLE);
        
        // Only hides the separator; nothing here makes it visible again, so rows rely on the
        // layout's default visibility when for_map is false.
        if(for_map)
        	holder.separator.setVisibility(View.GONE);
        
	    return row;
	}
	
	class ViewHolder
    {
        TextView label_name;
        TextView label_last;
        TextView label_stop;
        TextView label_time;
        ImageView image_bus;
        ImageView has_detail;
        TextView is_direct;
        View separator;
    }
	
	public boolean invalidate(JSONArray dep_times) {
        SimpleDateFormat sdf_full_last = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf_hm = new SimpleDateFormat("HH:mm");
        long now = new Date().getTime();
        
		try {
			for(int i = 0; i < dep_times.length(); i++) {
				DepartureTime dep_time = new DepartureTime();
				
	        	JSONObject obj = dep_times.getJSONObject(i);
	        	dep_time.line_id = obj.getJSONArray("line").getJSONObject(0).getString("id");
	        	dep_time.line_name = obj.getJSONArray("line").getJSONObject(0).getString("line_short_name");
	        	dep_time.stop_name = obj.getJSONArray("stop").getJSONObject(0).getString("name");
	        	dep_time.stop_id = (stop_id == null ? obj.getJSONArray("stop").getJSONObject(0).getString("id") : stop_id);
	        	dep_time.last_stop_name = obj.getJSONArray("destination").getJSONObject(0).getString("name");
	        	if(obj.has("wayback"))
	        		dep_time.wayback = obj.getString("wayback");
	        	// route_id and direct stay null when absent, and getView and getRouteId treat null
	        	// as no route and not direct.
	        	if(obj.has("route_id"))
	        		dep_time.route_id = obj.getString("route_id");
	        	if(obj.has("direct"))
	        		dep_time.direct = obj.getString("direct");
	        	dep_time.is_real_time = true;
	        	if(!obj.isNull("realTime"))
	        		if(obj.getString("realTime").equals("0"))
	        			dep_time.is_real_time = false;
	        	
	        	Date d_departure = sdf_full_last.parse(obj.getString("date_time"));
	        	// Example: a departure 90 seconds from now gives 90000 / 60000 = 1, which counts
	        	// as now for a real-time entry.
	        	dep_time.ttg = (int) ((d_departure.getTime() - now) / (1000 * 60));
	    		
	        	// Same thresholds as the per-line adapter: real-time with 1 minute or less is now,
	        	// up to 15 shows minutes with an apostrophe, and anything else shows HH:mm.
	        	if (dep_time.is_real_time && dep_time.ttg <= 1) {
	        		dep_time.now = true;
	        	} else if (dep_time.is_real_time && dep_time.ttg <= 15) {
	        		dep_time.time = String.valueOf(dep_time.ttg) + "'";
	        	} else {
	            	dep_time.time = sdf_hm.format(d_departure);
	        	}

	        	JSONArray alerts_array = obj.getJSONArray("line").getJSONObject(0).optJSONArray("message");
	        	dep_time.alert = (alerts_array != null && alerts_array.length() > 0);

	            this.add(dep_time);
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Sorting after all adds places the new entries among any entries left from earlier calls.
		this.sortByTime();
		
        return true;
    }

    public String getRouteId(int position) {
		// Returns null in map mode, so callers should treat null as no route to open.
		return for_map ? null : this.getItem(position).route_id;
	}

	public String getDirect(int position) {
		return this.getItem(position).direct;
	}
	
	public String getLastStopName(int position) {
		return this.getItem(position).last_stop_name;
	}
	
    public void sortByTime() {
    	this.sort(new Comparator<DepartureTime>() {

			@Override
			public int compare(DepartureTime lhs, DepartureTime rhs) {
				// Orders by ascending ttg; ArrayAdapter.sort uses a stable sort, so entries with
				// equal minutes keep their insertion order.
				if(lhs.ttg < rhs.ttg)
					return -1;
				else if(lhs.ttg > rhs.ttg)
					return 1;
				else
					return 0;
			}
    		
    	});
    }
}
