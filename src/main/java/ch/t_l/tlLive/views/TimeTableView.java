/*
 * Shows the departures of one line at one stop and lets the user pick another date and time.
 * invalidate receives the JSON departures and chooses a layout. When every row has the same
 * destination it draws a three-column grid of times; otherwise it fills a list from a
 * TimeTableByTimeAdapter. Either way a time-selector row goes on top, the names come from the
 * first row, the refresh spinner stops and the selector label is set. The pull gesture and the
 * picker both call the fragment's reloadLineStopTimetable with the ids given to setLineDirStopIds,
 * using the current time and the chosen time respectively.
 */
package ch.t_l.tlLive.views;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.t_l.tlLive.Favorites;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.adapters.TimeTableByTimeAdapter;
import ch.t_l.tlLive.fragments.StopsFragment;
import ch.t_l.tlLive.fragments.TimeTableFragment;

import eu.alnerio.android.app.DateTimePickerDialog;
import eu.alnerio.android.widget.DateTimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTableView extends PlannerView implements View.OnClickListener,
    DateTimePickerDialog.OnDateTimeSetListener, SwipeRefreshLayout.OnRefreshListener {
	private View view_timetable = null;
	private TimeTableByTimeAdapter adapter_timetable;
    private View view_line_info = null;
    private TimeTableSwipeRefreshLayout view_refresh = null;
    private ScrollView scroll_view = null;
	private String line_id = null;
	private String direction_id = null;
	private String stop_id = null;
    private String line_name = null;
    private String stop_name = null;
    private String last_stop_name = null;
	/**
	 * Holds the last date and time picked in the dialog, starting at construction time; it seeds
	 * the picker the next time it opens.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private TimeTableFragment fragment = null;
    private Favorites favorites;
    /**
     * Set only once a timetable has been drawn; setTime does nothing while it is null.
     */
    private View button_time;
    protected TextView button_time_text;
    protected ImageView button_favorite;

    public TimeTableView(TimeTableFragment fragment, Favorites favorites, String line_name,
                         String last_stop_name, String stop_name)
    {
    	super(fragment.getContext());
		this.fragment = fragment;
        this.favorites = favorites;
        this.line_name = line_name;
        this.last_stop_name = last_stop_name;
        this.stop_name = stop_name;
    }

    @Override
    public View getView()
	{
		// Only the frame is built here; the grid or list is filled later by invalidate, which
		// relies on the fields found here.
		view = LayoutInflater.from(context).inflate(R.layout.view_tt_line_stop, null);
        view.setTag(this);

        view_line_info = view.findViewById(R.id.view_line_info);

        view_refresh = (TimeTableSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        view_refresh.setOnRefreshListener(this);
        view_refresh.setColorSchemeResources(R.color.blue_tllive_medium,
                R.color.blue_tllive_medium,
                R.color.blue_tllive_medium,
                R.color.blue_tllive_medium);

        // Both the grid and the list live inside this scroll view, so the refresh gesture stays
        // tied to it for the life of the view.
        scroll_view = (ScrollView) view_refresh.findViewById(R.id.swipe_scrolling);
        view_refresh.setScrollView(scroll_view);

        return view;
	}

    public void invalidate(JSONArray array, Date date)
    {
        view_refresh.setRefreshing(false);

        // A single destination gets the grid with the line header visible; mixed destinations get
        // the list with that header hidden.
        if(isSingleDest(array)) {
            invalidateTable(array, date);
        } else {
            invalidateList(array, date);
        }
    }

    /**
     * Compares the id of the first entry in each row's destination array with the first row's id
     * and returns false at the first mismatch; a single-row array returns true. A JSONException,
     * which includes an empty array or a row without a destination, is caught and also yields
     * true, so such input goes to the grid.
     */
    public static boolean isSingleDest(JSONArray array)
    { //Checks if the whole array has the same destination

        try {
            String last_dest = array.getJSONObject(0).getJSONArray("destination").getJSONObject(0).getString("id");
            for(int j = 1; j < array.length(); j++) {
                JSONObject row = array.getJSONObject(j);
                JSONArray dest = row.getJSONArray("destination");
                String dest_id = dest.getJSONObject(0).getString("id");
                if(!dest_id.equals(last_dest)) return false;
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

	private void invalidateList(JSONArray array, Date date)
	{
		// The adapter is created once and then reused; from_map is copied from the fragment only
		// at creation.
		if(adapter_timetable == null) {
			adapter_timetable = new TimeTableByTimeAdapter(context, stop_id);
            adapter_timetable.from_map = fragment.from_map;
        }

		adapter_timetable.clear();
		adapter_timetable.invalidate(array);

        try {
            // Names are read from the first row only. If a field is missing, the exception skips
            // the remaining lookups and those fields keep their previous values.
            JSONObject line = array.getJSONObject(0);
            line_name = line.getJSONArray("line").getJSONObject(0).getString("line_short_name");
            stop_name = line.getJSONArray("stop").getJSONObject(0).getString("name");
            last_stop_name = line.getJSONArray("destination").getJSONObject(0).getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        view_line_info.setVisibility(View.GONE);

        // The list and the grid share scroll_view. One is hidden and the other is emptied before
        // refilling, so repeated invalidate calls do not stack rows.
        scroll_view.
                findViewById(R.id.results_grid).setVisibility(View.GONE);
        LinearLayout layout = (LinearLayout) scroll_view.
                findViewById(R.id.results_list);
        layout.setVisibility(View.VISIBLE);
        layout.removeAllViews();

        TextView view_line_name = (TextView) view.findViewById(R.id.label_line_name);
        TextView view_line_first_stop = (TextView) view.findViewById(R.id.label_line_first_stop);
        TextView view_line_last_stop = (TextView) view.findViewById(R.id.label_line_last_stop);

        view_line_name.setText(line_name);
        view_line_first_stop.setText(stop_name);
        view_line_last_stop.setText(last_stop_name);

        LayoutInflater inflater = LayoutInflater.from(context);

        // The selector row is always the first child, above the departures; setTime later wires
        // its click and its label.
        button_time = inflater.inflate(R.layout.view_tt_time_selector_row, layout, false);
        layout.addView(button_time);

		// Each row comes from the adapter's getView with no recycled view and goes into a plain
		// LinearLayout, so the rows scroll together with the rest of scroll_view.
		for (int i = 0; i < adapter_timetable.getCount(); i++) {
            View view = adapter_timetable.getView(i, null, layout);

            layout.addView(view);

            // Copied into finals so each click handler keeps its own direction and terminus. The
            // handler reads line_id, line_name, stop_name and stop_id from the fields when tapped,
            // not when it is built.
            final String route_id = adapter_timetable.getRouteId(i);
            final String last_stop_name = adapter_timetable.getLastStopName(i);

            // Timetables opened from the map, and rows without a route id, get no click handler.
            if(!fragment.from_map) {
                if (route_id != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle args = new Bundle();
                            args.putString("line_id", line_id);
                            args.putString("line_name", line_name);
                            args.putString("direction_id", route_id);
                            args.putString("first_stop_name", stop_name);
                            args.putString("last_stop_name", last_stop_name);
                            args.putString("current_stopid", stop_id);

                            StopsFragment frag = new StopsFragment();
                            frag.setArguments(args);

                            getActivity().launchFragment(frag);

                        }
                    });
                }
            }
		}

        setTime(date);
	}

	private void invalidateTable(JSONArray array, Date date)
	{
		// Dates are parsed as local time in exactly this pattern. A value that does not match
		// throws ParseException, which ends the loop.
		SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		final Date nowDate = new Date();
		final long nowMillis = nowDate.getTime();

        view_line_info.setVisibility(View.VISIBLE);
        scroll_view.
                findViewById(R.id.results_list).setVisibility(View.GONE);
        LinearLayout layout = (LinearLayout) scroll_view.
                findViewById(R.id.results_grid);
        layout.setVisibility(View.VISIBLE);
        layout.removeAllViews();

        TextView view_line_name = (TextView)view.findViewById(R.id.label_line_name);
        TextView view_line_first_stop = (TextView)view.findViewById(R.id.label_line_first_stop);
        TextView view_line_last_stop = (TextView)view.findViewById(R.id.label_line_last_stop);

		RelativeLayout row = null;
		try {
            JSONObject line = array.getJSONObject(0);
            line_name = line.getJSONArray("line").getJSONObject(0).getString("line_short_name");
            stop_name = line.getJSONArray("stop").getJSONObject(0).getString("name");
            last_stop_name = line.getJSONArray("destination").getJSONObject(0).getString("name");

            view_line_name.setText(line_name);
            view_line_first_stop.setText(stop_name);
            view_line_last_stop.setText(last_stop_name);

			LayoutInflater inflater = LayoutInflater.from(context);

            button_time = inflater.inflate(R.layout.view_tt_time_selector_row, layout, false);
            layout.addView(button_time);

			for (int i = 0; i < array.length(); i++) {
				JSONObject row_object = array.getJSONObject(i);
                String route_id;
                String direct = null;
                boolean real_time;

				// Each row holds three times, placed left, centre and right by i % 3. A row is
				// attached only when the next one starts, and the last row after the loop, so
				// seven departures give rows of 3, 3 and 1.
				if (i % 3 == 0) { //Start a new row
					if (row != null) layout.addView(row);
					row = (RelativeLayout) inflater.inflate(R.layout.view_tt_time_row, layout, false);
				}

				Date datetime = full.parse(row_object.getString("date_time"));
				long diff = datetime.getTime() - nowMillis;

				// isNull is true for a missing key as well as for JSON null, so an absent realTime
				// counts as real time. Only a value read as the string "0" marks a scheduled time.
				if(row_object.isNull("realTime")) {
                    real_time = true;
                } else {
                    real_time = "0".equals(row_object.getString("realTime")) ? false : true;
                }

				View time_view;
				// diff is measured from the moment this method runs, not from the requested date.
				// A real-time departure less than one minute away, including one already past,
				// shows an icon; one under 15 minutes shows whole minutes, so 450000 ms gives 7';
				// later ones show HH:mm. Scheduled departures always show HH:mm with a ~ prefix.
				if (real_time && diff < 60*1000) {
					time_view = inflater.inflate(R.layout.view_tt_time_icon, row, false);
				} else if (real_time && diff < 15*60*1000) {
					time_view = inflater.inflate(R.layout.view_tt_time_minutes, row, false);
					TextView view_delta = (TextView)time_view.findViewById(R.id.label_time);
					view_delta.setText( Long.toString(diff / (60*1000)) + "'" );
				} else {
					time_view = inflater.inflate(R.layout.view_tt_time_hhmm, row, false);
					TextView view_time = (TextView)time_view.findViewById(R.id.label_time);
					if (real_time) {
						view_time.setText(hhmm.format(datetime));
					} else {
						view_time.setText("~" + hhmm.format(datetime));
					}
				}

				// route_id stays null when the key is absent, which hides the detail marker and
				// leaves that time unclickable.
				if (row_object.has("route_id")) {
					route_id = row_object.getString("route_id");
				} else {
					route_id = null;
				}

				if (row_object.has("direct")) {
					direct = row_object.getString("direct");
				}

				View info_detail_view = time_view.findViewById(R.id.info_detail);
                if (!fragment.from_map && route_id != null) {
                    info_detail_view.setVisibility(View.VISIBLE);
                    final String final_route_id = route_id;
                    time_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle args = new Bundle();
                            args.putString("line_id", line_id);
                            args.putString("line_name", line_name);
                            args.putString("direction_id", final_route_id);
                            args.putString("first_stop_name", stop_name);
                            args.putString("last_stop_name", last_stop_name);
                            args.putString("current_stopid", stop_id);

                            StopsFragment frag = new StopsFragment();
                            frag.setArguments(args);

                            getActivity().launchFragment(frag);

                        }
                    });
                } else {
                    info_detail_view.setVisibility(View.GONE);
                }

				View direct_view = time_view.findViewById(R.id.direct);
				// The direct marker shows only for the exact string "1"; otherwise INVISIBLE,
				// unlike GONE, keeps its space in the cell.
				if (direct != null && direct.equals("1")) {
					direct_view.setVisibility(View.VISIBLE);
				} else {
					direct_view.setVisibility(View.INVISIBLE);
				}

				RelativeLayout.LayoutParams params;
				if (i % 3 == 0) {
					params =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				} else if (i % 3 == 1) {
					params =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				} else {
					params =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				}
				time_view.setLayoutParams(params);

				row.addView(time_view);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// This also runs after a JSON or parse error, so rows built before the failure are still
		// shown. row is null only when no element was reached.
		if (row != null) layout.addView(row);

        setTime(date);
	}

    @Override
    public LinearLayout lookupAlertsView() {
        return (LinearLayout) view.findViewById(R.id.list_alerts);
    }

    public void setTime(Date date)
    {
        // button_time exists only after invalidate has drawn a layout, so before that no date is
        // shown. Each call registers this object again as the click listener on the rebuilt
        // selector row.
        if(button_time != null) {
            button_time.setOnClickListener(this);
            button_time_text = (TextView) button_time
                    .findViewById(R.id.button_actual_time_text);
            // Day and month names come from the default locale, and hours use the 24-hour clock.
            SimpleDateFormat fmt = new SimpleDateFormat("EEEE dd MMMM HH:mm");
            button_time_text.setText(fmt.format(date));
        }
    }

    @Override
    public void onClick(View v) {
        // Only the selector's id opens the picker; every other click goes to PlannerView. The
        // dialog opens at the last picked time, and once it is shown, times before now are
        // blocked.
        if(v.getId() == R.id.button_actual_time) {
            DateTimePickerDialog dialog = new DateTimePickerDialog(context
                    , this
                    , calendar.get(Calendar.YEAR)
                    , calendar.get(Calendar.MONTH)
                    , calendar.get(Calendar.DAY_OF_MONTH)
                    , calendar.get(Calendar.HOUR_OF_DAY)
                    , calendar.get(Calendar.MINUTE));

            dialog.show();
            dialog.getDateTimePicker().setMinDateTime(DateTimePicker.CURRENT_DATETIME);
        } else {
            super.onClick(v);
        }
    }

    public void onRefresh()
    {
        // A pull always reloads for the present moment, so a time chosen in the picker is not used
        // for this request; calendar itself is not reset.
        Date date = new Date();
        this.fragment.reloadLineStopTimetable(line_id, stop_id, date);
    }

    @Override
	public String getGATrackerURI() {
		// The names are the ones last read in invalidate, so once data has loaded they reflect the
		// latest JSON rather than the constructor arguments.
		return "/" + context.getString(R.string.gai_stop)
                + "/" + line_name
                + "/" + last_stop_name
                + "/" + stop_name;
	}

    public void onDateTimeSet(DateTimePicker dateTimePicker, int year, int month, int day, int hours, int minutes)
    {
        // calendar.set leaves seconds and milliseconds as they were when the calendar was created.
        // button_time_text must already exist, so this relies on setTime having run after an
        // invalidate.
        calendar.set(year, month, day, hours, minutes);
        Date date = calendar.getTime();

        SimpleDateFormat fmt = new SimpleDateFormat("EEEE dd MMMM HH:mm");
        button_time_text.setText(fmt.format(date));
        this.fragment.reloadLineStopTimetable(line_id, stop_id, date);
    }

    /**
     * Must be called before a refresh or a picked time, because both pass line_id and stop_id to
     * the fragment; the click handlers built in invalidate also read line_id and stop_id.
     */
    public void setLineDirStopIds(String line_id, String direction_id, String stop_id) {
        this.line_id = line_id;
        this.direction_id = direction_id;
        this.stop_id = stop_id;
    }

    public String getLineName() { return line_name; }

}
