/*
 * Shows an info page in a WebView. getView inflates the layout, enables JavaScript and turns
 * caching off; loadData or loadUrl then fills the page, and both need getView to have run first.
 * The tracker path ends with the title given to the constructor.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ch.t_l.tlLive.R;

public class InfoDetailsView extends BaseView {
    @Override
    public String getGATrackerURI() {
        return "/" + context.getString(R.string.gai_info) + "/" + title;
    }

    private String title;
    private WebView browser;

    public InfoDetailsView(Context context, String title) {
        super(context);
        this.title = title;
    }

    @Override
    public View getView()
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.view_info_detail, null);
        view.setTag(this);

        browser = (WebView) view.findViewById(R.id.browser_info_detail);
        browser.getSettings().setJavaScriptEnabled(true);

        // With the cache disabled and LOAD_NO_CACHE set, every load fetches from the network
        // instead of reusing stored copies.
        browser.getSettings().setAppCacheEnabled(false);
        browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        return view;
    }

    public void loadData(final String data, final String base_uri)
    {
        // getView() must run first to create browser. The page goes as it was served.
        browser.loadDataWithBaseURL(base_uri, data, "text/html", "UTF-8", null);
    }

    /**
     * Loads with the settings set in getView and has the same precondition as loadData.
     */
    public void loadUrl(final String url)
    {
        browser.loadUrl(url);
    }
}
