/*
 * Loads the list of transport lines as JSON and shows it in a LinesView, which also serves as the
 * planner view of AbstractPlannerFragment. On each resume, reloadLines shows the loading indicator
 * and requests the LinesList resource. The reply comes back through the Handler made in
 * onCreateView to handleMessage and on to listLines. listLines parses the lines, fills the view or
 * raises an alert, and then dismisses loading. Any other message code is handed to the superclass.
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
import ch.t_l.tlLive.views.LinesView;
import ch.t_l.tlLive.views.PlannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinesFragment extends AbstractPlannerFragment implements Handler.Callback {
    private static String TAG = LinesFragment.class.getName();
    protected DataReader data_reader = null;

    private static final int HANDLE_MESSAGE_ID = 0;

    private LinesView view = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu stuff
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean handleMessage(Message message) {
        try {
            switch (message.what) {
                case HANDLE_MESSAGE_ID:
                    listLines((String) message.obj);
                    break;
                default:
                    // Codes other than the lines reply, such as errors, are left to the planner
                    // superclass.
                    super.handleMessage(message);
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
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        data_reader = new DataReader(getContext(), new Handler(this));
        view = new LinesView(getContext());
        return view.getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        loadLines();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        reloadLines();
    }

    private void loadLines() {
        // onCreateView has already set the view, so this normally returns at once.
        if (view != null) {
            return;
        }
        // Instanciate List for the first time
        this.view = new LinesView(getContext());
    }

    private void reloadLines() {
        try {
            getTLActivity().loadingShow();
            getTLActivity().trackGA(view);
            String url = TLLiveActivity.get_URL_BASE_RCS() + "LinesList";
            this.data_reader.readJSON(url, HANDLE_MESSAGE_ID);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Expects text shaped as {"lines":{"line":[...]}}. Malformed text or a missing key throws
     * JSONException, which raises alert_no_lines and leaves the view as it was. Loading is
     * dismissed after both outcomes.
     */
    private void listLines(String json_text) {
        try {
            JSONArray json_lines = null;
            try {
                JSONObject json = new JSONObject(json_text);
                json_lines = json.getJSONObject("lines").getJSONArray("line");
                // Fill planner
                this.view.invalidate(json_lines);
            } catch (JSONException e) {
                Log.e(TAG, "listLines()", e);
                getTLActivity().alert(R.string.alert_no_lines);
            }
            getTLActivity().loadingDismiss();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public PlannerView getPlannerView() {
        return this.view;
    }

}
