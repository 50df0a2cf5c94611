/*
 * Shows the routes of one line, taken from the line_id and line_name arguments. onCreateView
 * builds the DataReader, with a Handler on this fragment, and the DirectionsView. Each onResume
 * shows the loading indicator and requests both the RoutesList JSON and the line's traffic alerts.
 * The RoutesList reply arrives as HANDLE_DIRECTIONS and fills the view; every other code goes to
 * the base class, which handles errors and alerts.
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
import ch.t_l.tlLive.views.DirectionsView;
import ch.t_l.tlLive.views.PlannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsFragment extends AbstractPlannerFragment
implements Handler.Callback
{
    private static String TAG = DirectionsFragment.class.getCanonicalName();
    
    private DirectionsView view = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	// Clears the menu so that this screen shows no option items.
    	menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private static final int HANDLE_DIRECTIONS = 1;
    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case HANDLE_DIRECTIONS: {
                    listDirections((String) msg.obj);
                } break;
                default: {
                    // Returns the base class result directly, so the trailing return true is not
                    // reached for these codes.
                    return super.handleMessage(msg);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return true;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        setHasOptionsMenu(true);
        
        // getArguments must hold both keys; line_id builds the request URLs and line_name goes to
        // the view and the alert list.
        line_id = getArguments().getString("line_id");
        line_name = getArguments().getString("line_name");
        data_reader = new DataReader(getContext(), new Handler(this));
        view = new DirectionsView(getContext(), line_name);
        return view.getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");

        loadDirections();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        reloadDirections();
    }

    /**
     * The view is normally built in onCreateView already; this rebuilds it only if it is null.
     */
    public void loadDirections() {
        if (view == null)
            view = new DirectionsView(getContext(), line_name);
    }
    /**
     * Two requests go out together, and each reply calls loadingDismiss, so the indicator closes
     * on whichever reply arrives first.
     */
    private void reloadDirections() {
        try {
            getTLActivity().loadingShow();
            getTLActivity().trackGA(view);
            String url = TLLiveActivity.get_URL_BASE_RCS() + "RoutesList?lineid=" + line_id;
            data_reader.readJSON(url, HANDLE_DIRECTIONS);

            loadTrafficAlerts();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
    
    /**
     * Reads routes.routes from the reply. On a parse error an alert is shown and the view keeps
     * its earlier content; the loading indicator is dismissed either way.
     */
    private void listDirections(String results) {
        try {
            JSONObject result;
            try {
                result = new JSONObject(results);
                JSONArray routes = result.getJSONObject("routes").getJSONArray("routes");
                view.invalidate(line_id, routes);
            } catch (JSONException e) {
                Log.e(TAG, "listLines()", e);
                getTLActivity().alert(R.string.alert_no_routes);
            }
            getTLActivity().loadingDismiss();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

	/**
	 * Hands the base class this same view, so the traffic alerts appear in the routes screen.
	 */
	@Override
	public PlannerView getPlannerView() {
		return view;
	}

}
