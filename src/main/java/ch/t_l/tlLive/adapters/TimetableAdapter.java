/*
 * Shows a flat, time-ordered list of departures with line, stop, destination and time on each row.
 * invalidate turns each JSON entry into a DepartureTime, computing minutes left and the label to
 * show, appends it with ArrayAdapter.add and finally sorts the whole list by ttg. getView inflates
 * view_tt_time_list_item rows and keeps their views in a ViewHolder stored in the row tag. Unlike
 * the other time adapter, it reads no stop id, route or direct fields.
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

public class TimetableAdapter extends ArrayAdapter<TimetableAdapter.DepartureTime> {

	/**
	 * Stores one entry in the departure time list
	 */
	public class DepartureTime {
	    	public String line_id = null;
	    	public String direction_id = null;
	    	String line_name = null;
	    	String stop_name = null;
	    	String last_stop_name = null;
	    	public String time = null;
	    	/**
	    	 * Whole minutes until departure, truncated toward zero; past departures give zero or
	    	 * negative values.
	    	 */
	    	public int ttg = 0; //time to go
	    	/**
	    	 * True only for real-time departures due within a minute; time then stays null and the
	    	 * row shows the bus image instead.
	    	 */
	    	public boolean now = false;
	    	boolean alert = false;
			/**
			 * Becomes false only when "realTime" is the string "0", which adds a "~" before the
			 * shown time.
			 */
			public boolean is_real_time = true;
	    }
	
    private Context context;
	public static final int ITEM_LAYOUT_LINE_STOP = 1;
	public static final int ITEM_LAYOUT_STOP_BY_TIME = 2;

	public TimetableAdapter(Context context, int layoutResourceId) {
		super(context, R.layout.view_tt_time_list_item);
		this.context = context;
	}
	
	public TimetableAdapter(Context context, ArrayList<DepartureTime> items, int layoutResourceId) {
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
        
        // Views are looked up once per inflated row; recycled rows reuse the holder from their
        // tag.
        if(row ==null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            holder = new ViewHolder();

            row = (RelativeLayout)inflater.inflate(R.layout.view_tt_time_list_item, parent, false);
            holder.label_name = (TextView)row.findViewById(R.id.label_line_name);
            holder.label_stop = (TextView)row.findViewById(R.id.label_line_first_stop);
            holder.label_last = (TextView)row.findViewById(R.id.label_line_last_stop);
            holder.label_time = (TextView)row.findViewById(R.id.label_time);
            holder.image_bus = (ImageView)row.findViewById(R.id.image_bus);

            row.setTag(holder);
        }
       
        DepartureTime item = getItem(position);
        holder.label_name.setText(item.line_name);
        holder.label_stop.setText(item.stop_name);
        holder.label_last.setText(item.last_stop_name);
        // The "~" marks a scheduled time without live data.
        if(!item.is_real_time)
        	holder.label_time.setText("~" + item.time);
        else
        	holder.label_time.setText(item.time);
        // The bus image and the time label are always given opposite visibility, so a recycled row
        // never shows both.
        if(item.now) {
    		holder.image_bus.setVisibility(View.VISIBLE);
    		holder.label_time.setVisibility(View.GONE);
    	} else {
    		holder.image_bus.setVisibility(View.GONE);
    		holder.label_time.setVisibility(View.VISIBLE);
    	}

	    return row;
	}
	
	class ViewHolder
    {
        TextView label_name;
        TextView label_last;
        TextView label_stop;
        TextView label_time;
        ImageView image_bus;
    }
	
	public boolean invalidate(JSONArray dep_times) {
        // Dates are parsed in the device's default time zone before they are compared with the
        // current clock.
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
	        	dep_time.last_stop_name = obj.getJSONArray("destination").getJSONObject(0).getString("name");
	        	dep_time.is_real_time = true;
	        	// A missing or null "realTime" keeps the entry real-time.
	        	if(!obj.isNull("realTime"))
	        		if(obj.getString("realTime").equals("0"))
	        			dep_time.is_real_time = false;
	        	
	        	Date d_departure = sdf_full_last.parse(obj.getString("date_time"));
	        	// Example: a departure at 10:20:00 with now at 10:04:30 gives 930000 ms / 60000 =
	        	// 15 minutes, shown as "15'".
	        	dep_time.ttg = (int) ((d_departure.getTime() - now) / (1000 * 60));
	        	
	        	// A ttg of 16, or any non-real-time entry, falls through to the HH:mm label, for
	        	// example "10:21".
	        	if (dep_time.is_real_time && dep_time.ttg <= 1) {
	        		dep_time.now = true;
	        	} else if (dep_time.is_real_time && dep_time.ttg <= 15) {
	        		dep_time.time = String.valueOf(dep_time.ttg) + "'";
	        	} else {
	            	dep_time.time = sdf_hm.format(d_departure);
	        	}

	        	JSONArray alerts_array = obj.getJSONArray("line").getJSONObject(0).optJSONArray("message");
	        	// Treats both a missing array and an empty array as no alert.
	        	dep_time.alert = (alerts_array != null && alerts_array.length() > 0);

	            this.add(dep_time);
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Applies to the whole adapter contents, including entries left from earlier calls.
		this.sortByTime();
		
        return true;
    }
	
    public void sortByTime() {
    	this.sort(new Comparator<DepartureTime>() {

			@Override
			public int compare(DepartureTime lhs, DepartureTime rhs) {
				// Orders by ascending ttg, so now rows come first and negative values sort before
				// them.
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
