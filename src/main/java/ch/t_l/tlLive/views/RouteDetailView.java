/*
 * Builds the detail screen for one route. getView inflates the layout, refills a
 * RouteDetailAdapter from the route through invalidate, then adds one clickable row per leg and
 * gathers every leg's messages into an alert list above the rows. A tapped leg row or the map
 * button opens RouteDetailMapFragment with the route and a position number. invalidateAlerts can
 * later replace that alert list with entries built by AlertsAdapter from a JSON array. invalidate
 * and invalidateAlerts both rely on fields and the view that getView sets, so getView must run
 * first.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.adapters.AlertsAdapter;
import ch.t_l.tlLive.adapters.RouteDetailAdapter;
import ch.t_l.tlLive.adapters.RoutesAdapter;
import ch.t_l.tlLive.fragments.RouteDetailMapFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONArray;

public class RouteDetailView extends BaseView implements AlertEnabledView {

	/**
	 * Route being shown; invalidate replaces it, and it is put into the map fragment's arguments
	 * as a parcelable.
	 */
	private RoutesAdapter.Route route;
	private RouteDetailAdapter adapter_route_detail;
	private TextView label_from;
	private TextView label_to;	
	private View button_map;
	
	private static String TAG = "ch.t_l.tlLive.views.RouteDetailView";		
	
	public RouteDetailView(Context context, RoutesAdapter.Route route) {
		super(context);
		this.route = route;
	}

	@Override
    public View getView()
    {        
		
		LayoutInflater inflater = LayoutInflater.from(context);				
        view = inflater.inflate(R.layout.view_search_detail, null);
        // Lets code that holds only the inflated View get back to this object through getTag().
        view.setTag(this);
        label_from = (TextView)view.findViewById(R.id.label_line_first_stop);
        label_to = (TextView)view.findViewById(R.id.label_line_last_stop);
        
        button_map = view.findViewById(R.id.button_map);
        button_map.setOnClickListener(this);
		
        LinearLayout list_view = (LinearLayout)view.findViewById(R.id.search_detail_list);
          
        // The adapter is kept across getView calls and emptied on a rebuild.
        if (adapter_route_detail == null)
        	adapter_route_detail = new RouteDetailAdapter(context);
        else
        	adapter_route_detail.clear();
        // Must follow the lookups of label_from and label_to and the adapter creation above,
        // because invalidate writes to all three.
        invalidate(route);
        
        list_view.removeAllViews();
        
        LinearLayout view_alert_header = (LinearLayout)view.findViewById(R.id.view_alerts_header);
        TextView label_alert_title = (TextView)view.findViewById(R.id.label_alert_title);
        LinearLayout list_alerts = lookupAlertsView();
        list_alerts.removeAllViews();   
        
        // Only the very first message of the whole route uses the header's title label; each later
        // leg puts its title on its own first item. Example: leg A has two messages and leg B has
        // one, so A's title goes in the header, A's messages get plain items, and B's message gets
        // a titled item.
        boolean first_alert = true;
        for (int i=0;i<adapter_route_detail.getCount();i++) {
        	RouteDetailAdapter.RouteDetail step = adapter_route_detail.getItem(i);
        	
        	String title = context.getString(R.string.label_info_on_line) + " " + step.line_no; 
        	
        	for (int j=0; j<step.messages.size(); j++)        	
        	{
	        	View item;
	        	
	        	if (first_alert == true)
	        	{
	        		first_alert = false;
	        		label_alert_title.setText(title);
	        		item = inflater.inflate(R.layout.view_alerts_list_item, null);
	        	}
	        	else
	        	{
	        		if (j == 0)
	        		{
	        			item = inflater.inflate(R.layout.view_alerts_list_item_with_title, null);
		        		TextView alert_title = (TextView)item.findViewById(R.id.label_alert_title);
		        		alert_title.setText(title);
	        		}
	        		else
	        		{
	        			item = inflater.inflate(R.layout.view_alerts_list_item, null);
	        		}
	        	}
	        	
	        	String message = step.messages.get(j);

	        	TextView alert_description = (TextView)item.findViewById(R.id.label_alert_description);
	        	alert_description.setText(message);
	        	
	        	list_alerts.addView(item);
        	}
        	
        	// Final copy of the index, so the click listener below can read it.
        	final int pos = i;        	
    		View item = adapter_route_detail.getView(i, null, list_view);
    		
    		item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    		Bundle bundle = new Bundle();
					bundle.putParcelable("route", route);
					// Legs are numbered from 1 here, which leaves 0 for the whole-route view the
					// map button opens.
					bundle.putInt("position", pos+1);
					RouteDetailMapFragment fragment = new RouteDetailMapFragment();
					fragment.setArguments(bundle);
					getActivity().launchFragment(fragment);					
				}
			});
    		
        	list_view.addView(item);
        }
        
        // The alert header and list are shown only if at least one leg added a message.
        if (list_alerts.getChildCount() == 0) {
        	view_alert_header.setVisibility(View.GONE);
        	list_alerts.setVisibility(View.GONE);
        } else {
        	view_alert_header.setVisibility(View.VISIBLE);
        	list_alerts.setVisibility(View.VISIBLE);
        }
        
        return view;
       
    }    
	
	@Override
	public void invalidateAlerts(String alert_url, JSONArray object) {
		
		// Returns without changing anything if the alert list or its header is not in the current
		// layout.
		LinearLayout alerts_view =  this.lookupAlertsView();
		if (alerts_view == null) {			
			return;
		}
		
		LinearLayout view_alert_header = (LinearLayout)view.findViewById(R.id.view_alerts_header);
		if (view_alert_header == null)			
			return;
		
		TextView label_alert_title = (TextView)view.findViewById(R.id.label_alert_title);
		// A null or empty array hides the alert section but leaves its old rows in place.
		if (object == null || object.length() == 0) {
			alerts_view.setVisibility(View.GONE);
			view_alert_header.setVisibility(View.GONE);
		} else {
			alerts_view.removeAllViews();
			AlertsAdapter adapter = new AlertsAdapter(context);
			adapter.invalidate(alert_url, object);
			alerts_view.setVisibility(View.VISIBLE);
			view_alert_header.setVisibility(View.VISIBLE);
			
			// The header shows the first alert's title, and every alert, the first included, also
			// gets its own row.
			AlertsAdapter.Alert alert = (AlertsAdapter.Alert)adapter.getItem(0);
			label_alert_title.setText(alert.title);
			
	        for (int i=0;i<adapter.getCount();i++)
	        {
	        	View item = adapter.getView(i, null, alerts_view);
	        	alerts_view.addView(item);
	        }
		}
		
	}
	
	@Override
	public LinearLayout lookupAlertsView() {
		// Returns null when list_alerts is not in the inflated layout.
		LinearLayout element = (LinearLayout)view.findViewById(R.id.list_alerts);
		
		if (element == null)  {
			return null;
		}
		
		return element;
	}
	
	@Override
	public void onClick(View view) {
		
		// The map needs Google Play services; when they are not available, only a toast is shown.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			Toast toast = Toast.makeText(context, R.string.toast_no_or_obsolete_gms, Toast.LENGTH_LONG);
			toast.show();
		} else {
			Bundle bundle = new Bundle();
			bundle.putParcelable("route", route);
			bundle.putInt("position", 0);
			RouteDetailMapFragment fragment = new RouteDetailMapFragment();
			fragment.setArguments(bundle);
			getActivity().launchFragment(fragment);
		}
	}
	
	@Override
    public String getGATrackerURI() {
		return "/" + context.getString(R.string.gai_route_details);
    }
	
	/**
	 * Refreshes the adapter from route.legs and sets each label to a resource string, a space and
	 * the stop name. It does not rebuild the rows; getView does that.
	 */
	public void invalidate(RoutesAdapter.Route route) {
		this.route = route;
		adapter_route_detail.clear();
		adapter_route_detail.invalidate(this.route.legs);
		
		String label = context.getString(R.string.label_from);
		label_from.setText(label + " " + this.route.from_stop_name);

		label = context.getString(R.string.label_to);
		label_to.setText(label + " " + this.route.to_stop_name);
		
		if (route.legs.size() == 0)  {
		}
	}
	
	
}
