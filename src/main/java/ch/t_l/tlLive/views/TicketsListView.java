/*
 * Lists the available tickets and sends a tap either to one ticket's details or to the custom
 * ticket builder. getView wires the ListView to a TicketsAdapter kept across calls, and invalidate
 * refills that adapter from a JSONArray, so getView must run first. A tapped row's fields are read
 * back from the adapter at that position. They go to TicketDetailsFragment in a Bundle with the
 * same keys the create view uses.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.adapters.TicketsAdapter;
import ch.t_l.tlLive.fragments.TicketCreateFragment;
import ch.t_l.tlLive.fragments.TicketDetailsFragment;

import org.json.JSONArray;

public class TicketsListView extends PlannerView {
	private TicketsAdapter adapter_tickets;
	private TicketsAdapter.Ticket ticket = null;
	
	public TicketsListView(Context context) {
		super(context);
	}

	public View getView() {
		view = LayoutInflater.from(context).inflate(R.layout.view_tickets_list, null);
		view.setTag(this);

		ListView list_view = (ListView)view.findViewById(R.id.list_tickets);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Reads from parent.getAdapter(), the adapter attached below, so the row's
				// position indexes straight into it.
				String mKeyword = ((TicketsAdapter)parent.getAdapter()).getKeyword(position);
				String mLabel = ((TicketsAdapter)parent.getAdapter()).getLabel(position);
				Float mPrice = ((TicketsAdapter)parent.getAdapter()).getPrice(position);
				String mDetails = ((TicketsAdapter)parent.getAdapter()).getDetails(position);
				String mZones = ((TicketsAdapter)parent.getAdapter()).getZones(position);
				String mValidity = ((TicketsAdapter)parent.getAdapter()).getValidity(position);
				String mPricing = ((TicketsAdapter)parent.getAdapter()).getPricing(position);
				String mName = ((TicketsAdapter)parent.getAdapter()).getName(position);
				Bundle args = new Bundle();
				args.putString("keyword",mKeyword);
				args.putString("label",mLabel);
				args.putFloat("price",mPrice);
				args.putString("details",mDetails);
				args.putString("zones",mZones);
				args.putString("validity",mValidity);
				args.putString("pricing",mPricing);
				args.putString("name",mName);
				TicketDetailsFragment fragment = new TicketDetailsFragment();
				fragment.setArguments(args);
				getActivity().launchFragment(fragment);
			}
		});
		
    	// The adapter survives repeated getView calls; on a rebuild it is emptied and attached to
    	// the new ListView rather than replaced.
    	if (adapter_tickets == null) {
    		adapter_tickets = new TicketsAdapter(context);
    	} else {
    		adapter_tickets.clear();
    	}
		list_view.setAdapter(adapter_tickets);
		
		// Opens TicketCreateFragment with no arguments.
		LinearLayout btCustom = (LinearLayout) view.findViewById(R.id.ticket_custom);
		btCustom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TicketCreateFragment fragment = new TicketCreateFragment();
				getActivity().launchFragment(fragment);
			}
		});
		
		// Return the newly built view
		return view;
	}
	
	/**
	 * Requires getView first, since adapter_tickets is null before it. Clearing before invalidate
	 * means the list shows only the given array, not earlier tickets as well.
	 */
	public void invalidate(JSONArray json_tickets) {
    	// Make sure the ListView is empty before we start filling it
    	adapter_tickets.clear();
    	
    	// Add and display all received tickets in the ListView designated for them
    	adapter_tickets.invalidate(json_tickets);
	}

	/**
	 * Only valid after getView has inflated view.
	 */
	public LinearLayout lookupAlertsView() {
		return (LinearLayout)view.findViewById(R.id.list_alerts);
	}
	
	@Override
	public String getGATrackerURI() {
		return "/"+context.getString(R.string.gai_tickets);
	}

}
