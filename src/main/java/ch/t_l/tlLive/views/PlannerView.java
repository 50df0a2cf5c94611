/*
 * Implements invalidateAlerts once for the timetable screens. The subclass supplies the alerts
 * container, and null means the screen shows no alerts. An empty or null array hides the container
 * and the optional header. Otherwise the rows are rebuilt from an AlertsAdapter, and the first
 * alert's title goes into the optional title label.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.adapters.AlertsAdapter;

import org.json.JSONArray;

/**
 * Base of the timetable screens, which show the traffic alerts of their line in lookupAlertsView().
 */
public abstract class PlannerView extends BaseView implements AlertEnabledView
{
	public PlannerView(Context context)
	{
		super(context);
	}
	
	/**
	 * Same as RouteDetailView, but the header and its title are optional here.
	 */
	@Override
	public void invalidateAlerts(String title_suffix, JSONArray messages)
	{
		LinearLayout alerts_view = lookupAlertsView();
		// A subclass such as LinesView returns null here and never shows alerts.
		if (alerts_view == null)
			return;
		
		// Uses view, so getView must have run.
		View view_alert_header = view.findViewById(R.id.view_alerts_header);
		if (messages == null || messages.length() == 0)
		{
			alerts_view.setVisibility(View.GONE);
			if (view_alert_header != null)
				view_alert_header.setVisibility(View.GONE);
			return;
		}
		
		// Old rows are removed before adding, so each call replaces the alerts.
		alerts_view.removeAllViews();
		AlertsAdapter adapter = new AlertsAdapter(context);
		adapter.invalidate(title_suffix, messages);
		alerts_view.setVisibility(View.VISIBLE);
		if (view_alert_header != null)
			view_alert_header.setVisibility(View.VISIBLE);
		
		TextView label_alert_title = (TextView) view.findViewById(R.id.label_alert_title);
		if (label_alert_title != null && adapter.getCount() > 0)
			label_alert_title.setText(adapter.getItem(0).title);
		
		for (int i=0; i<adapter.getCount(); i++)
		{
			// Rows are built straight into the LinearLayout without a ListView, so every alert is
			// laid out at once.
			alerts_view.addView(adapter.getView(i, null, alerts_view));
		}
	}
}
