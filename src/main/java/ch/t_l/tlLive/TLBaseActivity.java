/*
 * Shared base for the app's screens. It creates a message handler and a DataReader that posts its
 * results back to that handler, keeps one loading dialog and one reusable alert dialog, and runs
 * back navigation through a ViewFlipper page stack. A subclass must set flipper before
 * flipper_page rises above zero, and it handles the read results in handleMessage, which returns
 * false here. Each time a page is shown through back navigation, its BaseView tag is reported to
 * Firebase Analytics as the current screen.
 */
package ch.t_l.tlLive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewFlipper;

import ch.t_l.tlLive.views.BaseView;

import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class TLBaseActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, Handler.Callback {

    //--- API ---
    public static final int MSG_ERROR = -1;
    public static final int MSG_REGISTER = 42;
    protected static final int MSG_DISCARD = -99;
    protected static final int MSG_TRAFFIC_READ = 100;
    protected static final int MENU_GLOBAL_PREFS = 1;
    protected static final int MENU_MAP_PREFS = 2;
    protected ViewFlipper flipper = null;
    protected int flipper_page = 0;
    protected DataReader data_reader = null;
    protected AlertDialog alert_dialog = null;
    protected Handler msg_handler = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    //--- Dialogs ---
    private ProgressDialog dialog_loading = null;
    private String text_loading = null;

    protected void listTrafficAlerts(int api_base_id, String route) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //--- Data handling ---
        text_loading = getString(R.string.label_loading);
        msg_handler = new Handler(this);
        // The handler is created first because DataReader is given it to post results, which then
        // arrive in handleMessage.
        data_reader = new DataReader(getApplicationContext(), msg_handler);

        //--- Analytics hook ---
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing both dialogs here means no dialog stays attached to the destroyed activity.
        loadingDismiss();
        if (alert_dialog != null) alert_dialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Page 0 is the root, so the default back behaviour applies there instead of flipping.
        if (flipper_page <= 0) {
            super.onBackPressed();
            return;
        }
        // The page being left is captured before showPrevious so it can be removed after the flip.
        // The page now visible is then reported to analytics.
        View current_view = flipper.getCurrentView();
        flipper_page--;
        flipper.showPrevious();
        flipper.removeView(current_view);
        trackGA(flipper.getCurrentView());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_GLOBAL_PREFS, Menu.NONE, R.string.label_global_prefs).setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        switch (item_id) {
            default:
                break;

            case MENU_GLOBAL_PREFS:
                showGlobalPrefs();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showGlobalPrefs() {
    }

    protected void loadTrafficAlerts(int api_base_id, String route) {
        String url = TLLiveActivity.get_URL_BASE_RCS() + "Messages?r=" + route;
        // The message code carries the caller's id: api_base_id 2 gives 102, so a handler
        // subtracts MSG_TRAFFIC_READ to recover it.
        data_reader.readJSON(url, MSG_TRAFFIC_READ + api_base_id);
    }

    public void loadingShow() {
        loadingShow(text_loading);
    }

    public void loadingShow(String text) {
        // An open dialog is closed and replaced, so only one loading dialog is ever tracked.
        if (dialog_loading != null) {
            loadingDismiss();
        }
        dialog_loading = ProgressDialog.show(this, "", text);
    }

    public void loadingShowCancellable() {
        // Unlike loadingShow, an existing dialog is kept rather than replaced. Cancelling the new
        // one calls onCancel, which does nothing here.
        if (dialog_loading != null) {
            return;
        }
        dialog_loading = ProgressDialog.show(this, "", text_loading, true, true, this);
    }

    public void loadingDismiss() {
        if (dialog_loading == null) {
            return;
        }
        dialog_loading.dismiss();
        // Clearing the reference makes repeated dismiss calls harmless and lets
        // loadingShowCancellable open a new dialog.
        dialog_loading = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    public void alert(int resId) {
        alert(resId, null);
    }

    protected void alert(String message) {
        alert(message, null);
    }

    protected void alert(int resId_text, DialogInterface.OnClickListener onClick_ok) {
        String text = getString(resId_text);
        alert(text, onClick_ok);
    }

    protected void alert(String text, DialogInterface.OnClickListener onClick_ok) {
        // The dialog is built once and reused. Each call replaces its message and OK listener, so
        // a second alert overwrites the first, even while it is showing.
        if (alert_dialog == null) {
            alert_dialog = new AlertDialog.Builder(this).setTitle("tl Live").create();
        }
        alert_dialog.setButton(getString(android.R.string.ok), onClick_ok);
        alert_dialog.setMessage(text);
        alert_dialog.show();
    }

    protected void trackGA(View view) {
        Object tag = view.getTag();
        // Pages without a BaseView tag are not reported.
        if (tag != null && tag instanceof BaseView) {
            BaseView view_base = (BaseView) tag;
            trackGA(view_base);
        }
    }

    public void trackGA(String eventName, String id, String data) {
        Bundle bundle = new Bundle();
        // The id is logged under "action" and the data under "label".
        bundle.putString("action", id);
        bundle.putString("label", data);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public void trackGA(BaseView view) {
        String trackerURI = view.getGATrackerURI();
        mFirebaseAnalytics.setCurrentScreen(this, trackerURI, null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
