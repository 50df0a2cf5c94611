/*
 * Shows one information page whose title and link come from the fragment arguments. onCreateView
 * builds the DataReader, with a Handler on this fragment, and the InfoDetailsView. Each onResume
 * shows the loading indicator and asks for the HTML at link. The reply arrives as
 * MSG_INFO_DETAIL_READ and is loaded into the view with a base URL made from the link's protocol
 * and host, and then the indicator is dismissed.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.t_l.tlLive.DataReader;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.TLBaseTTActivity;
import ch.t_l.tlLive.views.InfoDetailsView;

import java.net.URL;

public class InfoDetailsFragment extends Fragment
implements Handler.Callback
{
    private static String TAG = InfoDetailsFragment.class.getCanonicalName();
    
    private TLBaseTTActivity getTLActivity() {
        return (TLBaseTTActivity) getActivity();
    }
    
    protected DataReader data_reader = null;

    private InfoDetailsView view = null;

    private String title = null;
    private String link = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	// Adds the main menu items to this screen's menu before the default handling.
    	inflater.inflate(R.menu.menu_main, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    }

    private static final int MSG_INFO_DETAIL_READ = 3;
    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case TLBaseActivity.MSG_ERROR: {
                    Toast.makeText(getContext(), getString(msg.arg1), Toast.LENGTH_SHORT).show();
                    getTLActivity().loadingDismiss();
                } break;
                case MSG_INFO_DETAIL_READ: {
                    displayInfoDetail((String) msg.obj);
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

        data_reader = new DataReader(getContext(), new Handler(this));
        // Both keys must be present; title labels the view and link is both fetched and used to
        // build the base URL.
        title = getArguments().getString("title");
        link = getArguments().getString("link");
        view = new InfoDetailsView(getContext(), title);
        return view.getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");

        loadInfoDetails();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        reloadInfoDetails();
    }

    /**
     * Returns at once when onCreateView has built the view; otherwise it rebuilds the view and
     * fetches the page.
     */
    private void loadInfoDetails() {
        if (view != null)
            return;

        view = new InfoDetailsView(getContext(), title);
        reloadInfoDetails();
    }

    private void reloadInfoDetails() {
        try {
            getTLActivity().loadingShow();
            getTLActivity().trackGA(view);
            data_reader.readHTML(link, MSG_INFO_DETAIL_READ);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public void displayInfoDetail(String html) {
        try {
            URL newsURL = new URL(link);
            view.loadData(html, newsURL.getProtocol() + "://" + newsURL.getHost());
    
            getTLActivity().loadingDismiss();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

}
