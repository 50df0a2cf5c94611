/*
 * Robolectric tests that drive the app through Host, whose launch, back, settle and texts calls
 * start, leave, idle and read the current activity. They cover the post-splash page shown once per
 * version and the menu extra it carries, drawer navigation and titles, the screen kept after
 * recreation, the settings and clubcard launch paths, the rate dialog's thresholds and buttons,
 * and the splash's minimum wait. Analytics events are checked through log lines tagged
 * FirebaseAnalytics.
 */
package ch.t_l.tlLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import ch.t_l.tlLive.fragments.FavoritesFragment;
import ch.t_l.tlLive.fragments.InfosFragment;
import ch.t_l.tlLive.fragments.LinesFragment;
import ch.t_l.tlLive.fragments.NetworkFragment;
import ch.t_l.tlLive.fragments.NewsFragment;
import ch.t_l.tlLive.fragments.NotificationsFragment;
import ch.t_l.tlLive.fragments.RouteFragment;
import ch.t_l.tlLive.fragments.TicketListFragment;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * The default preferences of the test application, the store the post-splash version is read
     * from and written to.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app as a person does once the post-splash page of the stub data was seen. */
    static Host launchMain() {
        // 1 is the version the first test finds stored after the page was shown, so with it set
        // the launch skips the page.
        prefs().edit().putInt("post_splash_version", 1).commit();
        // null launches without a menu extra.
        return Host.launch(null);
    }

    static Fragment content(Host host) {
        // navContent holds the fragment of the screen shown.
        return ((AppCompatActivity) host.activity).getSupportFragmentManager().findFragmentById(R.id.navContent);
    }

    /**
     * Matches by prefix: logged("Clubcard action=Lancement") is true for a message starting with
     * "event Clubcard action=Lancement".
     */
    static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            if (item.msg.startsWith("event " + event))
                return true;
        return false;
    }

    @Test
    public void startShowsThePostSplashOncePerVersionAndKeepsTheMenuExtra() {
        // Fresh preferences hold no post_splash_version, so even a launch with a menu extra shows
        // the post-splash page first.
        Host host = Host.launch("drawer_menu_item_news");
        assertTrue(host.activity instanceof TLPostSplashScreenActivity);
        WebView page = (WebView) host.activity.findViewById(R.id.browser_info_detail);
        assertEquals("http://m.transit.example/data/postsplash_android.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(host.texts().get(0).startsWith("Nouveautés"));
        assertEquals(1, prefs().getInt("post_splash_version", 0));

        // Leaving the page opens the main screen on News, the screen named by the extra kept
        // through the post-splash page.
        host.back();
        assertTrue(host.activity instanceof TLLiveActivity);
        assertTrue(content(host) instanceof NewsFragment);

        // The version is now stored, so this launch goes straight to the main screen on Infos.
        host = Host.launch("drawer_menu_item_infos");
        assertTrue(host.activity instanceof TLLiveActivity);
        assertTrue(content(host) instanceof InfosFragment);
    }

    @Test
    public void mainScreenHasToolbarDrawerAndFavoritesAndEachDrawerItemOpensItsScreen() {
        Host host = launchMain();
        TLLiveActivity main = (TLLiveActivity) host.activity;
        assertNotNull(main.getSupportActionBar());
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nvView);
        // Ten items, eight of which are checked below; settings and clubcard start other
        // activities and are tested separately.
        assertEquals(10, drawer.getMenu().size());
        assertEquals(1, drawer.getHeaderCount());
        assertTrue(content(host) instanceof FavoritesFragment);

        int[] items = { R.id.drawer_menu_item_schedule, R.id.drawer_menu_item_route, R.id.drawer_menu_item_tickets,
                R.id.drawer_menu_item_network, R.id.drawer_menu_item_news, R.id.drawer_menu_item_infos,
                R.id.drawer_menu_item_push, R.id.drawer_menu_item_favorites };
        Class<?>[] screens = { LinesFragment.class, RouteFragment.class, TicketListFragment.class, NetworkFragment.class,
                NewsFragment.class, InfosFragment.class, NotificationsFragment.class, FavoritesFragment.class };
        for (int i = 0; i < items.length; i++) {
            // Acts as a tap on the item; settle lets the fragment transaction run.
            drawer.getMenu().performIdentifierAction(items[i], 0);
            host.settle();
            assertEquals(screens[i], content(host).getClass());
            // The activity title follows the chosen item's title.
            assertEquals(drawer.getMenu().findItem(items[i]).getTitle(), main.getTitle());
        }
    }

    @Test
    public void aRecreatedMainScreenShowsItsScreenAlone() {
        ActivityController<TLLiveActivity> main = Robolectric.buildActivity(TLLiveActivity.class).setup();
        ((NavigationView) main.get().findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.drawer_menu_item_news, 0);
        // Runs the pending fragment transaction before recreating.
        shadowOf(Looper.getMainLooper()).idle();
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one fragment after recreation: the restored News screen, with no second fragment
        // added on top.
        assertEquals(1, main.get().getSupportFragmentManager().getFragments().size());
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.navContent) instanceof NewsFragment);
    }

    @Test
    public void settingsOpenThePreferencesAndClubcardItsAppOrItsStorePage() {
        Host host = launchMain();
        TLLiveActivity main = (TLLiveActivity) host.activity;
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nvView);
        drawer.getMenu().performIdentifierAction(R.id.drawer_menu_item_settings, 0);
        host.settle();
        // After settle, host.activity is the newly started activity.
        assertTrue(host.activity instanceof TLMapPrefsActivity);

        Application app = RuntimeEnvironment.getApplication();
        String pkg = main.getString(R.string.package_clubcard);
        drawer.getMenu().performIdentifierAction(R.id.drawer_menu_item_clubcard, 0);
        // The market URI is started while no resolution check is in force.
        assertEquals("market://details?id=" + pkg, shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(logged("Clubcard action=Telechargement"));

        // no store app: the store's web page
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("example.browser", "example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        drawer.getMenu().performIdentifierAction(R.id.drawer_menu_item_clubcard, 0);
        assertEquals("https://play.google.com/store/apps/details?id=" + pkg, shadowOf(app).getNextStartedActivity().getDataString());

        // With the package's launcher activity registered, the clubcard item starts that app
        // itself and logs "Lancement" instead of "Telechargement".
        ComponentName clubcard = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(clubcard);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(clubcard, launcher);
        drawer.getMenu().performIdentifierAction(R.id.drawer_menu_item_clubcard, 0);
        assertEquals(clubcard, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(logged("Clubcard action=Lancement"));
    }

    @Test
    public void rateDialogShowsAfterTenDaysAndThirtyLaunchesAndLogsEachChoice() throws Exception {
        // AppRate keeps a static singleton; clearing it keeps state from earlier tests out.
        java.lang.reflect.Field singleton = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        long day = 24 * 3600 * 1000L;
        SharedPreferences rate = RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0);
        // Installed 9 days ago with 29 launches: this launch makes 30, but 9 days is under the
        // ten-day threshold, so no dialog shows.
        rate.edit().putLong("android_rate_install_date", System.currentTimeMillis() - 9 * day)
                .putInt("android_rate_launch_times", 29).commit();
        Host host = launchMain();
        assertEquals(30, rate.getInt("android_rate_launch_times", 0));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // At 11 days with the count already at 30, the next launch passes both thresholds and
        // shows the dialog.
        rate.edit().putLong("android_rate_install_date", System.currentTimeMillis() - 11 * day).commit();
        host = Host.launch(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.activity.getString(R.string.rate_dialog_title), shadowOf(dialog).getTitle().toString());
        // Neutral, negative and positive buttons map in order to the "Plus tard", "Jamais" and
        // "Evaluer" events.
        int[] buttons = { AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE };
        String[] events = { "Evaluation action=Plus tard", "Evaluation action=Jamais", "Evaluation action=Evaluer" };
        for (int i = 0; i < buttons.length; i++) {
            if (i > 0) {
                // A click dismisses the dialog, so each later button needs a dialog shown again
                // directly.
                hotchemi.android.rate.AppRate.with(host.activity).showRateDialog(host.activity);
                dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            }
            // The button's label must be among the texts Host reads on screen.
            assertTrue(host.texts().contains(dialog.getButton(buttons[i]).getText().toString()));
            dialog.getButton(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The event name is the failure message, naming the missing one.
            assertTrue(events[i], logged(events[i]));
        }
    }

    @Test
    public void splashWaitsItsMinimumTimeAndGoesToTheMainScreenWhenPostsplashIsMissing() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port.
        ServerSocket server = new ServerSocket(0);
        // Answers each request with an empty 404 and counts it; accept throws once the socket is
        // closed, which ends the thread.
        Thread answering = new Thread(() -> {
            while (true)
                try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                    s.getInputStream().read(new byte[4096]);
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    asked.incrementAndGet();
                } catch (Exception e) {
                    return;
                }
        });
        answering.start();
        String port = System.getProperty("http.proxyPort");
        // Points the HTTP proxy port at the local server; the old value is put back in finally.
        System.setProperty("http.proxyPort", "" + server.getLocalPort());
        try {
            TLSplashScreenActivity splash = Robolectric.buildActivity(TLSplashScreenActivity.class).setup().get();
            // Waits up to 5 seconds, in 50 steps of 100 ms, for the splash's first request.
            for (int i = 0; i < 50 && asked.get() == 0; i++)
                Thread.sleep(100);
            // One more second lets the 404 be handled before the main looper runs its pending
            // tasks.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, asked.get());
            // The answer came, but the minimum wait has not passed on the looper clock, so nothing
            // is started yet.
            assertNull(shadowOf(splash).getNextStartedActivity());

            // Moving the looper clock 2000 ms ahead passes the minimum wait, and the missing
            // post-splash page leads straight to TLLiveActivity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertEquals(TLLiveActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

            TLSplashScreenActivity left = Robolectric.buildActivity(TLSplashScreenActivity.class).setup().get();
            // A splash left with back before its wait ends still makes its request, the second one
            // counted, but starts no activity once the time passes.
            left.onBackPressed();
            for (int i = 0; i < 50 && asked.get() == 1; i++)
                Thread.sleep(100);
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertEquals(2, asked.get());
            assertNull(shadowOf(left).getNextStartedActivity());
        } finally {
            System.setProperty("http.proxyPort", port);
            server.close();
        }
    }
}
