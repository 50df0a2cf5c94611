package ch.t_l.tlLive.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.adapters.StopsAdapter;
import ch.t_l.tlLive.fragments.TimeTableFragment;

import org.json.JSONArray;

/**
 * TL-Live
 * 
 * This Class is a "view" which displays the list of stops for a given tram/bus, starting/ending at a given stop
 */
public class StopsView extends PlannerView {
	private StopsAdapter adapter_stops;
	private LinearLayout view_stops = null;
	private String line_name = null;
	private String direction_name = null;
	private String first_stop_name = null;
	private String last_stop_name = null;
	private String wayback = null;
	
	/**
	 * Inflates a new layout on every call but keeps one adapter, which is cleared, so rows from an
	 * earlier build never carry over.
	 */
	public View getView() {
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_stops_list, null);
		view.setTag(this);

		TextView tv_line_name = (TextView)view.findViewById(R.id.label_line_name);
		TextView tv_first_stop_name = (TextView)view.findViewById(R.id.label_line_first_stop);
		TextView tv_last_stop_name = (TextView)view.findViewById(R.id.label_line_last_stop);

		// We populate the header labels of this view
		tv_line_name.setText(line_name);
		tv_first_stop_name.setText(first_stop_name);
		tv_last_stop_name.setText(last_stop_name);

		view_stops = (LinearLayout)view.findViewById(R.id.list_planner_stops);

		if (adapter_stops == null) {
			adapter_stops = new StopsAdapter(context);
		} else {
			adapter_stops.clear();
		}


		return view;
	}

	public LinearLayout lookupAlertsView() {
		return (LinearLayout)view.findViewById(R.id.list_alerts);
	}

	public StopsView(Context context, String line_name, String first_stop_name,
			String last_stop_name) {
		super(context);
		this.line_name = line_name;
		this.first_stop_name = first_stop_name;
		this.last_stop_name = last_stop_name;
	}
	
	/**
	 * getView() must have run first, or view_stops and adapter_stops are null. The header labels
	 * are not touched here. The new line and last-stop names only change getGATrackerURI. line_id
	 * and direction_id go only to the adapter.
	 */
	public void invalidate(String line_id, String line_name, String direction_id, String last_stop_name, final String wayback, String current_stop_id, final JSONArray json_stops) {
    	this.line_name = line_name;
    	this.last_stop_name = last_stop_name;
    	this.wayback = wayback;
    	
    	// Rows are added by hand to a LinearLayout, not through a ListView. Old rows must be
    	// removed first, or every call would append a second copy of the list.
    	view_stops.removeAllViews();
    	adapter_stops.clear();
    	adapter_stops.invalidate(line_id, line_name, direction_id, last_stop_name, json_stops);
    	
    	for (int i=0; i < adapter_stops.getCount(); ++i) {
	    	// Passing a null convertView builds a fresh row for each stop. Nothing is recycled, so
	    	// cost grows with the number of stops.
	    	RelativeLayout adapterView = (RelativeLayout)adapter_stops.getView(i, null, view_stops);
	    	View imageDetail = adapterView.findViewById(R.id.image_stop_detail);
	    	
            // When current_stop_id is non-null, rows get no detail icon and no click handler.
            if (current_stop_id == null) {
            	imageDetail.setVisibility(View.VISIBLE);
            	
            	// The click reads the adapter when it happens, not when the row is built. It
            	// therefore shows whatever the adapter holds at that position after a later
            	// invalidate.
            	final int pos = i;
            	adapterView.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				String stop_id = adapter_stops.getStopId(pos);
        				String stop_name = adapter_stops.getStopName(pos);
        				String line_id = adapter_stops.getStopLineId(pos);
        				String line_name = adapter_stops.getStopLineName(pos);
        				String direction_id = adapter_stops.getStopDirectionId(pos);
        				String last_stop_name = adapter_stops.getLastStopName(pos);
        				Bundle args = new Bundle();
        				args.putString("stop_id",stop_id);
        				args.putString("stop_name",stop_name);
        				args.putString("line_id",line_id);
        				args.putString("line_name",line_name);
        				args.putString("direction_id",direction_id);
        				args.putString("last_stop_name",last_stop_name);
        				args.putString("wayback", wayback);
        				TimeTableFragment fragment = new TimeTableFragment();
        				fragment.setArguments(args);
        				getActivity().launchFragment(fragment);
        			}
        		});
        	} else {
        		imageDetail.setVisibility(View.GONE);
        	}
        	
            view_stops.addView(adapterView);
    	}
	}

	/**
	 * We redefine the GA tracker to tell we're in the direction stops view
	 */
	public String getGATrackerURI() {
		// For example "/<gai_direction>/<line>/<first>/<last>". A null name appears literally as
		// "null".
		return "/"+context.getString(R.string.gai_direction)+"/"+
		          line_name+"/"+
		          first_stop_name+"/"+
				  last_stop_name;
	}
}
