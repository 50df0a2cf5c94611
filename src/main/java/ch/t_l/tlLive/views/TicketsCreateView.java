/*
 * Lets the user compose a ticket from four NumberPickers (validity, combo, zone, pricing) and
 * shows the matching ticket from a shared TicketsAdapter. Every picker change rebuilds a keyword
 * by joining the four chosen codes and looks it up with getTicket. A match fills the price, zones,
 * validity and pricing labels; no match clears them and greys the confirm button. keyword is the
 * state shared between updateDetails and the confirm click, which opens TicketDetailsFragment with
 * the matching ticket's fields. getView must run before the other methods, since they read the
 * inflated view or the pickers.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.adapters.TicketsAdapter;
import ch.t_l.tlLive.fragments.TicketDetailsFragment;

import java.text.DecimalFormat;
import java.util.LinkedHashSet;
import java.util.Set;

public class TicketsCreateView extends BaseView implements NumberPicker.OnValueChangeListener {
	/**
	 * Last keyword built by updateDetails; the confirm button looks the ticket up by this value.
	 */
	private String keyword = "";
	private TicketsAdapter t_adapter = null;

	/**
	 * Displayed zone labels, index-aligned with zonePicker values so getZoneLabel can map a picker
	 * value back to its label.
	 */
	private String zoneChoicesArray[];

    private NumberPicker pricingPicker;
    private NumberPicker validityPicker;
    private NumberPicker comboPicker;
    private NumberPicker zonePicker;
    protected ImageView button_favorite;
	protected TextView button_confirm;
	
	public TicketsCreateView(Context context, TicketsAdapter t_adapter) {
		super(context);

		this.t_adapter = t_adapter;
	}

	public View getView() {
		view = LayoutInflater.from(context).inflate(R.layout.view_tickets_create, null);
		view.setTag(this);

		// We update the view with default info (GL[+] Zone 15)
		updateDetails("","GL","15","");
		
        validityPicker = (NumberPicker) view.findViewById(R.id.validityPicker);
        validityPicker.setMaxValue(1);
        validityPicker.setMinValue(0);
        validityPicker.setFocusable(true);
        validityPicker.setFocusableInTouchMode(true);
        // Index 0 shows a blank, but getValidityType maps it to the empty string, so the blank
        // never reaches the keyword; pricingPicker works the same way.
        validityPicker.setDisplayedValues(new String[] { " ", "J" } );
        validityPicker.setOnValueChangedListener(this);
        comboPicker = (NumberPicker) view.findViewById(R.id.comboPicker);
        comboPicker.setMaxValue(1);
        comboPicker.setMinValue(0);
        comboPicker.setFocusable(true);
        comboPicker.setFocusableInTouchMode(true);
        comboPicker.setDisplayedValues(new String[] { "GL+", "12+" } );
        comboPicker.setOnValueChangedListener(this);
        zonePicker = (NumberPicker) view.findViewById(R.id.zonePicker);
        // Picker values run from 0 to size-1, one per zone, so each value indexes
        // zoneChoicesArray.
        zonePicker.setMaxValue(t_adapter.getAllzones().size()-1);
        zonePicker.setMinValue(0);
        zonePicker.setFocusable(true);
        zonePicker.setFocusableInTouchMode(true);
       	// LinkedHashSet keeps the adapter's zone order, so label i lines up with picker value i;
       	// each zone code gets a "zone " prefix, e.g. "15" becomes "zone 15".
       	Set<String> zones = new LinkedHashSet<String>();
       	for(String s : t_adapter.getAllzones()) {
       		zones.add("zone "+s);
       	}
       	zoneChoicesArray = zones.toArray(new String[0]);
        zonePicker.setDisplayedValues(zoneChoicesArray);
        zonePicker.setValue(0);
        zonePicker.setOnValueChangedListener(this);
        pricingPicker = (NumberPicker) view.findViewById(R.id.pricingPicker);
        pricingPicker.setMaxValue(1);
        pricingPicker.setMinValue(0);
        pricingPicker.setFocusable(true);
        pricingPicker.setFocusableInTouchMode(true);
        pricingPicker.setDisplayedValues(new String[] { " ", "R" } );
        pricingPicker.setOnValueChangedListener(this);
        
		button_confirm = (TextView)view.findViewById(R.id.button_ticket_confirm);
		button_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looks up by the keyword left by the most recent updateDetails; when the current
				// combination has no ticket the click does nothing.
				TicketsAdapter.Ticket ticket = t_adapter.getTicket(keyword);
				if (ticket == null) return;
				
				String mKeyword = ticket.keyword;
				String mLabel = ticket.label;
				Float mPrice = ticket.price;
				String mDetails = ticket.details;
				String mZones = ticket.zones;
				String mValidity = ticket.validity;
				String mPricing = ticket.pricing;
				String mName = ticket.name;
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
		// Return the newly built view
		return view;
	}
	
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// The picker that changed is ignored; all four current values are reread, so the keyword
		// always reflects the whole selection.
		updateDetails(getValidityType(), getComboType(), getZone(), getPricingType());
	}

    private String getPricingType() {
        // These arrays are indexed by picker value, 0 or 1, matching the ranges set in getView.
        String[] nums = new String[] { "", "R" };
        return nums[pricingPicker.getValue()];
    }
    private String getValidityType() {
        String[] nums = new String[] { "", "J" };
        return nums[validityPicker.getValue()];
    }
    private String getComboType() {
        String[] nums = new String[] { "GL", "12" };
        return nums[comboPicker.getValue()];
    }
    private String getZoneLabel() {
        return zoneChoicesArray[zonePicker.getValue()];
    }
    private String getZone() {
        String zoneLabel = this.getZoneLabel();
        // Keeps the last two characters of the label, e.g. "zone 15" gives "15", so zone codes are
        // expected to be two characters long.
        return zoneLabel.substring(zoneLabel.length() - 2);
    }    
	private void updateDetails(final String validity, final String combo, final String zone, final String pricing) {
		TextView tv_validity = (TextView)view.findViewById(R.id.ticket_create_validity);
		TextView tv_zones = (TextView)view.findViewById(R.id.ticket_create_zones);
		TextView tv_pricing = (TextView)view.findViewById(R.id.ticket_create_pricing);
		TextView tv_price = (TextView)view.findViewById(R.id.ticket_create_price);
		TextView tv_help = (TextView)view.findViewById(R.id.ticket_details_smsinfo);
		TextView tv_confirm = (TextView)view.findViewById(R.id.button_ticket_confirm);
		
        // Example: validity "J", combo "12", zone "15" and pricing "R" give "J1215R"; the defaults
        // "" + "GL" + "15" + "" give "GL15".
        keyword = validity + combo + zone + pricing;
		Log.d("keyword",keyword);
		
		TicketsAdapter.Ticket ticket = t_adapter.getTicket(keyword);

		// Clear the ticket info if no ticket matches the selection
		if (ticket == null) {
		    tv_validity.setText("");
		    tv_zones.setText("");
		    tv_pricing.setText("");
		    tv_price.setText("");
		    tv_help.setText(context.getString(R.string.kLabelTicketCreateHELP));
		    tv_confirm.setBackgroundColor(context.getResources().getColor(R.color.gray));
		    tv_confirm.setText(context.getString(R.string.kLabelTicketCreateCONFIRM));
			return;
		}
		
        // Any validity other than the day and two-hour codes is shown with the hour text.
        if (ticket.validity.equals(context.getString(R.string.kValidityTypeDAY)))
            tv_validity.setText(context.getString(R.string.kTextValidityTypeDAY));
        else if (ticket.validity.equals(context.getString(R.string.kValidityType2HOUR)))
        	tv_validity.setText(context.getString(R.string.kTextValidityType2HOUR));
        else
        	tv_validity.setText(context.getString(R.string.kTextValidityTypeHOUR));
        tv_help.setText(ticket.name);
        
    	// Combo "12" with zone "15" shows "Zones 12,15"; any other combo (GL) shows "Zones
    	// 11,12,15".
    	if(combo.equals("12")) {
    		tv_zones.setText("Zones 12"+","+zone);
    	} else {
    		tv_zones.setText("Zones 11,12,"+zone);
    	}

    	tv_help.setText(context.getString(R.string.kLabelTicketCreateTIP));
    	// A matched ticket turns the confirm button dark red, the counterpart to the grey used
    	// when nothing matches.
    	tv_confirm.setBackgroundColor(context.getResources().getColor(R.color.red_dark));
    	if(pricing.equals("R")) 
    	    tv_pricing.setText(context.getString(R.string.kLabelPriceTypeREDUCED));
    	else 
        	tv_pricing.setText(context.getString(R.string.kLabelPriceTypeNORMAL));
        
        // Literal prefix and two fixed decimals: a price of 3.5 formats as "CHF 3.50".
        DecimalFormat df = new DecimalFormat("CHF ##.00");
        String price = df.format(ticket.price);
        tv_price.setText(price);
    	// The confirm label carries the same formatted price on a second line.
    	tv_confirm.setText(context.getString(R.string.kLabelTicketCreateCONFIRM)+"\n"+price);
    }
    
	@Override
	public String getGATrackerURI() {
		return "/"+context.getString(R.string.gai_tickets)+"/"+context.getString(R.string.gai_create);
	}

}
