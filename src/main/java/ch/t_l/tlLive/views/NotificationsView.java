/*
 * Builds one row for each favorite in the timetable section, showing line, first stop and last
 * stop, with a switch set from push_registered. Toggling writes "1" or "0" into the favorite and
 * passes it to favorites.updatePushRegistration. The help view is shown only when no row was
 * added.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.t_l.tlLive.Favorites;
import ch.t_l.tlLive.R;

/**
 * Lists the timetable favorites, each with a switch for its push notifications. A change is saved
 * and sent to the push server at once.
 */
public class NotificationsView extends BaseView
{
	/**
	 * Shared Favorites; the switches change its entries in place.
	 */
	private Favorites favorites = null;
	private LinearLayout view_notifications = null;
	private View view_help = null;
	
	public NotificationsView(Context context, Favorites favorites)
	{
		super(context);
		this.favorites = favorites;
	}
	
	@Override
	public String getGATrackerURI()
	{
		return "/"+context.getString(R.string.gai_notifications);
	}
	
	@Override
	public View getView()
	{
		view = LayoutInflater.from(context).inflate(R.layout.view_notifications_list, null);
		view.setTag(this);
		
		view_notifications = (LinearLayout) view.findViewById(R.id.list_notifications);
		view_help = view.findViewById(R.id.notifications_help);
		
		return view;
	}
	
	/**
	 * getView() must be called first.
	 */
	public void invalidate()
	{
		view_notifications.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(context);
		String section_timetable = context.getString(R.string.favorites_section_timetable);
		
		for (final Favorites.Favorite favorite : favorites)
		{
			// The section is compared with the localized string resource, so other sections are
			// skipped.
			if (!section_timetable.equals(favorite.section))
				continue;
			
			View row = inflater.inflate(R.layout.view_notifications_list_item, view_notifications, false);
			((TextView) row.findViewById(R.id.label_line_name)).setText(favorite.line_name);
			((TextView) row.findViewById(R.id.label_line_first_stop)).setText(favorite.stop_name);
			((TextView) row.findViewById(R.id.label_line_last_stop)).setText(favorite.last_stop_name);
			
			CompoundButton switch_push = (CompoundButton) row.findViewById(R.id.switch_push);
			// Null and "0" both mean off; any other value means on.
			switch_push.setChecked(favorite.push_registered != null && !favorite.push_registered.equals("0"));
			// The listener is attached after setChecked, so setting the initial state triggers no
			// registration call.
			switch_push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked)
				{
					favorite.push_registered = checked ? "1" : "0";
					favorites.updatePushRegistration(favorite);
				}
			});
			view_notifications.addView(row);
		}
		
		// Counts the rows after the loop: with no timetable favorites the help shows; otherwise it
		// is GONE.
		view_help.setVisibility(view_notifications.getChildCount() == 0 ? View.VISIBLE : View.GONE);
	}
}
