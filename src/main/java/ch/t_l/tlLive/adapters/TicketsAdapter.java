/*
 * Parses a JSON ticket catalogue into Ticket objects, shows some of them as list rows, and
 * collects the zones, validity types and price types it sees. invalidate has to run before
 * getTicket, because it builds the full tickets list that getTicket searches, while the adapter
 * itself holds only tickets whose keyword appears in the kKeywordTypesPUBLISH string. getDetails
 * turns a ticket's validity and price type codes into display text by comparing them with string
 * resources, and invalidate stores that text in each ticket.
 */
package ch.t_l.tlLive.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.t_l.tlLive.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketsAdapter extends ArrayAdapter<TicketsAdapter.Ticket> {

	private Context context;
	/**
	 * Every parsed ticket, published or not; it is replaced on each invalidate, while the three
	 * sets below keep growing across calls.
	 */
	private ArrayList<Ticket> tickets;
	private TreeSet<String> allzones = new TreeSet<String>();
	private HashSet<String> validities = new HashSet<String>();
	private HashSet<String> pricings = new HashSet<String>();

	public TicketsAdapter(Context context) {
		
		super(context, R.layout.view_tickets_list_item);
		this.context = context;
	}

	public TicketsAdapter(Context context, ArrayList<Ticket> tickets) {
		
		super(context, R.layout.view_tickets_list_item, tickets);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.view_tickets_list_item, parent, false);

			holder = new ViewHolder();
			holder.label_keyword = (TextView) convertView.findViewById(R.id.label_keyword);
			holder.label_label = (TextView) convertView.findViewById(R.id.label_label);
			holder.label_details = (TextView) convertView.findViewById(R.id.label_details);
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		Ticket ticket = getItem(position);
		
		// On API levels 12 to 15 only, the keyword is wrapped in U+2060 word joiner characters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

			holder.label_keyword.setText("\u2060" + ticket.keyword + "\u2060");

		} else {

			holder.label_keyword.setText(ticket.keyword);
		}
		
		holder.label_label.setText(ticket.label);
		// Example: a price of 2.5 is shown as "CHF 2.50" after the details text.
		String price = new DecimalFormat("CHF ##.00").format(ticket.price);
		holder.label_details.setText(ticket.details + ", " + price);

		return convertView;
	}

	public String getKeyword(int position) {
		
		Ticket ticket = getItem(position);
		
		return ticket.keyword;
	}

	public String getLabel(int position) {
		
		Ticket ticket = getItem(position);
		
		return ticket.label;
	}

	public Float getPrice(int position) {
		
		Ticket ticket = getItem(position);
		
		return ticket.price;
	}

	public String getDetails(int position) {
		
		Ticket ticket = getItem(position);
		
		return ticket.details;
	}

	public String getZones(int position) {
		
		Ticket ticket = getItem(position);
		
		return ticket.zones;
	}

	public String getValidity(int position) {
		
		Ticket ticket = getItem(position);
		
		return ticket.validity;
	}

	public String getPricing(int position) {
		
		Ticket ticket = getItem(position);
		
		return ticket.pricing;
	}

	public String getName(int position) {
		
		Ticket ticket = getItem(position);
		
		return ticket.name;
	}
	
	public TreeSet<String> getAllzones() {

		return allzones;
	}

	public HashSet<String> getPricings() {

		return pricings;
	}

	public HashSet<String> getValidities() {

		return validities;
	}

	/**
	 * Linear search over all parsed tickets that returns the first one whose keyword matches, or
	 * null.
	 */
	public Ticket getTicket(String keyword) {

		for(Ticket t : tickets) {

			if(t.keyword.equals(keyword)) {

				return t;
			}
		}

		return null;
	}

	/**
	 * Example: a day validity with reduced pricing gives the day label, a comma, then the reduced
	 * label; a night validity gives the night label alone; a validity matching none of the four
	 * leaves the text empty before any price label.
	 */
	public String getDetails(Ticket ticket) {

		String validity = ticket.validity;
		String details = "";

		if(validity.equals(context.getString(R.string.kValidityTypeHOUR))) {

			details = context.getString(R.string.kLabelValidityTypeHOUR);

		} else if(validity.equals(context.getString(R.string.kValidityType2HOUR))) {

			details = context.getString(R.string.kLabelValidityType2HOUR);

		} else if(validity.equals(context.getString(R.string.kValidityTypeDAY))) {

			details = context.getString(R.string.kLabelValidityTypeDAY);

		} else if(validity.equals(context.getString(R.string.kValidityTypeNIGHT))) {

			details = context.getString(R.string.kLabelValidityTypeNIGHT);
		}

		// night tickets carry no price type
		if(!validity.equals(context.getString(R.string.kValidityTypeNIGHT))) {

			String pricing = ticket.pricing;

			if(pricing.equals(context.getString(R.string.kPriceTypeNORMAL))) {

				details = details + ", " + context.getString(R.string.kLabelPriceTypeNORMAL);

			} else if(pricing.equals(context.getString(R.string.kPriceTypeREDUCED))) {

				details = details + ", " + context.getString(R.string.kLabelPriceTypeREDUCED);
			}
		}
		
		return details;
	}

	public boolean invalidate(JSONArray json_tickets) {
		
		try {
			
			tickets = new ArrayList<Ticket>();
			JSONObject json_ticket;

			for (int i = 0; i < json_tickets.length(); i++) {

				json_ticket = json_tickets.getJSONObject(i);
				Ticket t = new Ticket();

				t.keyword = json_ticket.getString("keyword");
				// cost is read as a string in hundredths, so "250" becomes 2.5.
				t.price = Float.valueOf(json_ticket.getString("cost")) / 100f;
				t.pricing = json_ticket.getString("priceType");
				t.zones = json_ticket.getString("zones");
				t.validity = json_ticket.getString("validityType");
				t.details = getDetails(t);
				t.name = json_ticket.getString("article");

				// A missing, empty or "all" zone value labels the ticket with its article name
				// instead of zones.
				if (t.zones == null || "".equals(t.zones) || "all".equals(t.zones)) {

					t.label = json_ticket.getString("article");

				} else {

					StringBuffer sb = new StringBuffer("Zones ");
					List<String> zones_list = Arrays.asList(t.zones.split("\\s*,\\s*"));

					// Zone numbers are appended only when the list starts with 11 or 12 or equals
					// PYJTL; other values leave the label as "Zones ". Example: "11, 12, 13"
					// splits into 11, 12 and 13 with the spaces trimmed, adds 13 to allzones and
					// gives "Zones 11,12,13".
					if (t.zones.startsWith("11,") || t.zones.startsWith("12,") || t.zones.equals("PYJTL")) {

						for (Iterator<String> it = zones_list.iterator(); it.hasNext(); ) {

							String zone = it.next();

							if(!zone.equals("11") && !zone.equals("12") && !zone.equals("") && !zone.equals("all")) {

								allzones.add(zone);
							}

							sb.append(zone);

							if (it.hasNext()) {

								sb.append(",");
							}
						}
					}

					t.label = sb.toString();
				}

				// Validity and price types are collected from every ticket, published or not.
				validities.add(t.validity);
				pricings.add(t.pricing);

				// contains is a substring test on the resource string, so a keyword that is part
				// of a listed keyword is published too.
				if(context.getString(R.string.kKeywordTypesPUBLISH).contains(t.keyword)) {

					add(t);
				}

				tickets.add(t);
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

		return true;
	}

	/**
	 * price is in francs after the division by 100, and details holds the text built by
	 * getDetails(Ticket).
	 */
	public static class Ticket {

		public String keyword = null;
		public String label = null;
		public Float price = null;
		public String details = null;
		public String zones = null;
		public String validity = null;
		public String pricing = null;
		public String name = null;
	}

	class ViewHolder {

		TextView label_keyword;
		TextView label_label;
		TextView label_details;
	}
}
