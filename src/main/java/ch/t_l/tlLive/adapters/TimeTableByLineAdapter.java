/*
 * Builds a grouped departure list for one stop, where each distinct line gets a Section header row
 * followed by that line's DepartureTime rows. invalidate parses a JSON array of departures, works
 * out the minutes left and the text to show for each, and passes each one to addItem. addItem
 * finds or creates the Section for the departure's line and then rebuilds the flat mData list from
 * all sections. getView reads only that flat list and uses Item.isSection to choose between a
 * header layout and a departure layout. Sections keep the order in which their line first
 * appeared, and departures keep their arrival order within a section.
 */
package ch.t_l.tlLive.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.t_l.tlLive.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTableByLineAdapter extends BaseAdapter {
	private static String TAG = "ch.t_l.tlLive.adapters.TimeTableByLineAdapter";
	
    /**
     * mData is derived from sections by sort() and must be rebuilt after every change to sections,
     * because getCount, getItem and getView read only mData.
     */
    private ArrayList<Item> mData = new ArrayList<Item>(); //format = section, items, section, items, etc
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private LayoutInflater mInflater;
    /**
     * When non-null, this id replaces each parsed departure's stop id in invalidate; when null,
     * the id is read from the JSON "stop" entry.
     */
    private String stop_id;
    /**
     * Holds one Section per distinct line_name, in first-seen order; it is the source of truth
     * that sort() flattens.
     */
    private ArrayList<Section> sections = new ArrayList<Section>();

    /**
     * Interface for section / items
     */
    public interface Item {
    	
    	/**
    	 * Lets the flat list mix headers and departures; getItemViewType relies on this flag to
    	 * pick the row type.
    	 */
    	boolean isSection();
    }
    
    
    /**
     * The section class. A section contains DepartureTimes of one line
     */
    public class Section implements Item {
    	public String line_name = null;
    	String stop_name = null;
        public ArrayList<DepartureTime> departureTimes = new ArrayList<DepartureTime>();
        
        /**
         * Hash and equality depend only on line_name, so sections.contains and indexOf in addItem
         * match any Section with the same line name; line_name must be non-null for these calls.
         */
        @Override
        public int hashCode() {
        	return line_name.hashCode();
        }
        
        @Override
        public boolean equals(Object o) {
        	Section s = (Section) o;
        	return line_name.equals(s.line_name);
        }

		@Override
		public boolean isSection() {
			return true;
		}

    }
    
    /**
     * The element in the section class
     */
    public class DepartureTime implements Item {
    	public String line_id = null;
    	public String direction_id = null;
    	public String stop_id = null;
    	public String line_name = null;
    	public String stop_name = null;
    	public String last_stop_name = null;
    	public String wayback = null;
    	public String time = null;
    	/**
    	 * Whole minutes until departure, truncated toward zero; a departure already past gives
    	 * zero or a negative value.
    	 */
    	public int ttg = 0; //time to go
    	/**
    	 * Set only for real-time departures with ttg of 1 or less; the row then shows the bus
    	 * image instead of the time label, and time stays null.
    	 */
    	public boolean now = false;
    	boolean alert = false;
		/**
		 * Cleared only when the JSON "realTime" field is the string "0"; the shown time then gets
		 * a "~" prefix.
		 */
		public boolean is_real_time = true;
		
		@Override
		public boolean isSection() {
			return false;
		}

    }
    

	public TimeTableByLineAdapter(Context context, String stop) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		stop_id = stop;
	}

	/**
	 * Add a departure time to the section of its line.
	 * If the section does not exist, create it.
	 * 
	 * @param departure_time the departure time to add
	 */
    public void addItem(final DepartureTime departure_time) {
    	// A fresh Section serves as a lookup key; when an equal one exists it is replaced by the
    	// stored instance, so the stop_name on a header comes from the first departure added for
    	// that line.
    	Section tmp = new Section();
    	tmp.line_name = departure_time.line_name;
    	tmp.stop_name = departure_time.stop_name;
    	if(sections.contains(tmp)) {
    		tmp = sections.get(sections.indexOf(tmp));
    	} else {
    		sections.add(tmp);
    	}
    	tmp.departureTimes.add(departure_time);
    	
        // Despite its name this does not reorder anything; it rebuilds mData from scratch, so
        // loading n departures rebuilds the list n times.
        sort();
        notifyDataSetChanged();
    }

    /**
     * Flattens sections into mData as header, its departures, next header, and so on, keeping the
     * existing order.
     */
    private void sort() {
    	mData.clear();
    	
    	for(Section s : sections) {
    		mData.add(s);
    		for(DepartureTime dt : s.departureTimes) {
    			mData.add(dt);
    		}
    	}
    	
    }
    
    @Override
    public int getItemViewType(int position) {
        // Returned values must stay in the range 0 to getViewTypeCount() - 1, so headers map to
        // TYPE_SEPARATOR (1) and departures to TYPE_ITEM (0).
        return mData.get(position).isSection() ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Item getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are not stable when the list is rebuilt.
        return position;
    }

    /**
     * ViewHolder pattern for improving performance 
     */
    public static class ViewHolder {
        TextView label_stop;
        TextView label_name;
        TextView label_time;
        TextView label_last;
        View separator;
        ImageView image_bus;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int type = getItemViewType(position);
        // A recycled view is only passed back for the same view type, so its holder carries the
        // fields that type set; each type fills a different subset of ViewHolder.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.view_tt_line_list_item, null);
                    holder.label_stop = (TextView)convertView.findViewById(R.id.label_last_stop_name);
                    holder.label_time = (TextView)convertView.findViewById(R.id.label_time);
                    holder.image_bus = (ImageView)convertView.findViewById(R.id.image_bus);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.view_tt_line_list_section, null);
                    holder.label_name = (TextView)convertView.findViewById(R.id.label_line_name);
                    holder.label_stop = (TextView)convertView.findViewById(R.id.label_last_stop_name);
                    holder.separator = convertView.findViewById(R.id.separator);
                    // The separator is hidden once at inflation, and recycled header rows keep
                    // that state.
                    holder.separator.setVisibility(View.GONE);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        switch(type) {
        case TYPE_ITEM:
        	DepartureTime dt = (DepartureTime) getItem(position);
        	holder.label_stop.setText(dt.last_stop_name);
        	// For a row with now set, time is null, but the label is hidden below, so the null
        	// text is never seen.
        	if(!dt.is_real_time)
        		holder.label_time.setText("~" + dt.time);
        	else
        		holder.label_time.setText(dt.time);
        	if(dt.now) {
        		holder.image_bus.setVisibility(View.VISIBLE);
        		holder.label_time.setVisibility(View.GONE);
        	} else {
        		holder.image_bus.setVisibility(View.GONE);
        		holder.label_time.setVisibility(View.VISIBLE);
        	}
        	break;
        case TYPE_SEPARATOR:
        	Section section = (Section) getItem(position);
        	holder.label_name.setText(section.line_name);
        	holder.label_stop.setText(section.stop_name);
        	break;
        }
        
        return convertView;
    }
    
    /**
     * Loads data from a JSONArray returned by the online api.
     * 
     * @param dep_times JSONArray containing cleared up data
     * @return always true
     */
	public boolean invalidate(JSONArray dep_times) {
        // Parses in the device's default time zone, so ttg assumes the API times share that zone.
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
	        	// A stop id given to the constructor overrides the one in each JSON entry.
	        	dep_time.stop_id = (stop_id == null ? obj.getJSONArray("stop").getJSONObject(0).getString("id") : stop_id);
	        	dep_time.last_stop_name = obj.getJSONArray("destination").getJSONObject(0).getString("name");
	        	if(obj.has("wayback"))
	        		dep_time.wayback = obj.getString("wayback");
	        	dep_time.is_real_time = true;
	        	// A missing or null "realTime" keeps the departure real-time; only the exact
	        	// string "0" marks it as scheduled.
	        	if(!obj.isNull("realTime"))
	        		if(obj.getString("realTime").equals("0"))
	        			dep_time.is_real_time = false;
	        	
	        	Date date = sdf_full_last.parse(obj.getString("date_time"));
	        	// Example: a departure at 10:07:30 with now at 10:00:00 gives 450000 ms / 60000 =
	        	// 7 minutes.
	        	dep_time.ttg = (int) ((date.getTime() - now) / (1000 * 60));
	        	
	        	// Real-time with ttg of 1 or less shows the bus icon; real-time with ttg from 2 to
	        	// 15 shows "7'" for 7 minutes; everything else, including every non-real-time
	        	// departure, shows "HH:mm" such as "10:20".
	        	if (dep_time.is_real_time && dep_time.ttg <= 1) {
	        		dep_time.now = true;
	        	} else if (dep_time.is_real_time && dep_time.ttg <= 15) {
	        		dep_time.time = String.valueOf(dep_time.ttg) + "'";
	        	} else {
	            	dep_time.time = sdf_hm.format(date);
	        	}
	        	
	        	// optJSONArray returns null when "message" is missing or is not an array, so the
	        	// check below covers both cases.
	        	JSONArray alerts_array = obj.getJSONArray("line").getJSONObject(0).optJSONArray("message");

	        	dep_time.alert = (alerts_array != null && alerts_array.length() > 0);
	        	
	            // Each departure triggers a full rebuild and a notifyDataSetChanged through
	            // addItem.
	            addItem(dep_time);
	        }
		} catch (JSONException e) {
			Log.e(TAG, "invalidate()", e);
		} catch (ParseException e) {
			Log.e(TAG, "invalidate()", e);
		}
        
        return true;
	}
	
	/**
	 * Clears sections and central list
	 */
	public void clear() {
		// Both lists must be cleared together; clearing only mData would let the next addItem
		// bring back the old departures through sections.
		sections.clear();
		mData.clear();
		notifyDataSetChanged();
	}

}
