/*
 * Base for line planner screens that share a DataReader and show traffic alerts for one line.
 * Subclasses set line_id, line_name and data_reader, the reader built with a Handler on this
 * fragment, before calling loadTrafficAlerts. The reply is handled here as HANDLE_TRAFFIC_ALERTS
 * and parsed into the view returned by getPlannerView, while MSG_ERROR shows a toast and dismisses
 * the loading indicator.
 */
package ch.t_l.tlLive.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import ch.t_l.tlLive.DataReader;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.TLBaseTTActivity;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.views.AlertEnabledView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractPlannerFragment extends Fragment
        implements Handler.Callback
{
    private static String TAG = AbstractPlannerFragment.class.getCanonicalName();
    
    public TLBaseTTActivity getTLActivity() {
        return (TLBaseTTActivity) getActivity();
    }
    
    public DataReader data_reader = null;
    
    public abstract AlertEnabledView getPlannerView();

    public String line_id = null;
    public String line_name = null;

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case TLBaseActivity.MSG_ERROR:
                {
                    Toast.makeText(getContext(), getString(msg.arg1) + " - " + msg.obj, Toast.LENGTH_SHORT).show();
                    getTLActivity().loadingDismiss();
                } break;
    
                case HANDLE_TRAFFIC_ALERTS: {
                    listTrafficAlerts((String) msg.obj);
                } break;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return true;
    }

    /**
     * Kept apart from the subclasses' own codes, such as 1 in DirectionsFragment, which forward
     * codes they do not know to this class.
     */
    public static final int HANDLE_TRAFFIC_ALERTS = 99;

    /**
     * The line id becomes the r parameter; for example, line_id 12 gives a URL ending in
     * Messages?r=12.
     */
    public void loadTrafficAlerts() {
        String url = TLLiveActivity.get_URL_BASE_RCS() + "Messages?r=" + line_id;
        data_reader.readJSON(url, HANDLE_TRAFFIC_ALERTS);
    }
    
    /**
     * Expects a messages object holding a message array. Malformed JSON clears the alerts by
     * passing null. A null or empty reply leaves the view untouched but still dismisses the
     * loading indicator.
     */
    private void listTrafficAlerts(String results) {
        try {
            if (results != null && results.length() != 0) {
                JSONObject result;
                try {
                    result = new JSONObject(results);
                    JSONArray messages = result.getJSONObject("messages").getJSONArray("message");
    
                    getPlannerView().invalidateAlerts(line_name, messages);
                    
                } catch (JSONException e) {
                    Log.d(TAG, "listTrafficAlerts()", e);
    
                    getPlannerView().invalidateAlerts(line_name, null);
                }
            }
    
            getTLActivity().loadingDismiss();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

}
