/*
 * Robolectric tests of push handling. The first test launches with the seeded favorites from
 * FavoritesTest, then checks two calls in the push server's log, read through
 * FavoritesTest.pushCall: the Firebase token registration and the bookmark sync. The second test
 * sends a token broadcast with no active network and checks that the main looper drains. The third
 * test sends messages to a visible screen, where their text appears, and to a paused one, where a
 * notification appears whose tap opens the screen named by the message's menu extra.
 */
package ch.t_l.tlLive.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.fragments.NewsFragment;
import ch.t_l.tlLive.views.FavoritesTest;

import java.util.Locale;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void startRegistersTheFirebaseTokenAndSyncsTheFavoritesWithIt() throws Exception {
        FavoritesTest.launchWithFavorites();
        Application app = RuntimeEnvironment.getApplication();
        // The expected token is whatever sits in the Firebase instance-id preferences, so the test
        // compares against the stored value rather than a fixed one.
        String token = app.getSharedPreferences("com.google.firebase.iid", 0).getString("token", null);
        assertEquals(token, PushUtils.getRegistrationId(app));
        // The register JSON is compared as one string, so field order matters as well as content;
        // model, release and language come from the Robolectric environment.
        assertEquals("{\"action\":\"register\",\"application_version\":\"6.5.2 (65002)\",\"model\":\"" + Build.MODEL
                + "\",\"os\":\"android\",\"version\":\"" + Build.VERSION.RELEASE + "\",\"token\":\"" + token
                + "\",\"language\":\"" + Locale.getDefault().getLanguage() + "\"}", FavoritesTest.pushCall("\"register\""));
        String sync = "{\"action\":\"synchBookmarks\",\"token\":\"" + token + "\",\"line\":[\"109\",\"101\"],"
                + "\"stop\":[\"8592004\",\"8592011\"],\"dir\":[\"1091\",\"1011\"]}";
        assertEquals(sync, FavoritesTest.pushCall(sync));
    }

    @Test
    public void aTokenComingAfterTheScreenClosedOrWithoutNetworkEndsQuietly() throws Exception {
        // An activity is created and destroyed before the real launch, so its receivers and state
        // are gone before the token arrives.
        Robolectric.buildActivity(TLLiveActivity.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        Application app = RuntimeEnvironment.getApplication();
        // As in FavoritesTest.launchWithFavorites, this preference is stored before each launch so
        // the app opens on its main screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("post_splash_version", 1).commit();
        Host.launch(null);
        // With no active network, handling of the new token has to end without reaching the
        // server.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("register").putExtra("gcm_reg_id", "token-2"));
        // The loop is capped at 100 tasks so a task that keeps re-posting itself cannot spin
        // forever. The assertion then requires the queue to have emptied within that cap.
        for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void pushShowsItsMessageInTheVisibleAppElseANotificationOpensItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("post_splash_version", 1).commit();
        Host host = Host.launch(null);
        // Grants the sender permission tied to the C2DM RECEIVE broadcast before any message is
        // sent.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Travaux à Flon"));
        host.settle();
        assertTrue(host.texts().contains("Travaux à Flon"));
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Ligne 99")
                .putExtra("menu", "drawer_menu_item_line99"));
        host.settle();
        assertTrue(host.texts().contains("Ligne 99"));

        Activity hidden = host.activity;
        // Pausing the activity puts the app in the background, so the next message is expected as
        // a notification rather than as on-screen text.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(hidden);
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Nouvelles lignes")
                .putExtra("menu", "drawer_menu_item_news"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification must carry the app's default channel id, and that channel must already
        // exist in the manager.
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("Nouvelles lignes", shadowOf(notification).getContentText().toString());

        // Sending the content intent acts as a tap. settle follows the started activity, so
        // host.activity becomes a new TLLiveActivity showing NewsFragment, as the
        // drawer_menu_item_news extra asks.
        notification.contentIntent.send();
        host.settle();
        assertNotSame(hidden, host.activity);
        assertTrue(host.activity instanceof TLLiveActivity);
        assertTrue(((AppCompatActivity) host.activity).getSupportFragmentManager().findFragmentById(R.id.navContent) instanceof NewsFragment);
    }
}
