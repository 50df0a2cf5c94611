/*
 * Shows the departures at one stop, requested by stop id and the current time with no line filter.
 * The options menu hides its four known items, so this screen has no favorite action. onCreateView
 * reads the stop id and name and builds a DataReader whose Handler sends replies to handleMessage,
 * plus the view. Each onResume shows the loading indicator and requests StopDeparturesList. The
 * reply returns as HANDLE_TIMETABLE to listStopsTimetable, which passes the journeys to the view.
 * Reader errors show a toast and dismiss the loading indicator.
 */
package ch.t_l.tlLive.fragments;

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
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.TLBaseTTActivity;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.views.TimeTableNetworkView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTableNetworkFragment extends Fragment implements
		Handler.Callback {
	private static String TAG = "ch.t_l.tlLive.fragments.TimeTableNetworkFragment";

	private static final int HANDLE_TIMETABLE = 3;

	protected DataReader data_reader = null;
	private TimeTableNetworkView view = null;
	private Menu menu = null;
	private String stop_id = null;
	private String stop_name = null;

	private TLBaseTTActivity getTLActivity() {
		return (TLBaseTTActivity) getActivity();
	}

	// //////////////////////////////////////////////// onCreateOptionsMenu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Items are hidden on every call, but only the first menu is stored and passed to super.
		setupMenu(menu);
		if (this.menu == null) {
			this.menu = menu;
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	private void setupMenu(Menu menu) {
		if (menu != null) {
			try {
				// Menu.findItem returns null for an absent item, so a missing item ends in the
				// catch and leaves the remaining items visible.
				menu.findItem(R.id.action_favorites_add).setVisible(false);
				menu.findItem(R.id.action_calendar_add).setVisible(false);
				menu.findItem(R.id.action_settings).setVisible(false);
				menu.findItem(R.id.action_favorites_manage).setVisible(false);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
	}

	// //////////////////////////////////////////////// handleMessage
	@Override
	public boolean handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case HANDLE_TIMETABLE:
				listStopsTimetable((String) msg.obj);
				break;
			// The last case, so no other case runs after it; arg1 holds a string resource id.
			case TLBaseActivity.MSG_ERROR:
				Toast.makeText(getContext(), getString(msg.arg1),
						Toast.LENGTH_SHORT).show();
				this.getTLActivity().loadingDismiss();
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
		setHasOptionsMenu(true);
		stop_id = getArguments().getString("stop_id");
		stop_name = getArguments().getString("stop_name");

		data_reader = new DataReader(getContext(), new Handler(this));
		view = new TimeTableNetworkView(this, stop_name);
		return view.getView();
	}

	// //////////////////////////////////////////////////// onOptionsItemSelected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item goes to the superclass.
		switch (item.getItemId()) {
		}
		return super.onOptionsItemSelected(item);
	}

	// //////////////////////////////////////////////////////// onStart
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");
		loadTimeTable();
	}

	// //////////////////////////////////////////////////////// onResume
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// The menu is null until the options menu has been created; setupMenu then does nothing.
		setupMenu(menu);
		reloadStopsTimeTable();
	}

	// //////////////////////////////////////////////////////// loadTimeTable
	public void loadTimeTable() {
		if (view != null)
			return;
		// onCreateView has already built the view, so this returns unless view was cleared.
		view = new TimeTableNetworkView(this, this.stop_name);
	}

	// //////////////////////////////////////////////////////// reloadTimeTable
	public void reloadStopsTimeTable() {
		try {
			this.getTLActivity().loadingShow();
			this.getTLActivity().trackGA(view);

			Date now = new Date();
			// Uses a real space; URLEncoder.encode turns it into "+" and the colon into "%3A".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String date = sdf.format(now);

			String url = TLLiveActivity.get_URL_BASE_RCS()
					+ "StopDeparturesList?roid=" + stop_id + "&date="
					+ URLEncoder.encode(date);
			data_reader.readJSON(url, HANDLE_TIMETABLE);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	// ///////////////////////////////////////////////////////// listStopsTimetable
	private void listStopsTimetable(String result) {
		try {
			try {
				// Expected shape is {"journeys":{"journey":[...]}}; anything else raises
				// JSONException and shows the no-timetable alert.
				JSONObject jo = new JSONObject(result);
				jo = jo.getJSONObject("journeys");

				JSONArray ja_journey = jo.getJSONArray("journey");
				view.invalidate(ja_journey);

			} catch (JSONException e) {
				Log.e(TAG, "listTimetable()", e);
				this.getTLActivity().alert(R.string.alert_no_timetable);
			}
			// Dismissed after a successful parse and after a JSON error alike.
			this.getTLActivity().loadingDismiss();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}
}
