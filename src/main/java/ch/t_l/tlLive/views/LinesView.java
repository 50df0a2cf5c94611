/*
 * Inflates the lines list and fills it from a JSON array, one row per line showing its short name;
 * a tap opens DirectionsFragment with the line's id and name. LinesView returns no alerts
 * container, so the invalidateAlerts it inherits from PlannerView returns at once.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.fragments.DirectionsFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the lines. Tapping a row opens a DirectionsFragment for that line.
 */
public class LinesView extends PlannerView
{
	private LinearLayout view_lines = null;
	
	public LinesView(Context context)
	{
		super(context);
	}
	
	@Override
	public String getGATrackerURI()
	{
		return "/"+context.getString(R.string.gai_lines);
	}
	
	/**
	 * Inflates anew on each call, replacing both view and view_lines.
	 */
	public View getView()
	{
		view = LayoutInflater.from(context).inflate(R.layout.view_lines_list, null);
		view.setTag(this);
		
		view_lines = (LinearLayout) view.findViewById(R.id.list_lines);
		
		return view;
	}
	
	/**
	 * No alerts are shown for the list of lines.
	 */
	public LinearLayout lookupAlertsView()
	{
		return null;
	}
	
	/**
	 * getView() must be called first. A bad element ends the list; earlier rows are kept.
	 */
	public void invalidate(JSONArray lines)
	{
		// Old rows are removed first, so repeated calls replace the list instead of growing it.
		view_lines.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(context);
		
		try
		{
			for (int i=0; i<lines.length(); i++)
			{
				JSONObject line = lines.getJSONObject(i);
				// Both keys are read before the row is built; the final copies let each row's
				// listener keep its own line.
				final String line_id = line.getString("id");
				final String line_name = line.getString("line_short_name");
				
				// Inflated against view_lines for its layout params but not attached; addView
				// below attaches it.
				View view_line = inflater.inflate(R.layout.view_lines_list_item, view_lines, false);
				((TextView) view_line.findViewById(R.id.label_line_name)).setText(line_name);
				view_line.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Bundle args = new Bundle();
						args.putString("line_id", line_id);
						args.putString("line_name", line_name);
						
						DirectionsFragment fragment = new DirectionsFragment();
						fragment.setArguments(args);
						getActivity().launchFragment(fragment);
					}
				});
				view_lines.addView(view_line);
			}
		}
		catch (JSONException e)
		{
			// The parse error is only printed; no message reaches the user.
			e.printStackTrace();
		}
	}
}
