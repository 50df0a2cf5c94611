/*
 * Shows one ticket's details and lets the user buy it by SMS. getView fills the title, subtitle,
 * validity, zones, pricing, price and help labels from the ticket. Each label first checks whether
 * the keyword equals the PYJAMA keyword resource, which switches to special titles and text and
 * hides zones and pricing. The confirm button logs a tracking event through the hosting
 * TLBaseActivity and then opens an SMS composer with the keyword as the body.
 */
package ch.t_l.tlLive.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.t_l.tlLive.Favorites;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.adapters.TicketsAdapter;

import java.text.DecimalFormat;

public class TicketsDetailsView extends BaseView {
	private TicketsAdapter.Ticket ticket = null;
	protected ImageView button_favorite;
	protected TextView button_confirm;
	private Favorites favorites;

	/**
	 * ticket must be non-null, since getView and getGATrackerURI dereference it; context must be a
	 * TLBaseActivity, since the confirm click casts it.
	 */
	public TicketsDetailsView(Context context, TicketsAdapter.Ticket ticket, Favorites favorites) {
		super(context);

		this.ticket = ticket;
		this.favorites = favorites;
	}

	public View getView() {
		view = LayoutInflater.from(context).inflate(R.layout.view_tickets_details, null);
		view.setTag(this);

		// We populate the parameters of this view
		TextView tv_title = (TextView)view.findViewById(R.id.ticket_details_title);
        // The PYJAMA check comes first, so that ticket never reaches the validity branches
        // whatever its validity value.
        if (ticket.keyword.equals(context.getString(R.string.kKeywordPYJAMA))) {
        	tv_title.setText(context.getString(R.string.kTicketTitlePYJAMA));
        } else {
	        if (ticket.validity.equals(context.getString(R.string.kValidityTypeDAY))) {
	        	tv_title.setText("Achat d'une carte journali\u00e8re");
	        	tv_title.setText(context.getString(R.string.kTicketTitleDAY));
	        } else {
	        	tv_title.setText("Achat d'un billet");
	            tv_title.setText(context.getString(R.string.kTicketTitleHOUR));
	        }
        }
        TextView tv_subtitle = (TextView)view.findViewById(R.id.ticket_details_subtitle);
        tv_subtitle.setText(ticket.name);
        TextView tv_validity = (TextView)view.findViewById(R.id.ticket_details_validity);
        
        if (ticket.keyword.equals(context.getString(R.string.kKeywordPYJAMA))) {
        	tv_validity.setText(context.getString(R.string.kTextValidityTypePYJAMA));
        } else {
	        if (ticket.validity.equals(context.getString(R.string.kValidityTypeDAY))) {
	            tv_validity.setText(context.getString(R.string.kTextValidityTypeDAY));
	        } else {
	        	// Any validity that is neither day nor two-hour falls through to the hour text.
	        	if (ticket.validity.equals(context.getString(R.string.kValidityType2HOUR))) {
	        		tv_validity.setText(context.getString(R.string.kTextValidityType2HOUR));
	        	} else {
	        		tv_validity.setText(context.getString(R.string.kTextValidityTypeHOUR));
	        	}
	        }
        }
        TextView tv_zones = (TextView)view.findViewById(R.id.ticket_details_zones);
        
        // PYJAMA tickets hide the zone and pricing rows with GONE, so they take no space; other
        // tickets set them VISIBLE explicitly.
        if (ticket.keyword.equals(context.getString(R.string.kKeywordPYJAMA))) {
        	tv_zones.setText("");
			tv_zones.setVisibility(View.GONE);
        } else {
            tv_zones.setVisibility(View.VISIBLE);
            tv_zones.setText("Zones "+ticket.zones);
        }
        TextView tv_pricing = (TextView)view.findViewById(R.id.ticket_details_pricing);
        if (ticket.keyword.equals(context.getString(R.string.kKeywordPYJAMA))) {
        	tv_pricing.setText("");
			tv_pricing.setVisibility(View.GONE);
        } else {
	        // Only an exact match with the normal price code shows the full fare; any other
	        // pricing value shows the reduced fare.
	        if (ticket.pricing.equals(context.getString(R.string.kPriceTypeNORMAL))) {
	            tv_pricing.setVisibility(View.VISIBLE);
	        	tv_pricing.setText("Tarif entier");
	        } else {
	            tv_pricing.setVisibility(View.VISIBLE);
	        	tv_pricing.setText("Tarif r\u00e9duit");
	        }
        }
        TextView tv_price = (TextView)view.findViewById(R.id.ticket_details_price);
        // Literal prefix and two fixed decimals: a price of 3.5 formats as "CHF 3.50".
        DecimalFormat df = new DecimalFormat("CHF ##.00");
        String price = df.format(ticket.price);
        tv_price.setText(price);
        // The PYJAMA help is the inverse of the rows above: shown only for that keyword and hidden
        // otherwise.
        TextView tv_pyjama = (TextView)view.findViewById(R.id.ticket_details_pyjama);
        if (ticket.keyword.equals(context.getString(R.string.kKeywordPYJAMA))) {
            tv_pyjama.setVisibility(View.VISIBLE);
            tv_pyjama.setText(context.getString(R.string.kLabelTicketPyjamaHELP));
        } else {
			tv_pyjama.setVisibility(View.GONE);
			tv_pyjama.setText("");
        }
		button_confirm = (TextView)view.findViewById(R.id.button_ticket_confirm);
    	// The prefix holds a newline, so 3.5 becomes "Acheter" over "CHF 3.50" on the button's two
    	// lines.
    	String price_button = new DecimalFormat("Acheter\nCHF ##.00").format(ticket.price);
        button_confirm.setText(price_button);
        button_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW with an sms: URI only opens the composer with the body filled in, so
				// the user still sends it. Tracking runs before startActivity, so it is logged
				// even if no SMS app can open the intent; then a toast says so.
				Intent sendIntent = new Intent("android.intent.action.VIEW", Uri.parse("sms:456"));
				// The body is the bare keyword, the same value used in the tracking label below.
				sendIntent.putExtra("sms_body", ticket.keyword); 
				((TLBaseActivity)context).trackGA(context.getString(R.string.gai_tickets), context.getString(R.string.gai_tickets_sms), "Billet " + ticket.keyword);
				try {
					context.startActivity(sendIntent);	
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "Aucune application SMS n'est disponible", Toast.LENGTH_LONG).show();
				}
			}
		});

		// Return the newly built view
		return view;
	}

	@Override
	public String getGATrackerURI() {
		// Includes the keyword so each ticket's purchase screen is tracked separately.
		return "/"+context.getString(R.string.gai_tickets)+"/"+context.getString(R.string.gai_tickets_purchase)+"/Billet "+ticket.keyword;
	}

}
