/*
 * Lists the stops of one route direction, optionally starting at a given stop so that earlier
 * stops are dropped. onCreateView reads the line, direction and stop names from the arguments and
 * builds the view. Every onResume shows the loading indicator, tracks the view, requests the route
 * detail as JSON and loads traffic alerts. The reply reaches handleMessage as HANDLE_STOPS, and
 * listStops filters the stop array and passes it to the view.
 */
package ch.t_l.tlLive.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.t_l.tlLive.DataReader;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.views.PlannerView;
import ch.t_l.tlLive.views.StopsView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopsFragment extends AbstractPlannerFragment implements Handler.Callback {
    private static String TAG = StopsFragment.class.getName();

    /**
     * Codes other than this one go to the superclass handleMessage, which presumably serves the
     * traffic alert reads.
     */
    private static final int HANDLE_STOPS = 2;

    private StopsView view = null;

    private String direction_id = null;
    private String direction_name = null;
    private String first_stop_name = null;
    private String last_stop_name = null;
    /**
     * When null, every stop of the route is listed; when set, the list starts at the stop with
     * this id.
     */
    private String current_stopid = null;
    /**
     * Only overwritten when a reply has a "wayback" key, so an earlier value survives a reply
     * without it.
     */
    private String wayback = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the shared menu before the superclass adds its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case HANDLE_STOPS:
                    listStops((String) msg.obj);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        setHasOptionsMenu(true);

        // Retrieve args & members
        Bundle args = getArguments();
        // line_id and line_name are inherited fields, filled here from the arguments.
        line_id = args.getString("line_id");
        line_name = args.getString("line_name");
        direction_id = args.getString("direction_id");
        direction_name = args.getString("direction_name");
        first_stop_name = args.getString("first_stop_name");
        last_stop_name = args.getString("last_stop_name");
        current_stopid = args.getString("current_stopid");

        data_reader = new DataReader(getContext(), new Handler(this));
        view = new StopsView(getContext(),
                line_name,
                first_stop_name,
                last_stop_name);

        return view.getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        // Builds the view only when it is null, which after onCreateView it is not.
        loadStops();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // The download runs on every resume, so returning to this screen fetches the route again.
        reloadStops();
    }

    public void loadStops() {
        if (view == null) {
            view = new StopsView(getContext(),
                                 line_name,
                                 first_stop_name,
                                 last_stop_name);
        }
    }

    private void reloadStops() {
        try {
            getTLActivity().loadingShow();

            getTLActivity().trackGA(view);

            // Load stops
            String url = TLLiveActivity.get_URL_BASE_RCS() + "RouteDetail?roid="  + direction_id;
            data_reader.readJSON(url, HANDLE_STOPS);

            // Load global traffic messages
            loadTrafficAlerts();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void listStops(String json) {
        try {
            try {
                // Get the route
                JSONObject json_js = new JSONObject(json);
                json_js = json_js.getJSONObject("route");

                if (json_js.has("wayback")) {
                    wayback = json_js.getString("wayback");
                }

                // Get the stops list
                JSONArray stops_list = json_js.getJSONArray("stop");

                // Remove all passed stops if current stop id is defined
                JSONArray new_stop_list = new JSONArray();
                boolean current_stop_found = false;
                for (int i = 0; i < stops_list.length(); ++i) {
                    JSONObject stop_js = stops_list.getJSONObject(i);

                    // Once the current stop is seen, the flag keeps every later stop. For ids A,
                    // B, C, D with current B, the list becomes B, C, D; if the id is never found,
                    // the list is empty.
                    if (current_stopid == null || current_stop_found || stop_js.getString("id").equals(current_stopid)) {
                        new_stop_list.put(stop_js);
                        current_stop_found = true;
                    }
                }
                stops_list = new_stop_list;

                view.invalidate(line_id, line_name, direction_id, last_stop_name, wayback, current_stopid, stops_list);
            } catch (JSONException e) {
                Log.e(TAG, "listStops()", e);
                getTLActivity().alert(R.string.alert_no_stops);
            }

            // The loading indicator is dismissed even after the JSON error alert.
            getTLActivity().loadingDismiss();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public PlannerView getPlannerView() {
        return view;
    }
}
