/*
 * Adapter that shows alert messages as a list of text rows, one row per Alert description. Two
 * invalidate overloads append alerts, either from a JSON array of feedback objects or from a plain
 * list of strings, skipping descriptions already seen within the same call. A static helper
 * measures the first rows of any ListView's adapter so a list can be sized to a given number of
 * visible items.
 */
package ch.t_l.tlLive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.t_l.tlLive.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertsAdapter extends ArrayAdapter<AlertsAdapter.Alert>
{
	/**
	 * Measure spec with no size limit, so a measured height is the row's natural content height.
	 */
	private static final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

	private Context context = null;

	public AlertsAdapter(Context context)
	{
		super(context, R.layout.view_alerts_list_item);
		this.context = context;
	}

	public AlertsAdapter(Context context, ArrayList<Alert> alerts)
	{
		super(context, R.layout.view_alerts_list_item, alerts);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Inflates a fresh row on every call and ignores convertView, so rows are never recycled.
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.view_alerts_list_item, parent, false);

		TextView alert_description = (TextView)layout.findViewById(R.id.label_alert_description);

		Alert alert = getItem(position);

		alert_description.setText(alert.description);

		return(layout);
	}


	/**
	 * Appends to existing items rather than replacing them; each object supplies message_id and
	 * content, and the title is the info label plus the report id. On a JSONException it stops at
	 * the failing element, keeping the alerts added before it, and still returns true.
	 */
	public boolean invalidate(String report_id, JSONArray feedback_infos_from_mytp)
	{
		String default_title = context.getString(R.string.label_info_on_line);
		ArrayList<String> messages_already_read = new ArrayList<String>();

		try
		{
			for(int i = 0; i < feedback_infos_from_mytp.length(); i++)
			{
				JSONObject json_feedback_info = feedback_infos_from_mytp.getJSONObject(i);

				Alert alert = new Alert();
				alert.id = json_feedback_info.getString("message_id");
				alert.title = default_title + " " + report_id;
				alert.description = json_feedback_info.getString("content");

				// Duplicates are checked only against earlier entries of this call: contents "A",
				// "B", "A" add two alerts, A and B.
				if(messages_already_read.contains(alert.description))
					continue;

				messages_already_read.add(alert.description);
				add(alert);
			}

		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return(true);
	}

	/**
	 * Only description is set here, so id and title stay null; the duplicate rule is the same as
	 * for the JSON overload.
	 */
	public boolean invalidate(String report_id, ArrayList<String> feedback_infos_from_apptp)
	{
		String default_title = context.getString(R.string.label_info_on_line);
		ArrayList<String> messages_already_read = new ArrayList<String>();

		for(int i = 0; i < feedback_infos_from_apptp.size(); i++)
		{
			String current_message = feedback_infos_from_apptp.get(i);

			Alert alert = new Alert();
			alert.description = current_message;

			if(messages_already_read.contains(alert.description))
				continue;

			messages_already_read.add(alert.description);
			add(alert);
		}

		return(true);
	}

	/**
	 * Sums the measured heights of rows 0 to visible_items - 1, returning 0 for zero;
	 * visible_items must not exceed the adapter's item count or getView runs past the data.
	 */
	public static int getItemHeightofListView(ListView list_view , int visible_items)
	{
		int item_height = 0;
		ListAdapter list_adapter = list_view.getAdapter();

		for(int i = 0 ; i < visible_items ; i++)
		{
			View list_item = list_adapter.getView(i, null, list_view);
			list_item.measure(UNBOUNDED, UNBOUNDED);
			item_height += list_item.getMeasuredHeight();
		}

		return(item_height);
	}


	/**
	 * Non-static inner class, so each instance holds a reference to an adapter and is created
	 * through one.
	 */
	public class Alert
	{
		public String id = null;
		public String title = null;
		public String description = null;
	}

}
