/*
 * Runs the route-planner screen. It builds a RouteView from the optional "route_from" and
 * "route_to" arguments. It turns the view's inputs into journey-planner query URLs for DataReader,
 * whose replies come back through handleMessage to listSearchRoutes and into the view. The options
 * menu shows only the add-favorite action, and that action is enabled only for a real from/to pair
 * that is not already saved. Location is connected on start and resume when permission is held,
 * otherwise permission is requested, and it is disconnected on pause.
 */
package ch.t_l.tlLive.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.views.RouteView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteFragment extends Fragment implements Handler.Callback {
    
    public static final String TAG = RouteFragment.class.getCanonicalName();

    /**
     * Casts the host activity, so loadingShow, loadingDismiss and trackGA calls assume the
     * fragment sits in a TLBaseTTActivity.
     */
    private TLBaseTTActivity getTLActivity() {
        return (TLBaseTTActivity)getActivity();
    }

    /**
     * Created once in onCreateView with a Handler bound to this fragment, which makes
     * handleMessage the receiver of its replies.
     */
    protected DataReader data_reader = null;
    protected Favorites favorites = null;
    /**
     * MSG_SEARCH_ROUTES is the what value passed to readJSON and matched in handleMessage.
     * USER_POSITION_PERMISSION is the request code matched in onRequestPermissionsResult.
     */
    private static final int MSG_SEARCH_ROUTES = 1;
    private static final int HANDLE_MESSAGE_ID = 0;
    private static final int USER_POSITION_PERMISSION = 42;
    /**
     * Set while a permission dialog is pending and cleared in onRequestPermissionsResult; because
     * onStart and onResume both ask for permission, this stops a second request from being fired.
     */
    private boolean requestingLocationPermission = false;

    /**
     * Built once in onCreateView; later calls to onCreateView return this same RouteView instead
     * of a new one.
     */
    private RouteView view = null;
    /**
     * Holds the first menu passed to onCreateOptionsMenu; setupMenu in onResume and addFavorite
     * update it later.
     */
    private Menu menu = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Every call configures the menu it is given, but only the first call stores it and
        // forwards to super.
        setupMenu(menu);
        // N'en ajouter qu'une fois
        if (this.menu == null) {
            this.menu = menu;
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Any exception, such as findItem returning null for an absent id, is only logged and leaves
     * the rest of the menu untouched.
     */
    private void setupMenu(Menu menu) {
        if (menu != null) {
            try {
                // action items
                menu.findItem(R.id.action_favorites_add).setVisible(true);

                // overflow menu items
                if (view.getFromStopName() != null && !view.getFromStopName().equals("") && view.getToStopName() != null && !view.getToStopName().equals("")
                        && !view.getToStopName().equals(getContext().getText(R.string.label_arrival))
                        && !view.getFromStopName().equals(getContext().getText(R.string.label_departure))) {
                    // When both names are real stops and the pair is already stored as a favorite
                    // route, the add action is disabled so the same route is not offered twice.
                    if (Database.favoriteRouteExists(getContext(), null, view.getFromStopName(), view.getToStopName()))
                        disableAddToFavorites(menu);
                    else
                        enableAddToFavorites(menu);
                } else
                    disableAddToFavorites(menu);

                // cacher les autres options du menu
                menu.findItem(R.id.action_calendar_add).setVisible(false);
                menu.findItem(R.id.action_settings).setVisible(false);
                menu.findItem(R.id.action_favorites_manage).setVisible(false);
            }
            catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // For MSG_SEARCH_ROUTES, arg1 is passed on as prev_next and obj as the JSON text; for
            // MSG_ERROR, arg1 is used as a string resource id.
            switch (msg.what) {
                // erreur du webservice
                case TLBaseActivity.MSG_ERROR:
                    Toast.makeText(getContext(), getString(msg.arg1), Toast.LENGTH_SHORT).show();
                    getTLActivity().loadingDismiss();
                    break;
                case MSG_SEARCH_ROUTES:
                    listSearchRoutes(msg.arg1, (String)msg.obj);
                    break;
            }
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }
        // Always reports the message as handled, even when an exception was only logged.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        // Arguments are read and DataReader, Favorites and RouteView are created only on the first
        // call.
        if (view == null) {
            setHasOptionsMenu(true);

            // Read route_from extra
            if (getArguments() != null && getArguments().containsKey("route_from"))
                route_from = getArguments().getString("route_from");

            // Read route_to extra
            if (getArguments() != null && getArguments().containsKey("route_to"))
                route_to = getArguments().getString("route_to");

            data_reader = new DataReader(getContext(), new Handler(this));
            favorites = new Favorites(getContext(), data_reader);
            view = new RouteView(this, favorites, route_from, route_to);
        }
        return view.getView();
    }

    /**
     * Filled only from fragment arguments; stays null when the key is absent and is handed to
     * RouteView as is.
     */
    private String route_from = null;
    private String route_to = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_favorites_add:
                addFavorite();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Returns without saving when either name is empty or is still the placeholder departure or
     * arrival label.
     */
    private void addFavorite() {
        String from = view.getFromStopName();
        String to = view.getToStopName();

        // Ne rien faire si pas d'itinéraire à ajouter...
        if (from.equals("") || to.equals("")
                || to.equals(getContext().getText(R.string.label_arrival).toString())
                || from.equals(getContext().getText(R.string.label_departure).toString()))
            return;

        // A route favorite carries no line, direction or stop id; it is identified by the from/to
        // names and the routes section.
        final Favorites.Favorite fav = new Favorites.Favorite();
        fav.line_id = null;
        fav.direction_id = null;
        fav.stop_id = null;
        fav.line_name = null;
        fav.stop_name = from;
        fav.last_stop_name = to;
        fav.section = getContext().getString(R.string.favorites_section_routes);
        // Tracking and the toast happen only when add returns true, but the add action is disabled
        // in either case.
        if (favorites.add(fav)) {
            getTLActivity().trackGA(getContext().getString(R.string.gai_favorites), getContext().getString(R.string.gai_favorites_add),"De " + from + " à " + to);
            Toast.makeText(getContext(), getContext().getString(R.string.toast_route_added_to_favorites), Toast.LENGTH_LONG).show();
        }
        disableAddToFavorites(menu);
    }

    /**
     * Expects a non-null menu that contains the add-favorite item; the plain icon marks the action
     * as unavailable.
     */
    public void disableAddToFavorites(Menu menu) {
        menu.findItem(R.id.action_favorites_add).setIcon(R.drawable.ic_favoris);
        menu.findItem(R.id.action_favorites_add).setEnabled(false);

    }

    public void enableAddToFavorites(Menu menu) {
        menu.findItem(R.id.action_favorites_add).setIcon(R.drawable.ic_favoris_selected);
        menu.findItem(R.id.action_favorites_add).setEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        // Either coarse or fine location permission is enough to connect.
        if (hasLocationPermission()) {
            view.locationProxy.connect();
        } else {
            requestLocationPermissionFor(USER_POSITION_PERMISSION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        setupMenu(menu);
        if (hasLocationPermission()) {
            view.locationProxy.connect();
        } else {
            requestLocationPermissionFor(USER_POSITION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled dialog gives empty arrays and leaves location disconnected; the pending flag
        // is still cleared, so the next onStart or onResume can ask again.
        switch(requestCode) {
            case USER_POSITION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    view.locationProxy.connect();
                }
                requestingLocationPermission = false;
            }
                break;
        }
    }

    private boolean hasLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestLocationPermissionFor(int code) {
        if (requestingLocationPermission)
            return;
        requestingLocationPermission = true;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission_group.LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, code);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the connect in onStart and onResume, so location stays off while the fragment
        // is paused.
        view.locationProxy.disconnect();
    }

    public void setSearchRoute(String name, int control_id) {
        view.setName(name, control_id);
    }

    /**
     * Shows the loading indicator, using the recalculation label when recalcul is set, then starts
     * the request; the indicator is closed in listSearchRoutes or on MSG_ERROR.
     */
    public void loadSearchRoutes(String from, String to, boolean departure, boolean alternates, boolean no_unapproprated_change, Date date, int prev_next, boolean recalcul) {
        try {
            if (recalcul) {
                getTLActivity().loadingShow(getString(R.string.label_loading_recalculate));
            }
            else
                getTLActivity().loadingShow();

            // The pattern holds a literal %20, so the formatted date already joins the day and the
            // time with an encoded space.
            SimpleDateFormat departure_date = new SimpleDateFormat("yyyy-MM-dd%20HH:mm", Locale.FRENCH);
            String url = TLLiveActivity.get_URL_ROUTE_RCS_JOURNEYPLANNER() + "?";
            // Text made of two decimal numbers with a comma, such as "12.5,3", is sent unencoded
            // as coordinates; any other text is URL-encoded as a place name in dpt.
            url += from.matches("^\\d+(\\.\\d+)?,\\d+(\\.\\d+)?$")? "departure_place_XY=" + from : "dpt=" + URLEncoder.encode(from);
            url += "&";
            url += to.matches("^\\d+(\\.\\d+)?,\\d+(\\.\\d+)?$")? "arrival_place_XY=" + to : "apt=" + URLEncoder.encode(to);
            // departure selects da and otherwise ia; both take the formatted date.
            url += departure? "&da=" : "&ia=";
            url += departure_date.format(date);
            url += "&msn=10";
            // alternates adds ac and no_unapproprated_change adds md=0; each parameter is left out
            // when its flag is false.
            url += alternates? "&ac=35002" : "";
            url += no_unapproprated_change? "&md=0" : "";
            // prev_next is handed to readJSON, and handleMessage passes the reply's arg1 back as
            // prev_next.
            data_reader.readJSON(url, MSG_SEARCH_ROUTES, prev_next);
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Reads the journey_planner_result.board array; the return value of view.invalidate decides
     * whether the loading indicator is closed now.
     */
    private void listSearchRoutes(int prev_next, final String data) {
        try {
            boolean dismiss = true;
            try {
                JSONArray rs = new JSONObject(data).getJSONObject("journey_planner_result").getJSONArray("board");
                dismiss = view.invalidate(prev_next, rs);
            } catch (JSONException e) {
                Log.w(TAG, "listSearchRoutes()", e);
                view.invalidate(prev_next, new JSONArray());
                Toast.makeText(getContext(), "Pas de résultats pour cet itinéraire selon les critères choisis." , Toast.LENGTH_SHORT).show();
            }
            if (dismiss) {
                getTLActivity().loadingDismiss();
            }
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public void setSearchNameFromMap(String name, int control_id) {
        view.setName(name, control_id);
    }
}
