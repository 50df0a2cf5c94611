/*
 * Shows a ticket creation screen built from ticket data stored earlier in the activity's private
 * preferences under "ticket_last_data". The stored JSON's command.product array fills a
 * TicketsAdapter, which backs the view. No network read is started here. The Handler callback only
 * reacts to MSG_ERROR, by showing a toast and dismissing the loading indicator.
 */
package ch.t_l.tlLive.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.t_l.tlLive.DataReader;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.TLBaseTTActivity;
import ch.t_l.tlLive.adapters.TicketsAdapter;
import ch.t_l.tlLive.views.TicketsCreateView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketCreateFragment extends Fragment implements Handler.Callback {
    private static String TAG = TicketCreateFragment.class.getName();

    private static final int HANDLE_TICKETS = 0;

    private TicketsCreateView view = null;
    protected DataReader data_reader = null;

    /**
     * The cast assumes the host activity is a TLBaseTTActivity; when the fragment is detached,
     * getActivity() returns null and so does this.
     */
    private TLBaseTTActivity getTLActivity() {
        return (TLBaseTTActivity)getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case TLBaseActivity.MSG_ERROR:
                    // Show error
                    Toast.makeText(getContext(), getString(msg.arg1), Toast.LENGTH_SHORT).show();
                    // Hide loading
                    getTLActivity().loadingDismiss();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            Log.d(TAG, "onCreateView()");

            // Init data reader
            data_reader = new DataReader(getContext(), new Handler(this));

            // Create tickets create view
            try {
                // Get previous stored data
                SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

                // Get the last tickets
                String last_json = preferences.getString("ticket_last_data", "");

                // Get the result
                JSONObject json_js = new JSONObject(last_json);
                // Expected shape is {"command": {"product": [...]}}.
                json_js = json_js.getJSONObject("command");

                // Get the products
                JSONArray products_list = json_js.getJSONArray("product");

                // Instanciate tickets adapter
                TicketsAdapter ticket_adapter = new TicketsAdapter(getContext());

                // Invalidate tickets adapter
                ticket_adapter.invalidate( products_list);

                // Create view
                view = new TicketsCreateView(getContext(), ticket_adapter);

                // Return the view
                return view.getView();
            } catch (Exception e) {
                Log.e(TAG, "onCreateView()", e);
                getTLActivity().alert(R.string.alert_no_tickets);
            }

            // After the alert, no view is returned, so the fragment shows no content.
            return null;
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return null;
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
    }
}
