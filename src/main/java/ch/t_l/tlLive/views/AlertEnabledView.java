package ch.t_l.tlLive.views;

import android.widget.LinearLayout;

import org.json.JSONArray;

/**
 * A view that shows traffic alerts of a line. A null or empty messages array hides them.
 */
public interface AlertEnabledView
{
	public void invalidateAlerts(String title_suffix, JSONArray messages);
	
	public LinearLayout lookupAlertsView();
}
