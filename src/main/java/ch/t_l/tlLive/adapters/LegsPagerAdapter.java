/*
 * Pager adapter showing one page per route leg, with page 0 as a summary of the whole route.
 * invalidate stores the route, puts the summary detail first and the per-leg details after it,
 * then notifies the pager. instantiateItem inflates the summary, walking or transport layout for a
 * position and adds it to the container, and destroyItem removes it again. getItemPosition returns
 * POSITION_NONE, so every page is rebuilt after a data change.
 */
package ch.t_l.tlLive.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.t_l.tlLive.R;

import java.util.ArrayList;

public class LegsPagerAdapter extends PagerAdapter
{
	private Context context = null;

	/**
	 * Set by invalidate; the summary page reads its duration, so invalidate has to run before page
	 * 0 is built.
	 */
	private RoutesAdapter.Route route = null;
	private ArrayList<RouteDetailAdapter.RouteDetail> legs = null;

	public LegsPagerAdapter(Context context)
	{
		this.context = context;

		legs = new ArrayList<RouteDetailAdapter.RouteDetail>();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = null;
		RouteDetailAdapter.RouteDetail leg = legs.get(position);

		if(position == 0)
		{
			view = inflater.inflate(R.layout.view_search_details_map_item_global, container, false);

			TextView duration = (TextView)view.findViewById(R.id.duration);
			TextView departure_time = (TextView)view.findViewById(R.id.departure_time);
			TextView arrival_time = (TextView)view.findViewById(R.id.arrival_time);
			TextView departure_text = (TextView)view.findViewById(R.id.departure_text);
			TextView arrival_text = (TextView)view.findViewById(R.id.arrival_text);
			ImageView image_line_alert = (ImageView)view.findViewById(R.id.image_line_alert);


			// DURATION
			String duration_string = route.duration;

			// A duration containing "0:" is cut to its last two characters plus an apostrophe, so
			// "00:25" becomes "25'".
			if(duration_string.contains("0:"))
				duration_string = duration_string.substring(duration_string.length() - 2, duration_string.length()) + "'";

			duration.setText(duration_string);


			// Both branches read leg, the position-0 detail, so departure and arrival come from
			// the summary entry; with a single item only the departure fields are set.
			for(int i = 0; i < legs.size(); i++)
			{
				RouteDetailAdapter.RouteDetail current_leg = legs.get(i);

				if(i == 0)
				{
					departure_time.setText(leg.departure);
					departure_text.setText(leg.from_stop_name);
				}
				else if(i == (legs.size() - 1))
				{
					arrival_time.setText(leg.arrival);
					arrival_text.setText(leg.to_stop_name);
				}
			}

			boolean have_alerts = false;

			// Starts at 1 because index 0 is the summary; the icon shows if any later leg has at
			// least one message.
			for(int i = 1; i < legs.size(); i++)
			{
				RouteDetailAdapter.RouteDetail current_leg = legs.get(i);

				if((current_leg.messages != null) && (current_leg.messages.size() > 0))
				{
					have_alerts = true;
					break;
				}
			}

			if(have_alerts)
				image_line_alert.setVisibility(View.VISIBLE);
			else
				image_line_alert.setVisibility(View.INVISIBLE);

		}
		else
		{
			// Type 3 uses the walking layout and puts to_stop_name into its distance field.
			if(leg.type == 3)
			{
				view = inflater.inflate(R.layout.view_search_details_map_item_by_walk, container, false);

				TextView distance = (TextView)view.findViewById(R.id.distance);

				distance.setText(leg.to_stop_name);
			}
			else
			{
				view = inflater.inflate(R.layout.view_search_details_map_item_by_tp, container, false);

				TextView line_name = (TextView)view.findViewById(R.id.line_name);
				TextView departure_time = (TextView)view.findViewById(R.id.departure_time);
				TextView arrival_time = (TextView)view.findViewById(R.id.arrival_time);
				TextView departure_text = (TextView)view.findViewById(R.id.departure_text);
				TextView arrival_text = (TextView)view.findViewById(R.id.arrival_text);
				TextView departure_direction = (TextView)view.findViewById(R.id.departure_direction);
				ImageView image_transport = (ImageView)view.findViewById(R.id.image_transport);
				ImageView image_no_pmr = (ImageView)view.findViewById(R.id.image_no_pmr);
				ImageView image_line_alert = (ImageView)view.findViewById(R.id.image_line_alert);


				line_name.setText(leg.line_no);
				departure_time.setText(leg.departure);
				departure_text.setText(leg.from_stop_name);
				departure_direction.setText(leg.last_stop_name);

				arrival_time.setText(leg.arrival);
				arrival_text.setText(leg.to_stop_name);

				// Overwrites the departure set above, prefixing "~" when the time is not
				// real-time: "12:30" becomes "~12:30".
				if(!leg.is_real_time)
					departure_time.setText("~" + leg.departure);
				else
					departure_time.setText(leg.departure);

				// Reset first so the marker shows only when is_pmr is false.
				image_no_pmr.setVisibility(View.INVISIBLE);

				if(!leg.is_pmr)
					image_no_pmr.setVisibility(View.VISIBLE);

				int drawable_image_transport = R.drawable.bus;

				// Type 2 shows the metro icon; type 4 shows the leb icon and hides the line name;
				// any other type shows the bus icon.
				switch(leg.type)
				{
					case 2 :	// METRO
						line_name.setVisibility(View.VISIBLE);
						drawable_image_transport = R.drawable.metro;
						break;
					case 4 :
						line_name.setVisibility(View.INVISIBLE);
						drawable_image_transport = R.drawable.leb;
						break;
					default :	// BUS
						line_name.setVisibility(View.VISIBLE);
						drawable_image_transport = R.drawable.bus;
						break;
				}

				image_transport.setImageResource(drawable_image_transport);

				boolean have_alerts = ((leg.messages != null) && (leg.messages.size() > 0));

				if(have_alerts)
					image_line_alert.setVisibility(View.VISIBLE);
				else
					image_line_alert.setVisibility(View.INVISIBLE);
			}

		}


		// Controls the ic_ri arrow on leg pages only, leaving the summary page alone. With four
		// items, pages 1 and 2 show it and page 3 hides it; with two items, position 1 matches the
		// first branch and stays visible.
		if(position != 0)
		{
			// Depending on the total number of items...
			int items_count = getCount();

			if(items_count != 1)
			{
				// ...handle the arrows
				if(position == 1)
					view.findViewById(R.id.ic_ri).setVisibility(View.VISIBLE);
				else if(position == (items_count - 1))
					view.findViewById(R.id.ic_ri).setVisibility(View.INVISIBLE);
				else
					view.findViewById(R.id.ic_ri).setVisibility(View.VISIBLE);
			}
		}



		// The view must be added here, because isViewFromObject matches pages by comparing the
		// view with the returned key.
		container.addView(view);

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		Log.d("tllive_debug", "ProductPagerAdapter.destroyItem " + position);

		container.removeView((View)object);
	}

	@Override
	public int getCount()
	{
		return(legs.size());
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return(view == object);
	}

	@Override
	public int getItemPosition(Object object)
	{
		// POSITION_NONE makes the ViewPager destroy and recreate every page after
		// notifyDataSetChanged.
		return(POSITION_NONE);
	}

	/**
	 * add and clear change legs without notifying, so callers must call notifyDataSetChanged
	 * themselves.
	 */
	public void add(RouteDetailAdapter.RouteDetail currentdetail)
	{
		legs.add(currentdetail);
	}

	public RouteDetailAdapter.RouteDetail get(int position)
	{
		return(legs.get(position));
	}

	public void clear()
	{
		legs.clear();
	}

	/**
	 * Replaces all legs, putting details at index 0 and current_details after it in order, before
	 * notifying.
	 */
	public void invalidate(RoutesAdapter.Route route, RouteDetailAdapter.RouteDetail details, ArrayList<RouteDetailAdapter.RouteDetail> current_details)
	{
		this.route = route;

		legs.clear();
		legs.add(details);

		for(int i = 0; i < current_details.size(); i++)
			legs.add(current_details.get(i));

		notifyDataSetChanged();
	}
}
