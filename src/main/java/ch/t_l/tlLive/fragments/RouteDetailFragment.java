/*
 * Shows the detail tab for one route passed in the "route" argument, and from the options menu
 * copies that route into a calendar app. onCreateView reads the route and builds the DataReader,
 * Favorites and RouteDetailView. onCreateOptionsMenu keeps the menu so onResume can reapply which
 * items are visible. addEventToCalendar is static, so the map tab reuses the same calendar export.
 */
package ch.t_l.tlLive.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.t_l.tlLive.DataReader;
import ch.t_l.tlLive.Favorites;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.TLBaseTTActivity;
import ch.t_l.tlLive.adapters.RouteDetailAdapter;
import ch.t_l.tlLive.adapters.RoutesAdapter;
import ch.t_l.tlLive.views.RouteDetailView;

/**
 * Generates the route detail tab in the gui.
 */
public class RouteDetailFragment extends Fragment implements Handler.Callback {
    private static String TAG = "ch.t_l.tlLive.fragments.RouteDetailFragment";
    private static final int HANDLE_MESSAGE_ID = 0;
    private static final int HANDLE_TRAFFIC_ALERTS = 99;
    protected Favorites favorites = null;
    protected DataReader data_reader = null;
    private RouteDetailView view = null;
    private RoutesAdapter.Route route = null;
    /**
     * Saved in onCreateOptionsMenu; it stays null until the menu is first created, which setupMenu
     * allows for.
     */
    private Menu menu = null;

    private TLBaseTTActivity getTLActivity() {
        return (TLBaseTTActivity)getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        setupMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Shows only the calendar action for this tab; findItem returns null for an id absent from the
     * menu, and the exception that follows is caught and logged.
     */
    private void setupMenu(Menu menu) {
        try {
            if (menu != null) {
                menu.findItem(R.id.action_favorites_add).setVisible(false);
                menu.findItem(R.id.action_calendar_add).setVisible(true);
                menu.findItem(R.id.action_settings).setVisible(false);
                menu.findItem(R.id.action_favorites_manage).setVisible(false);
            }
        } catch(Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // arg1 holds a string resource id; getString throws when the fragment is not attached,
            // so the block runs inside try.
            if (msg.what == TLBaseActivity.MSG_ERROR) {
                Toast.makeText(getContext(), getString(msg.arg1), Toast.LENGTH_SHORT).show();
                getTLActivity().loadingDismiss();
            }
        } catch(Exception e) {
            Log.w(TAG, e);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);

        // The caller must supply a Parcelable under "route"; without arguments getArguments()
        // returns null and this line throws.
        route = getArguments().getParcelable("route");
        data_reader = new DataReader(getContext(), new Handler(RouteDetailFragment.this));
        favorites = new Favorites(getContext(), data_reader);
        view = new RouteDetailView(getContext(), route);

        return view.getView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_calendar_add:
                addEventToCalendar(getContext(), route);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fills an edit intent for a calendar event with the extras the calendar provider reads
     * (title, description, beginTime, endTime); ctx must be a TLBaseTTActivity because of the
     * casts below.
     */
    public static void addEventToCalendar(Context ctx, RoutesAdapter.Route route) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");

        String title = ctx.getString(R.string.label_journey) + ": " + route.from_stop_name + " > " + route.to_stop_name;
        intent.putExtra("title", title);

        String description_line = ") "+ ctx.getString(R.string.label_line) + " ";
        String description_departure = ctx.getString(R.string.label_departure) + " ";
        String description_arrival = ctx.getString(R.string.label_arrival) + " ";
        String description_from = " " + ctx.getString(R.string.label_from) + " ";
        String description_to = " " + ctx.getString(R.string.label_to) + " ";
        String description_walk = ctx.getString(R.string.label_walk);

        String line_break = "\n";
        int i = 1;
        // The text opens with the title and a "-" line, then adds one numbered line per leg, e.g.
        // "1) <walk label>, <stop>" and "2) <line label> <line_no>, <departure label> <time> <from
        // label> <stop>, <arrival label> <time> <to label> <stop>".
        String description = title + "\n-" + line_break;

        for (RouteDetailAdapter.RouteDetail leg : route.legs) {
            // Legs of type 3 are written as walking, naming only their destination stop.
            if (leg.type == 3) {
                description = description + i + ") " + description_walk + ", " + leg.to_stop_name + line_break;
            } else {
                description = description + i + description_line + leg.line_no + ", " + description_departure + leg.departure + description_from + leg.from_stop_name + ", " + description_arrival + leg.arrival + description_to + leg.to_stop_name + line_break;
            }
            i++;
        }
        intent.putExtra("description", description);
        intent.putExtra("beginTime", route.departure_time);
        intent.putExtra("endTime", route.arrival_time);

        // logging
        ((TLBaseTTActivity)ctx).trackGA(
                ctx.getString(R.string.gai_route),
                ctx.getString(R.string.gai_route_details_calendar),
                title
        );

        try {
            // Throws ActivityNotFoundException when no installed app handles the event type; the
            // catch turns that into a long toast.
            ctx.startActivity(intent);
            // logging
            ((TLBaseTTActivity)ctx).trackGA(
                    ctx.getString(R.string.gai_route),
                    ctx.getString(R.string.gai_route_details_calendar),
                    title
            );
        } catch(ActivityNotFoundException e) {
            Toast.makeText(ctx, "Cannot add an event to the calendar, no calendar found", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Reapplies the item visibility on each resume, using the menu saved in
        // onCreateOptionsMenu.
        setupMenu(menu);
    }
}
