/*
 * Shows the notifications tab. onCreateView builds a DataReader whose error messages come back
 * through handleMessage, then a Favorites on that reader, then a NotificationsView on those
 * favorites, in that order because each constructor takes the object before it. Each onResume asks
 * the view to redraw, so returning to the tab refreshes it.
 */
package ch.t_l.tlLive.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.t_l.tlLive.DataReader;
import ch.t_l.tlLive.Favorites;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.TLBaseTTActivity;
import ch.t_l.tlLive.views.NotificationsView;

/**
 * Generates the notifications tab in the gui.
 */
public class NotificationsFragment extends Fragment implements Handler.Callback {
    private static String TAG = "ch.t_l.tlLive.fragments.NotificationsFragment";
    protected DataReader data_reader = null;
    protected Favorites favorites = null;
    private NotificationsView view = null;

    private TLBaseTTActivity getTLActivity() {
        return (TLBaseTTActivity) getActivity();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // arg1 carries a string resource id for the error text; the toast and the loading
        // dismissal sit inside try because the fragment may be detached by then, and a failure is
        // only logged.
        try {
            if (msg.what == TLBaseActivity.MSG_ERROR) {
                Toast.makeText(getContext(), getString(msg.arg1), Toast.LENGTH_SHORT).show();
                getTLActivity().loadingDismiss();
            }
        } catch(Exception e) {
            Log.w(TAG, e);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // The Handler binds to the thread running onCreateView, the main thread, so handleMessage
        // may touch the UI.
        data_reader = new DataReader(getContext(), new Handler(NotificationsFragment.this));
        favorites = new Favorites(getContext(), data_reader);
        view = new NotificationsView(getContext(), favorites);
        return view.getView();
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
        reloadFavorites();
    }

    private void loadFavorites() {
        // Builds a view only when none exists; after onCreateView one already does, so the
        // existing view is kept.
        if(view == null) {
            view = new NotificationsView(getContext(), favorites);
        }
    }

    public void reloadFavorites() {
        view.invalidate();
    }
}
