/*
 * Presents a four-button dialog that lets the user pick where a route search position comes from:
 * a point chosen on a map, the device's current location, or the stored home address. Each choice
 * hands origin_id back to the hosting TLLiveActivity. It does this either by launching a map
 * fragment with it or by calling setSearchRoute with a label or address. The map and
 * current-location paths both need Google Play services to report SUCCESS; otherwise only a toast
 * is shown.
 */
package ch.t_l.tlLive.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.fragments.RoutePlaceMapFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * TL-Live
 * 
 * This Class is a Dialog which displays the different positions the user can set as its position.
 */
public class SearchPositionDialog extends Dialog implements android.view.View.OnClickListener {
	/**
	 * Cast to TLLiveActivity in onClick, so the dialog must be built with that activity as its
	 * context.
	 */
	Context context;
	Button button_map = null;
	Button button_geo = null;
	Button button_home = null;
	Button button_cancel = null;
	/**
	 * Passed through unchanged to the map fragment or to setSearchRoute, telling the receiver
	 * which route field the chosen position fills.
	 */
	int origin_id;
	
	public SearchPositionDialog(Context context, int id) {
        super(context);
        this.context = context;
        this.origin_id = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setCancelable(true);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.dlg_search_position);

        button_map = (Button)findViewById(R.id.button_set_pos_map);
        button_map.setOnClickListener(this);
        button_geo = (Button)findViewById(R.id.button_set_pos_geo);
        button_geo.setOnClickListener(this);
        button_home = (Button)findViewById(R.id.button_set_pos_home);
        button_home.setOnClickListener(this);
        button_cancel = (Button)findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(this);
        
    }
    
    public void onClick(View v) {
  	  switch(v.getId()) {
  	  	case R.id.button_set_pos_map:
            // Dismissed before the Play services check, so the dialog closes whether the map
            // fragment launches or only the toast appears.
            dismiss();
            // Start the fragment to set the position on a map
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            	Toast.makeText(context, R.string.toast_no_or_obsolete_gms, Toast.LENGTH_LONG).show();
            } else {
	        	Bundle args = new Bundle();
	    		args.putInt("origin_id", origin_id);
	    		RoutePlaceMapFragment fragment = new RoutePlaceMapFragment();
	    		fragment.setArguments(args);
            	((TLLiveActivity)context).launchFragment(fragment);
            }
  	  		break;
  	  	case R.id.button_set_pos_geo:
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            	Toast.makeText(context, R.string.toast_no_or_obsolete_gms, Toast.LENGTH_LONG).show();
            } else {
            	((TLLiveActivity)context).setSearchRoute(context.getText(R.string.label_actual_position).toString(), origin_id);
            }
            dismiss();            
  	  		break;
  	  	case R.id.button_set_pos_home:
  	  		// An unset preference reads as the empty-string default and falls into the no-home
  	  		// branch.
  	  		String home_address = PreferenceManager.getDefaultSharedPreferences(context).getString("home_address", "");
  	  		if (home_address.equals("")) {
  	  			Toast.makeText(context, R.string.toast_no_home, Toast.LENGTH_LONG).show();
  	  			// cancel() rather than dismiss(), so a cancel listener on the dialog also fires
  	  			// when no home address is stored.
  	  			cancel();
  	  		} else {
  	  			((TLLiveActivity)context).setSearchRoute(home_address,origin_id);
                dismiss();
  	  		}
	  	  	break;
  	  	case R.id.button_cancel:
  	  		cancel();
  	  		break;
  	  	default:
  	  		break;
  	  }
	}
}
