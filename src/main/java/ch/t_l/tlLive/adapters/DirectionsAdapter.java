/*
 * Adapter listing the directions of one transit line, each row showing the line name, origin stop
 * and destination stop. invalidate appends Direction entries built from a JSON array and copies
 * the given line id and name onto each, and position-based getters expose the stored fields to
 * callers. getView recycles row views and keeps their label lookups in a ViewHolder tag so
 * findViewById runs once per inflated row.
 */
package ch.t_l.tlLive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.t_l.tlLive.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsAdapter extends ArrayAdapter<DirectionsAdapter.Direction>
{
	private Context context = null;

	public DirectionsAdapter(Context context)
	{
		super(context, R.layout.view_directions_list_item);
		this.context = context;
	}

	public DirectionsAdapter(Context context, ArrayList<Direction> directions)
	{
		super(context, R.layout.view_directions_list_item, directions);
		this.context = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder holder = null;
		// The cast also works on null; layout is replaced below when no recycled view is given.
		RelativeLayout layout = (RelativeLayout)view;

		// Only fresh rows look up child views; recycled rows reuse the holder in their tag, which
		// requires every convertView to have come from this method.
		if(view == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			layout = (RelativeLayout)inflater.inflate(R.layout.view_directions_list_item, parent, false);

			holder = new ViewHolder();

			holder.label_line_name = (TextView)layout.findViewById(R.id.label_line_name);
			holder.label_first = (TextView)layout.findViewById(R.id.label_line_first_stop);
			holder.label_last = (TextView)layout.findViewById(R.id.label_line_last_stop);

			layout.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)layout.getTag();
		}

		Direction direction = getItem(position);

		holder.label_line_name.setText(direction.line_name);
		holder.label_first.setText(direction.first_stop_name);
		holder.label_last.setText(direction.last_stop_name);

		return(layout);
	}


	/**
	 * Each getter goes through getItem, so a position outside the list throws.
	 */
	public String getDirectionId(int position){ return(getItem(position).id); };
	public String getDirectionName(int position){ return(getItem(position).name); };

	public String getDirectionLineId(int position){ return(getItem(position).line_id); };
	public String getDirectionLineName(int position){ return(getItem(position).line_name); };
	public String getDirectionFirstStopName(int position){ return(getItem(position).first_stop_name); };
	public String getDirectionLastStopName(int position){ return(getItem(position).last_stop_name); };


	/**
	 * Appends to the current items, reading roid, origin_stop_name, destination_stop_name and name
	 * from each object. On a JSONException it stops at the failing element, keeps the earlier
	 * directions, and still returns true.
	 */
	public boolean invalidate(String line_id, String line_name, JSONArray line_directions)
	{
		try
		{
			for(int i = 0; i < line_directions.length(); i++)
			{
				JSONObject json_direction = line_directions.getJSONObject(i);

				Direction direction = new Direction();
				direction.id = json_direction.getString("roid");
				direction.line_name = line_name;
				direction.line_id = line_id;
				direction.first_stop_name = json_direction.getString("origin_stop_name");
				direction.last_stop_name = json_direction.getString("destination_stop_name");

				String direction_name = json_direction.getString("name");

				// Adds the via part to the displayed destination only: name "A via B" with
				// destination "A" gives last_stop_name "A via B", while name is stored unchanged.
				if(direction_name.contains(" via "))
					direction.last_stop_name += direction_name.substring(direction_name.indexOf(" via "));

				direction.name = direction_name;

				add(direction);
			}

		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return(true);

	}

	class ViewHolder
	{
		TextView label_line_name = null;
		TextView label_first = null;
		TextView label_last = null;
	}

	class Direction
	{
		String id = null;
		String name = null;
		String line_id = null;
		String line_name = null;
		String first_stop_name = null;
		String last_stop_name = null;
	}
}
