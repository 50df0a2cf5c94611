/*
 * Shows the user's favorites together with promotional news images. onCreateView builds a
 * DataReader with a Handler on this fragment, a Favorites store that uses it, and the
 * FavoritesView. Each onResume updates the menu, requests the promo RSS feed and redraws the
 * favorites. The parsed feed arrives as HANDLE_NEWS_IMAGES and goes to the view, and the options
 * menu is kept so that the manage icon can follow the view's state.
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
import ch.t_l.tlLive.Favorites;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.RSSParser;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.TLBaseTTActivity;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.views.FavoritesView;

public class FavoritesFragment extends Fragment
implements Handler.Callback
{
    private static String TAG = FavoritesFragment.class.getCanonicalName();
    
    private TLBaseTTActivity getTLActivity() {
        return (TLBaseTTActivity) getActivity();
    }
    
    protected DataReader data_reader = null;
    protected Favorites favorites = null;

    private FavoritesView view = null;
    /**
     * Null until onCreateOptionsMenu first runs; setupMenu catches and logs the failure if
     * onResume uses it before then.
     */
    private Menu menu = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Items are adjusted on every call, but only the first menu is stored and passed to super.
        setupMenu(menu);
        
        if (this.menu == null) {
            this.menu = menu;
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Hides add, calendar and settings and shows manage; if the menu lacks any of these ids,
     * findItem returns null and the exception is logged, which skips the rest.
     */
    private void setupMenu(Menu menu) {
        try {
            menu.findItem(R.id.action_favorites_add).setVisible(false);
    
            menu.findItem(R.id.action_calendar_add).setVisible(false);
            menu.findItem(R.id.action_settings).setVisible(false);
            menu.findItem(R.id.action_favorites_manage).setVisible(true);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private static final int HANDLE_NEWS_IMAGES = 1;
    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case TLBaseActivity.MSG_ERROR: {
                    Toast.makeText(getContext(), getString(msg.arg1), Toast.LENGTH_SHORT).show();
                    getTLActivity().loadingDismiss();
                } break;
                // Here msg.obj is an already parsed RSSItems object, not a raw string as in the
                // other fragments.
                case HANDLE_NEWS_IMAGES: {
                    listNewsImages((RSSParser.RSSItems) msg.obj);
                } break;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return true;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        setHasOptionsMenu(true);
        
        data_reader = new DataReader(getContext(), new Handler(this));
        favorites = new Favorites(getContext(), data_reader);
        view = new FavoritesView(getContext(), this, favorites);
        return view.getView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_favorites_manage:
                modifyFavorites();
                return(true);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The boolean returned by the view picks the icon: true gives the selected change-order icon
     * and false the plain one.
     */
    private void modifyFavorites() {
        boolean status = view.modifyFavorites();
        if (status) {
            menu.findItem(R.id.action_favorites_manage).setIcon(R.drawable.ic_change_order_selected);
        } else {
            menu.findItem(R.id.action_favorites_manage).setIcon(R.drawable.ic_change_order);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");

        loadFavorites();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        setupMenu(menu);
        reloadFavorites();
    }

    private void loadFavorites() {
        if (view == null)
            view = new FavoritesView(getContext(), this, favorites);
    }

    /**
     * The favorites are redrawn at once, while the images follow only when the RSS reply reaches
     * handleMessage.
     */
    public void reloadFavorites() {
        String url = TLLiveActivity.get_URL_BASE_DATA() + "GetPromos-v4.xml";
        data_reader.readRSS(url, HANDLE_NEWS_IMAGES);
        view.invalidateFavorites();
    }
    
    private void listNewsImages(RSSParser.RSSItems rssItems) {
        view.invalidateNewsImages(rssItems);
    }

}
