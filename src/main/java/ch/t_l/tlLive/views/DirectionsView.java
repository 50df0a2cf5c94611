/*
 * Shows a line's directions as rows in a plain LinearLayout; tapping a row opens a stops fragment
 * for that direction. getView inflates the layout and prepares the adapter, and invalidate fills
 * the rows from JSON, so getView must run before invalidate or lookupAlertsView.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.adapters.DirectionsAdapter;
import ch.t_l.tlLive.fragments.StopsFragment;

import org.json.JSONArray;

public class DirectionsView extends PlannerView
{
	
	@Override
	public String getGATrackerURI()
	{
		// The tracker path ends with the line name given to the constructor; a null name appears
		// as "null".
		return "/"+context.getString(R.string.gai_directions)+"/"+line_name;
	}
	
	private LinearLayout view_directions = null;
	private DirectionsAdapter adapter_directions;
	private String line_name = null;
	
	public DirectionsView(Context context, String line_name)
	{
		super(context);
		this.line_name = line_name;
	}
	
	public View getView()
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.view_directions_list, null);
		view.setTag(this);

		view_directions = (LinearLayout) view.findViewById(R.id.list_directions);

		// The adapter is kept across getView calls and cleared instead of rebuilt.
		if(adapter_directions == null)
		{
			adapter_directions = new DirectionsAdapter(context);
		}
		else
		{
			adapter_directions.clear();
		}
		
		return view;
	}

	public LinearLayout lookupAlertsView()
	{
		return (LinearLayout) view.findViewById(R.id.list_alerts);
	}

    /**
     * Clears the old rows and the adapter first, so calling this again replaces the rows instead
     * of adding to them. Every row is built at once with no recycled view, since they go into a
     * plain LinearLayout.
     */
    public void invalidate(final String line_number, JSONArray data)
    {
		view_directions.removeAllViews();
		this.adapter_directions.clear();

    	adapter_directions.invalidate(line_number, line_name, data);
		
		for (int i=0; i<adapter_directions.getCount(); i++)
		{
			// Each listener keeps its own row index and reads that row's strings from the adapter
			// at click time.
			final int pos = i;
			RelativeLayout view_direction = (RelativeLayout) adapter_directions.getView(i, null, view_directions);
			view_direction.setOnClickListener(new View.OnClickListener()
			{
                @Override
                public void onClick(View view)
                {
                    String dir_id = adapter_directions.getDirectionId(pos);
                    String dir_name = adapter_directions.getDirectionName(pos);
                    String line_id = adapter_directions.getDirectionLineId(pos);
                    // This local shadows the field, so the bundle gets the line name the adapter
                    // holds for the row, not the constructor argument.
                    String line_name = adapter_directions.getDirectionLineName(pos);
                    String first_stop_name = adapter_directions.getDirectionFirstStopName(pos);
                    String last_stop_name = adapter_directions.getDirectionLastStopName(pos);

                    Bundle args = new Bundle();
                    args.putString("line_id", line_id);
                    args.putString("line_name", line_name);
                    args.putString("direction_id", dir_id);
                    args.putString("direction_name", dir_name);
                    args.putString("first_stop_name", first_stop_name);
                    args.putString("last_stop_name", last_stop_name);

                    StopsFragment fragment = new StopsFragment();
                    fragment.setArguments(args);
                    getActivity().launchFragment(fragment);
                }
            });
			view_directions.addView(view_direction);
		}
    	
    }
	

}
