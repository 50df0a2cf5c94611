/*
 * Fetches a feed of sections and then one feed per section, and fills an InfoListView of type
 * TYPE_NEWS with them. onResume starts the chain through reloadInfoSections, and its reply comes
 * back through handleMessage to loadInfoSubsections. That method records one pending read per
 * section and starts those reads. listInfoSubsection receives each subsection reply, or a failed
 * subsection read, and counts down. At zero it redraws the list and, if the fragment is still
 * attached, dismisses loading. The DataReader and its Handler come from onCreateView, which
 * therefore has to run before onResume.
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
import ch.t_l.tlLive.RSSParser;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.TLBaseTTActivity;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.views.InfoListView;

public class NewsFragment extends Fragment implements Handler.Callback {
    private static String TAG = NewsFragment.class.getName();
    protected DataReader data_reader = null;

    private InfoListView view = null;

    /**
     * Subsection reads not yet answered. loadInfoSubsections sets it to the section count, and the
     * final redraw waits for it to reach zero.
     */
    private Integer info_sections_readers = 0;

    private static final int MSG_INFO_SECTIONS_READ = 1;
    private static final int MSG_INFO_SUBSECTION_READ = 2;
    private static final int MSG_INFO_DETAIL_READ = 3;

    /**
     * Yields null whenever the fragment has no activity, and throws if the host is not a
     * TLBaseTTActivity.
     */
    private TLBaseTTActivity getTLActivity() {
        return (TLBaseTTActivity) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean handleMessage(Message message) {
        try {
            switch (message.what) {
                case MSG_INFO_SECTIONS_READ:
                    loadInfoSubsections((RSSParser.RSSItems) message.obj);
                    break;
                case MSG_INFO_SUBSECTION_READ:
                    listInfoSubsection((RSSParser.RSSItems) message.obj, message.arg1);
                    break;
                case TLBaseActivity.MSG_ERROR: { // Print Toast in case of reading error
                    // The error text is looked up with arg1 as a string resource id.
                    Toast.makeText(getContext(), getString(message.arg1), Toast.LENGTH_SHORT).show();
                    getTLActivity().loadingDismiss();
                    // A failed subsection read is still answered, so the other sections get listed.
                    if ((" (" + MSG_INFO_SUBSECTION_READ + ")").equals(message.obj))
                        listInfoSubsection(null, 0);
                    break;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // A main-thread Handler that calls back handleMessage for every reply this reader sends.
        data_reader = new DataReader(getContext(), new Handler(this));
        // Built here, so the later loadInfoSections check finds a view and keeps it.
        view = new InfoListView(getContext(), InfoListView.TYPE.TYPE_NEWS);
        return view.getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        loadInfoSections();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Each resume starts a full reload of sections and subsections.
        reloadInfoSections();
    }

    private void loadInfoSections() {
        if (this.view != null) {
            return;
        }
        // Instanciate List for the first time
        this.view = new InfoListView(getContext(), InfoListView.TYPE.TYPE_NEWS);
    }

    private void reloadInfoSections() {
        try {
            getTLActivity().loadingShow();
            getTLActivity().trackGA(view);
            String url = TLLiveActivity.get_URL_BASE_DATA() + "GetActusSubSections-v4.xml";
            this.data_reader.readRSS(url, MSG_INFO_SECTIONS_READ);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Example: two sections set the counter to 2 and start two reads, each tagged with its
     * title_hash. That hash comes back as arg1 and tells listInfoSubsection which section the
     * items belong to.
     */
    private void loadInfoSubsections(RSSParser.RSSItems rss_items) {
        // Init list with sections
        this.view.setSections(rss_items);
        synchronized (this.info_sections_readers) {
            // One pending read per section. With no sections nothing is read, so the empty list
            // is shown and loading dismissed below.
            this.info_sections_readers = rss_items.size();
        }
        // Load subsections items
        for (int i=0; i<info_sections_readers; i++) {
            RSSParser.RSSItem rss_item = rss_items.get(i);
            // Gives each section an empty subsection first, so a section whose read fails still
            // appears.
            this.view.setSubsection(rss_item.title_hash, new RSSParser.RSSItems());
            // Here a section's link is used as the complete feed URL, whereas InfosFragment builds
            // the URL from the data base URL.
            String url = rss_item.link;
            this.data_reader.readRSS(url, MSG_INFO_SUBSECTION_READ, rss_item.title_hash);
        }
        if (info_sections_readers == 0) {
            this.view.invalidateInfo();
            getTLActivity().loadingDismiss();
        }
    }
    /**
     * A null list, from the error path, only lowers the count. With two sections, the second
     * answer takes the count from 1 to 0 and triggers the single redraw.
     */
    private void listInfoSubsection(RSSParser.RSSItems rss_items, int title_hash) {
        try {
            if (rss_items != null)
                this.view.setSubsection(title_hash, rss_items);
            synchronized (this.info_sections_readers) {
                this.info_sections_readers--;
                if (this.info_sections_readers == 0) {
                    this.view.invalidateInfo();
                    // The list is redrawn in any case, but loading is dismissed only while an
                    // activity is attached, because getActivity returns null after detachment.
                    if (getTLActivity() != null) {
                        getTLActivity().loadingDismiss();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

}
