/*
 * Shows the details of one ticket, built from the fragment arguments, and lets the user save that
 * ticket as a favorite from the options menu. onCreateView copies the arguments into a Ticket and
 * builds a DataReader whose Handler sends replies back to handleMessage. It also builds a
 * Favorites store on that reader and the details view. The options menu callback keeps the first
 * Menu it receives, so later calls to disableAddToFavorites() can change the add item. The
 * favorite check reads the ticket's keyword, so it relies on onCreateView having set the ticket
 * first. Failures in menu setup, adding and message handling are logged, not rethrown.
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
import ch.t_l.tlLive.Database;
import ch.t_l.tlLive.Favorites;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.TLBaseTTActivity;
import ch.t_l.tlLive.adapters.TicketsAdapter;
import ch.t_l.tlLive.views.TicketsDetailsView;

public class TicketDetailsFragment extends Fragment implements Handler.Callback {
	private static String TAG = "ch.t_l.tlLive.fragments.TicketDetailsFragment";

	protected DataReader data_reader = null;
	private Menu menu = null;
	protected Favorites favorites = null;

	private TicketsDetailsView view = null;
	private TicketsAdapter.Ticket ticket = null;

	/**
	 * The host activity must be a TLBaseTTActivity or the cast throws; while the fragment is
	 * detached, getActivity() is null and so is the result.
	 */
	private TLBaseTTActivity getTLActivity() {
		return (TLBaseTTActivity) getActivity();
	}

	// //////////////////////////////////////////////// onCreateOptionsMenu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item states are refreshed on every call, but only the first menu is stored and
		// passed to super.
		setupMenu(menu);
		if (this.menu == null) {
			this.menu = menu;
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	private void setupMenu(Menu menu) {
		if (menu != null) {
			try {
				// The add item is shown on every call; its icon and enabled state then depend on
				// whether a favorite ticket with this keyword is already stored.
				menu.findItem(R.id.action_favorites_add).setVisible(true);
				if (Database.favoriteTicketExists(getContext(), null,
						ticket.keyword))
					disableAddToFavorites(menu);
				else
					enableAddToFavorites(menu);

				menu.findItem(R.id.action_calendar_add).setVisible(false);
				menu.findItem(R.id.action_settings).setVisible(false);
				menu.findItem(R.id.action_favorites_manage).setVisible(false);
			} catch (Exception e) {
				// Menu.findItem returns null for an item the menu lacks, so a missing item ends
				// here and leaves the remaining items unchanged.
				Log.w(TAG, e);
			}
		}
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

	/**
	 * Copies the ticket's fields into a new favorite, filed under the tickets section string.
	 */
	private void addFavorite() {
		try {
			Favorites.Favorite fav = new Favorites.Favorite();
			fav.label = ticket.label;
			fav.details = ticket.details;
			fav.zones = ticket.zones;
			fav.price = ticket.price;
			fav.keyword = ticket.keyword;
			fav.validity = ticket.validity;
			fav.pricing = ticket.pricing;
			fav.section = getContext().getString(
					R.string.favorites_section_tickets);
			// The tracking event and toast happen only when the store reports the favorite as
			// added.
			if (this.favorites.add(fav)) {
				this.getTLActivity().trackGA(
						getContext().getString(R.string.gai_favorites),
						getContext().getString(R.string.gai_favorites_add),
						"Billet " + ticket.keyword);
				Toast.makeText(
						getContext(),
						getContext().getString(
								R.string.toast_ticket_added_to_favorites),
						Toast.LENGTH_LONG).show();
			}
			// Runs whether or not add succeeded, using the menu kept by onCreateOptionsMenu.
			disableAddToFavorites();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	// //////////////////////////////////////////////// handleMessage
	@Override
	public boolean handleMessage(Message msg) {
		try {
			// Only MSG_ERROR is acted on, with arg1 holding a string resource id; other codes are
			// ignored, and true is returned either way, so the message counts as handled.
			switch (msg.what) {
			case TLBaseActivity.MSG_ERROR: {
				Toast.makeText(getContext(), getString(msg.arg1),
						Toast.LENGTH_SHORT).show();
				// The activity can be gone by the time a reply arrives.
				if (this.getTLActivity() != null)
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
		setHasOptionsMenu(true);

		String keyword = getArguments().getString("keyword");
		String label = getArguments().getString("label");
		// Bundle.getFloat gives 0 when the key is absent; the value is then boxed into a Float.
		Float price = getArguments().getFloat("price");
		String details = getArguments().getString("details");
		String zones = getArguments().getString("zones");
		String validity = getArguments().getString("validity");
		String pricing = getArguments().getString("pricing");
		String name = getArguments().getString("name");

		TicketsAdapter.Ticket ticket = new TicketsAdapter.Ticket();
		ticket.keyword = keyword;
		ticket.label = label;
		ticket.price = price;
		ticket.details = details;
		ticket.zones = zones;
		ticket.validity = validity;
		ticket.pricing = pricing;
		ticket.name = name;
		this.ticket = ticket;

		// Handler(Callback) binds to the current thread's looper, the main thread in onCreateView,
		// so reader replies reach handleMessage on the UI thread.
		data_reader = new DataReader(getContext(), new Handler(this));
		favorites = new Favorites(getContext(), data_reader);
		view = new TicketsDetailsView(getContext(), ticket, favorites);
		return view.getView();
	}

	// //////////////////////////////////////////////////////// onStart
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");
	}

	// //////////////////////////////////////////////////////// onResume
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
	}

	// //////////////////////////////////////////////////////// AddToFavorites
	public void disableAddToFavorites() {
		disableAddToFavorites(this.menu);
	}

	/**
	 * Disabled state uses the ic_favoris icon; the enabled state below uses ic_favoris_selected. A
	 * null menu throws here.
	 */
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

}
