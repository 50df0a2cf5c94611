/*
 * Loads the ticket list from the tickets URL and caches it in the activity's private preferences,
 * keyed by the server's Date header. On resume, reloadTickets shows the loading indicator and asks
 * DataReader for that header, which returns as HANDLE_HEADER. handleHeader downloads the JSON when
 * the header is missing, changed, or no text is cached, and otherwise lists the cached text.
 * Downloaded text returns as HANDLE_TICKETS to listTickets, which parses it, stores it, updates
 * the view and dismisses the loading indicator.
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
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.views.TicketsListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketListFragment extends Fragment implements Handler.Callback {
	private static String TAG = "ch.t_l.tlLive.fragments.TicketListFragment";

	private static final String HEADER_DATE = "Date";

	/**
	 * Preference key for the last ticket JSON text that parsed.
	 */
	public static final String LAST_DATA = "ticket_last_data";
	/**
	 * Preference key for the last Date header value seen.
	 */
	private static final String LAST_DATE = "ticket_last_date_full";

	/**
	 * Codes the reader's replies carry, matched in handleMessage.
	 */
	private static final int HANDLE_TICKETS = 0;
	private static final int HANDLE_HEADER = 1;

	protected DataReader data_reader = null;

	private TicketsListView view = null;

	private TLBaseTTActivity getTLActivity() {
		return (TLBaseTTActivity) getActivity();
	}

	// //////////////////////////////////////////////// onCreateOptionsMenu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	// //////////////////////////////////////////////// handleMessage
	@Override
	public boolean handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case HANDLE_TICKETS:
				// msg.obj carries the header value or the response body as a String.
				listTickets((String) msg.obj);
				break;
			case HANDLE_HEADER:
				handleHeader((String) msg.obj);
				break;
			case TLBaseActivity.MSG_ERROR: {
				Toast.makeText(getContext(), getString(msg.arg1),
						Toast.LENGTH_SHORT).show();
				this.getTLActivity().loadingDismiss();
				break;
			}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		return true;
	}

	// //////////////////////////////////////////////////////// onCreateView
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		// The view is created here, so loadTickets in onStart finds it set and returns at once.
		data_reader = new DataReader(getContext(), new Handler(this));
		view = new TicketsListView(getContext());
		return view.getView();
	}

	// //////////////////////////////////////////////////////// onStart
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");
		loadTickets();
	}

	// //////////////////////////////////////////////////////// onResume
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		reloadTickets();
	}

	// //////////////////////////////////////////////////////// reloadTickets
	private void loadTickets() {
		if (view != null)
			return;
		view = new TicketsListView(getContext());
	}

	private void reloadTickets() {
		try {
			this.getTLActivity().loadingShow();
			this.getTLActivity().trackGA(view);
			// Only the header is fetched first; the body is fetched only if handleHeader decides
			// the cache cannot be used.
			this.data_reader.readHEAD(TLLiveActivity.get_URL_TICKETS(),
					HEADER_DATE, HANDLE_HEADER);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	// ///////////////////////////////////////////////////////// handleHeader
	private void handleHeader(String date) {
		try {
			SharedPreferences preferences = this.getActivity()
					.getPreferences(Context.MODE_PRIVATE);
			// An empty default means a first run never matches a real header value.
			String last_date_full = preferences.getString(LAST_DATE, "");

			// With no header to compare, the list is always downloaded and the stored date stays
			// as it was.
			if (date == null) {
				data_reader.readJSON(TLLiveActivity.get_URL_TICKETS(),
						HANDLE_TICKETS);
			} else if (!date.equals(last_date_full)) {
				// The new date is stored before the download finishes. For example, stored "A" and
				// header "B" store "B", then fetch the JSON.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(LAST_DATE, date);
				editor.commit();
				data_reader.readJSON(TLLiveActivity.get_URL_TICKETS(),
						HANDLE_TICKETS);
			} else {
				// Same date as before: the cached text is reused unless it is empty, in which case
				// it is downloaded again.
				String last_data = preferences.getString(LAST_DATA, "");
				if (last_data.equals(""))
					data_reader.readJSON(TLLiveActivity.get_URL_TICKETS(),
							HANDLE_TICKETS);
				else
					listTickets(last_data);
			}
		} catch (Exception e) {
			// Any other failure, including a detached activity, shows the no-tickets alert.
			try {
				Log.e(TAG, "listTickets()", e);
				this.getTLActivity().alert(R.string.alert_no_tickets);
			} catch (Exception ex) {
				Log.w(TAG, ex);
			}
		}
	}

	// ///////////////////////////////////////////////////////// listTickets
	private void listTickets(String result) {
		// The inner catch handles malformed JSON with an alert; the outer catch covers the rest.
		// Loading is dismissed after a successful parse and after a JSON error.
		try {
			try {
				SharedPreferences.Editor editor = this.getActivity()
						.getPreferences(Context.MODE_PRIVATE).edit();
				// The text is stored once it parses. Expected shape:
				// {"command":{"product":[...]}}.
				JSONObject jo = new JSONObject(result);
				jo = jo.getJSONObject("command");
				JSONArray ja_products = jo.getJSONArray("product");
				editor.putString(LAST_DATA, result);
				editor.commit();

				// Only the product array reaches the view.
				view.invalidate(ja_products);
			} catch (JSONException e) {
				Log.e(TAG, "listTickets()", e);
				this.getTLActivity().alert(R.string.alert_no_tickets);
			}
			this.getTLActivity().loadingDismiss();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}
}
