/*
 * Searches for places to use as route endpoints. Each call to loadSearchPlaces filters the
 * activity's favorite places by the typed text and shows them at once; for text of four or more
 * characters it also queries the places web service through DataReader. Replies arrive in
 * handleMessage, where search_count lets only the reply to the latest search be listed, favorites
 * first and then new remote names. onAttach casts the host to OnPlaceSelectedListener, and the
 * options menu hides its shared items.
 */
package ch.t_l.tlLive.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.t_l.tlLive.DataReader;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.TLBaseTTActivity;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.views.RoutePlaceView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutePlaceFragment extends Fragment implements Handler.Callback {
    
    private static String TAG = RoutePlaceFragment.class.getCanonicalName();

    private TLBaseTTActivity getTLActivity() {
        return (TLBaseTTActivity)getActivity();
    }

    protected DataReader data_reader = null;
    /**
     * The what value passed to readJSON and matched in handleMessage for place replies.
     */
    private static final int MSG_SEARCH_PLACES = 2;
    private static final int HANDLE_MESSAGE_ID = 0;
    /**
     * Each remote entry holds a result array of objects whose key string is one place name.
     */
    private static final String KEY = "key";
    private static final String DATA = "result";

    private Menu menu = null;
    private RoutePlaceView view = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Unlike in RouteFragment, each menu passed in replaces the stored one.
        this.menu = menu;
        setupMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setupMenu(Menu menu) {
        if (menu != null) {
            try {
                // action items
                menu.findItem(R.id.action_favorites_add).setVisible(false);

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
            switch (msg.what) {
                // erreur du webservice
                case TLBaseActivity.MSG_ERROR:
                    Toast.makeText(getContext(), getString(msg.arg1), Toast.LENGTH_SHORT).show();
                    getTLActivity().loadingDismiss();
                    break;
                case MSG_SEARCH_PLACES:
                    // A stale reply is dropped: after searches 3 and 4, a late reply tagged 3 no
                    // longer equals search_count and is ignored.
                    if (msg.arg1 == search_count)
                        listSearchPlaces((String)msg.obj);
                    break;
            }
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        setHasOptionsMenu(true);
        // getArguments() must be non-null here; a missing origin_id reads as 0.
        final int origin_id = getArguments().getInt("origin_id");

        data_reader = new DataReader(getContext(), new Handler(this));
        view = new RoutePlaceView(this, origin_id);
        return view.getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        setupMenu(menu);
    }

    /**
     * Container Activity must implement this interface
     */
    public interface OnPlaceSelectedListener {
        void setSearchRoute(String place, int resource_id);
    }

    OnPlaceSelectedListener mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the listener interface. If not, it throws an exception
        mCallback = (OnPlaceSelectedListener) context;
    }

    /**
     * Rebuilt on each search; listSearchPlaces appends remote names to this same list.
     */
    private ArrayList<String> filteredFavoritesPlaces = null;
    /**
     * Incremented on every search, including text too short to query, so a pending reply from an
     * earlier, longer text is also discarded.
     */
    private int search_count = 0;

    public void loadSearchPlaces(final String text) {
        try {
            search_count++;
            // favoris
            TLLiveActivity activity = (TLLiveActivity)getActivity();
            filteredFavoritesPlaces = new ArrayList<>();
            for(String mark : activity.getFavoritesPlaces()) {
                // Matching is a case-insensitive substring test, and empty text matches no
                // favorites.
                if (!text.isEmpty() && (mark.toLowerCase().contains(text.toLowerCase()))) {
                    filteredFavoritesPlaces.add(mark);
                }
            }
            // remplir la liste
            view.invalidate(filteredFavoritesPlaces);

            // Below four characters only matching favorites are shown and no request is sent.
            if (text.length() >= 4) {
                // appel webservice
                String url = TLLiveActivity.get_URL_ROUTE_RCS_PLACESLIST() + "?text=" + URLEncoder.encode(text, "utf-8");
                Log.d("url", url);
                data_reader.readJSON(url, MSG_SEARCH_PLACES, search_count);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "loadSearchPlaces()", e);
        }
    }

    /**
     * Flattens each object's result array into key strings in their original order; an empty input
     * gives an empty list, and a JSON error returns the names gathered so far.
     */
    private ArrayList<String> parseRemoteSearchPlaces(JSONArray res) {
        ArrayList<String> places = new ArrayList<>();
        if (res.length() >= 1) {
            try {
                JSONArray data;
                JSONObject d;
                for (int i=0; i < res.length(); i++) {
                    d = res.getJSONObject(i);
                    data = d.getJSONArray(DATA);
                    for (int c=0; c < data.length(); c++) {
                        d = data.getJSONObject(c);
                        places.add(d.getString(KEY));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return places;
    }

    private void listSearchPlaces(final String data) {
        try {
            JSONArray res = new JSONArray(data);

            // favoris d'abord
            ArrayList<String> places = filteredFavoritesPlaces;
            // puis remote places
            for(String s : parseRemoteSearchPlaces(res)){
                // Skips names already listed, so a place that is both a favorite and a remote
                // match appears once, in its favorite position.
                if (!places.contains(s))
                    places.add(s);
            }

            view.invalidate(places);

        } catch (JSONException e) {
            Log.e(TAG, "listSearchPlaces()", e);
        }
    }
}
