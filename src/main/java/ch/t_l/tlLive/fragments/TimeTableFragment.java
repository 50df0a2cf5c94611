/*
 * Shows the departures of one line at one stop in one direction, taken from the arguments. It also
 * lets the user save that line, stop and direction as a favorite, with a yes/no choice for push
 * notifications. onCreateView reads the arguments and builds a DataReader whose Handler sends
 * replies to handleMessage, plus Favorites and the TimeTableView. onResume refreshes the menu and
 * requests the departures through reloadLineStopTimetable. The reply returns as HANDLE_TIMETABLE
 * to listTimeTable, which gives the journeys and the time field to the view; other codes go to the
 * superclass. The time field links each request to how its reply is shown.
 */
package ch.t_l.tlLive.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.t_l.tlLive.DataReader;
import ch.t_l.tlLive.Database;
import ch.t_l.tlLive.Favorites;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.views.PlannerView;
import ch.t_l.tlLive.views.TimeTableView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTableFragment extends AbstractPlannerFragment implements
		Handler.Callback {
	private static String TAG = "ch.t_l.tlLive.fragments.TimeTableFragment";

	protected Favorites favorites = null;

	/**
	 * Replies with this code are parsed here; every other code is forwarded to
	 * super.handleMessage.
	 */
	private static final int HANDLE_TIMETABLE = 3;

	private TimeTableView view = null;
	private Menu menu = null;
	private String stop_id = null;
	private String stop_name = null;
	private String direction_id = null;
	private String last_stop_name = null;
	/**
	 * Stays null unless the wayback argument is present; it is then appended to every departures
	 * URL and saved with a favorite.
	 */
	private String wayback = null;
	/**
	 * Set from the optional from_map argument, false otherwise.
	 */
	public boolean from_map = false;
	/**
	 * Time of the latest departures request, given to the view both when requesting and when
	 * listing.
	 */
	private Date time = new Date();

	// //////////////////////////////////////////////// onCreateOptionsMenu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		setupMenu(menu);
		if (this.menu == null) {
			this.menu = menu;
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	private void setupMenu(Menu menu) {
		if (menu != null) {
			try {
				menu.findItem(R.id.action_favorites_add).setVisible(true);
				// A favorite counts as existing when line, stop and direction all match.
				if (Database.favoriteLineStopExists(getContext(), null, line_id,
						stop_id, direction_id))
					disableAddToFavorites(menu);
				else
					enableAddToFavorites(menu);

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
		if (msg.what == HANDLE_TIMETABLE)
			listTimeTable((String) msg.obj);
		else
			super.handleMessage(msg);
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
		line_id = getArguments().getString("line_id");
		line_name = getArguments().getString("line_name");
		direction_id = getArguments().getString("direction_id");
		last_stop_name = getArguments().getString("last_stop_name");
		// containsKey keeps wayback null when the key is absent, so no wayback parameter is sent.
		if (getArguments().containsKey("wayback"))
			wayback = getArguments().getString("wayback");
		if (getArguments().containsKey("from_map"))
			from_map = getArguments().getBoolean("from_map");

		data_reader = new DataReader(getContext(), new Handler(this));
		favorites = new Favorites(getContext(), data_reader);
		view = new TimeTableView(this, favorites, line_name, last_stop_name,
				stop_name);
		return view.getView();
	}

	// //////////////////////////////////////////////////// onOptionsItemSelected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_favorites_add) {
			addFavorite();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	// //////////////////////////////////////////////////// addFavorite
	private void addFavorite() {
		// Final because both dialog listeners capture it.
		final Favorites.Favorite fav = new Favorites.Favorite();
		fav.line_id = line_id;
		fav.direction_id = direction_id;
		fav.stop_id = stop_id;
		fav.line_name = line_name;
		fav.stop_name = stop_name;
		fav.last_stop_name = last_stop_name;
		fav.wayback = wayback;
		fav.section = getContext().getString(
				R.string.favorites_section_timetable);

		// Only the two buttons save the favorite, with push_registered "1" or "0"; closing the
		// dialog any other way saves nothing.
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle("Recevoir les notifications push pour cette ligne?");
		adb.setPositiveButton(
				"Oui",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fav.push_registered = "1";
						saveFavorite(fav);
						dialog.dismiss();
					}
				});
		adb.setNegativeButton(
				"Non",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fav.push_registered = "0";
						saveFavorite(fav);
						dialog.dismiss();
					}
				});
		adb.create().show();
	}

	private void saveFavorite(Favorites.Favorite fav) {
		// The tracking label reads "Ligne <line_name>, Arrêt <stop_name>, Direction
		// <last_stop_name>", sent only when add reports success; the button is disabled either
		// way.
		if (favorites.add(fav)) {
			this.getTLActivity().trackGA(
					getContext().getString(R.string.gai_favorites),
					getContext().getString(R.string.gai_favorites_add),
					"Ligne " + line_name + ", " + "Arr\u00eat " + stop_name
							+ ", " + "Direction " + last_stop_name);
			Toast.makeText(getContext(),
					getContext().getString(R.string.toast_added_to_favorites),
					Toast.LENGTH_LONG).show();
		}
		disableAddToFavorites();
	}

	// //////////////////////////////////////////////////////// AddToFavorites
	public void disableAddToFavorites() {
		disableAddToFavorites(this.menu);
	}

	public void disableAddToFavorites(Menu menu) {
		menu.findItem(R.id.action_favorites_add).setIcon(
				R.drawable.ic_favoris);
		menu.findItem(R.id.action_favorites_add).setEnabled(false);
	}

	public void enableAddToFavorites(Menu menu) {
		menu.findItem(R.id.action_favorites_add).setIcon(
				R.drawable.ic_favoris_selected);
		menu.findItem(R.id.action_favorites_add).setEnabled(true);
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
		// Refreshes the add button on each resume so it matches the current favorites; before the
		// menu exists, menu is null and setupMenu does nothing.
		setupMenu(menu);
		reloadTimeTable();
	}

	// //////////////////////////////////////////////////////// loadTimeTable
	public void loadTimeTable() {
		// onCreateView has already built the view, so this returns unless view was cleared.
		if (view != null)
			return;
		view = new TimeTableView(this, favorites, line_name, last_stop_name,
				this.stop_name);
	}

	// //////////////////////////////////////////////////////// reloadTimeTable
	private void reloadTimeTable() {
		try {
			this.getTLActivity().loadingShow();
			this.getTLActivity().trackGA(view);
			reloadLineStopTimetable(line_id, direction_id, stop_id);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	// //////////////////////////////////////////////////////// reloadLineStopTimetable
	public void reloadLineStopTimetable(String line_id, String direction_id,
			String stop_id) {
		try {
			// Uses the current time. direction_id goes only to the view; the request is keyed by
			// stop, line, date and optional wayback.
			this.time = new Date();
			this.view.setLineDirStopIds(line_id, direction_id, stop_id);
			this.view.setTime(this.time);

			// Non-letters in a SimpleDateFormat pattern are copied literally, so "%20" puts an
			// already encoded space between the date and the hours and minutes.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd%20HH:mm");
			String date = sdf.format(this.time);

			String url = TLLiveActivity.get_URL_BASE_RCS()
					+ "LineStopDeparturesList?roid=" + stop_id + "&lineid="
					+ line_id + "&date=" + date
					+ (wayback != null ? "&wayback=" + wayback : "");
			data_reader.readJSON(url, HANDLE_TIMETABLE);
			this.loadTrafficAlerts();

		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	// //////////////////////////////////////////////////////// reloadLineStopTimetable
	public void reloadLineStopTimetable(String line_id, String line_stop_id,
			Date time) {
		try {
			// The view gets the requested time, while the URL uses the adjusted start below; the
			// view's line, direction and stop ids are left as they were.
			this.time = time;
			this.view.setTime(this.time);

			// start ten minutes before the requested time, but never in the past
			Date now = new Date();
			// For example, asking for 15:00 requests from 14:50; asking for 14:30 at 14:25 gives
			// 14:20, which is clamped to 14:25.
			long time_tmp = this.time.getTime() - 10 * 60 * 1000;
			if (time_tmp < now.getTime())
				time_tmp = now.getTime();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd%20HH:mm");
			// DateFormat.format accepts a Number as milliseconds, so the long is formatted
			// directly.
			String date = sdf.format(time_tmp);

			String url = TLLiveActivity.get_URL_BASE_RCS()
					+ "LineStopDeparturesList?roid=" + line_stop_id
					+ "&lineid=" + line_id + "&date=" + date
					+ (wayback != null ? "&wayback=" + wayback : "");

			data_reader.readJSON(url, HANDLE_TIMETABLE);
			this.loadTrafficAlerts();

		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	// ///////////////////////////////////////////////////////// listTimeTable
	private void listTimeTable(String json) {
		try {
			try {
				// Expected shape is {"journeys":{"journey":[...]}}; anything else raises
				// JSONException and shows the no-timetable alert.
				JSONObject jo = new JSONObject(json);
				jo = jo.getJSONObject("journeys");

				JSONArray ja_journey = jo.getJSONArray("journey");
				// Passes the time field as it stands when the reply is handled.
				view.invalidate(ja_journey, this.time);

			} catch (JSONException e) {
				Log.e(TAG, "listTimetable()", e);
				this.getTLActivity().alert(R.string.alert_no_timetable);
			}
			this.getTLActivity().loadingDismiss();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Gives the base class this fragment's view as its PlannerView.
	 */
	@Override
	public PlannerView getPlannerView() {
		return this.view;
	}

}
