/*
 * Shows every departure at one stop as two lists that the user can switch between, one ordered by
 * departure time and one grouped by line, inside a pull-to-refresh layout. getView builds the
 * widgets and registers this object as listener for the toggle group and the refresh gesture. A
 * pull asks the owning fragment to reload, and invalidate then refills both adapters from one JSON
 * array and stops the spinner. Tapping a departure in either list opens a TimeTableFragment for
 * that stop, line and direction, flagged as coming from the map.
 */
package ch.t_l.tlLive.views;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.adapters.TimeTableByLineAdapter;
import ch.t_l.tlLive.adapters.TimeTableByTimeAdapter;
import ch.t_l.tlLive.fragments.TimeTableFragment;
import ch.t_l.tlLive.fragments.TimeTableNetworkFragment;

import org.json.JSONArray;

public class TimeTableNetworkView extends PlannerView implements
		View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener,
		RadioGroup.OnCheckedChangeListener
{
	private static String TAG = TimeTableNetworkView.class.getCanonicalName();

	private ListView view_list_by_line;
    private ListView view_list_by_time;
    private TimeTableByLineAdapter adapter_timetable_by_line;
    private TimeTableByTimeAdapter adapter_timetable_by_time;
    private TimeTableSwipeRefreshLayout refresh_list;
    private RadioGroup tgrp_by_line_by_time;

    private String line_id = null;
	private String direction_id = null;
	private String stop_id = null;
    private String stop_name = null;
	
	private TimeTableNetworkFragment fragment = null;


	/**
	 * Keeps the fragment so onRefresh can ask it for a reload; stop_name is used only in the
	 * analytics sort labels and the tracker URI.
	 */
	public TimeTableNetworkView(TimeTableNetworkFragment fragment, String stop_name) {
		super(fragment.getContext());
		this.fragment = fragment;
        this.stop_name = stop_name;
	}

	@Override
	public View getView()
	{
		// Inflated without a parent, so the caller must attach the returned view; the tag lets
		// code that holds only the View get back to this object.
		view = LayoutInflater.from(context).inflate(R.layout.view_tt_stop_list, null);
        view.setTag(this);

        tgrp_by_line_by_time = (RadioGroup) view.findViewById(R.id.toggle_group_by_line_by_time);
        tgrp_by_line_by_time.setOnCheckedChangeListener(this);

        refresh_list = (TimeTableSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refresh_list.setOnRefreshListener(this);
        // The same colour is passed four times, so the spinner never changes colour while it
        // turns.
        refresh_list.setColorSchemeResources(R.color.blue_tllive_medium,
                R.color.blue_tllive_medium,
                R.color.blue_tllive_medium,
                R.color.blue_tllive_medium);

        this.view_list_by_time = (ListView) view.findViewById(R.id.list_tt_stop_list_by_time);
        this.view_list_by_time.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                // The by-time adapter holds only departure rows, so each item is cast straight to
                // DepartureTime. The bundle keys are what the opened TimeTableFragment receives,
                // and from_map is always true here.
                TimeTableByTimeAdapter.DepartureTime dt = (TimeTableByTimeAdapter.DepartureTime) adapter_timetable_by_time.getItem(position);

                String stop_id = dt.stop_id;
                String stop_name = dt.stop_name;
                String line_id = dt.line_id;
                String line_name = dt.line_name;
                String direction_id = dt.direction_id;
                String last_stop_name = dt.last_stop_name;
                String wayback = dt.wayback;

                Bundle args = new Bundle();
                args.putString("stop_id", stop_id);
                args.putString("stop_name", stop_name);
                args.putString("line_id", line_id);
                args.putString("line_name", line_name);
                args.putString("direction_id", direction_id);
                args.putString("last_stop_name", last_stop_name);
                args.putString("wayback", wayback);
                args.putBoolean("from_map", true);

                TimeTableFragment frag = new TimeTableFragment();
                frag.setArguments(args);

                getActivity().launchFragment(frag);
            }
        });
        // The refresh layout starts out tied to the by-time list, so a pull only starts a refresh
        // once that list is at its top; onCheckedChanged moves this target when the other list is
        // shown.
        refresh_list.setScrollView(this.view_list_by_time);


        this.view_list_by_line = (ListView) view.findViewById(R.id.list_tt_stop_list_by_line);
        this.view_list_by_line.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                TimeTableByLineAdapter.Item item = adapter_timetable_by_line.getItem(position);

                // The by-line list mixes section headers with departures. A tap on a header does
                // nothing; other items are cast and opened with the same arguments as the by-time
                // list.
                if(!item.isSection()) {
                    TimeTableByLineAdapter.DepartureTime dt = (TimeTableByLineAdapter.DepartureTime) item;
                    String stop_id = dt.stop_id;
                    String stop_name = dt.stop_name;
                    String line_id = dt.line_id;
                    String line_name = dt.line_name;
                    String direction_id = dt.direction_id;
                    String last_stop_name = dt.last_stop_name;
                    String wayback = dt.wayback;

                    Bundle args = new Bundle();
                    args.putString("stop_id", stop_id);
                    args.putString("stop_name", stop_name);
                    args.putString("line_id", line_id);
                    args.putString("line_name", line_name);
                    args.putString("direction_id", direction_id);
                    args.putString("last_stop_name", last_stop_name);
                    args.putString("wayback", wayback);
                    args.putBoolean("from_map", true);

                    TimeTableFragment frag = new TimeTableFragment();
                    frag.setArguments(args);

                    getActivity().launchFragment(frag);
                }
            }
        });

        // Adapters are created on the first getView only and cleared on later calls, so a rebuilt
        // view starts empty but keeps the adapter objects that invalidate fills. for_map is set
        // only on the by-time adapter.
        if (adapter_timetable_by_time == null) {
            adapter_timetable_by_time = new TimeTableByTimeAdapter(context, stop_id);
            adapter_timetable_by_time.for_map = true;
        } else {
            adapter_timetable_by_time.clear();
        }

        if(adapter_timetable_by_line == null) {
            adapter_timetable_by_line = new TimeTableByLineAdapter(context, stop_id);
        } else {
            adapter_timetable_by_line.clear();
        }

		view_list_by_time.setAdapter(adapter_timetable_by_time);
        view_list_by_line.setAdapter(adapter_timetable_by_line);

		return view;
	}

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i)
    {
        // Any checked id other than the departure-time button selects the by-line list. Each
        // branch logs a sort event, shows one list, hides the other with GONE and points the
        // refresh layout at the visible list, so the pull gesture follows that list's scroll
        // position.
        if(i == R.id.button_sort_by_departure_time) {
            ((TLBaseActivity) context).trackGA(context.getString(R.string.gai_stop), context.getString(R.string.gai_sort),
                    "Arrêt " + stop_name + " trié par date");

            this.view_list_by_time.setVisibility(View.VISIBLE);
            this.view_list_by_line.setVisibility(View.GONE);
            refresh_list.setScrollView(this.view_list_by_time);

        } else {
            ((TLBaseActivity) context).trackGA(context.getString(R.string.gai_stop), context.getString(R.string.gai_sort),
                    "Arrêt " + stop_name + " trié par ligne");

            this.view_list_by_time.setVisibility(View.GONE);
            this.view_list_by_line.setVisibility(View.VISIBLE);
            refresh_list.setScrollView(this.view_list_by_line);

        }
    }

	/**
	 * Both adapters are cleared and refilled from the same array, so both orderings show the same
	 * departures. Turning the spinner off here ends a refresh started by onRefresh. getView must
	 * have run first, because it creates the adapters and the refresh layout.
	 */
	public void invalidate(JSONArray array)
	{
        adapter_timetable_by_time.clear();
        adapter_timetable_by_time.invalidate(array);

        adapter_timetable_by_line.clear();
        adapter_timetable_by_line.invalidate(array);

        refresh_list.setRefreshing(false);
	}

	@Override
	public void onRefresh()
	{
		// This only asks the fragment to reload; in this class the spinner is turned off only by
		// invalidate.
		fragment.reloadStopsTimeTable();
	}

	@Override
	public String getGATrackerURI() {
		return  "/" + context.getString(R.string.gai_stop) + "/" + stop_name;
	}

	@Override
	public LinearLayout lookupAlertsView() {
		// Looks the container up in the inflated layout, so getView must have run first.
		return (LinearLayout) view.findViewById(R.id.list_alerts);
	}
}
