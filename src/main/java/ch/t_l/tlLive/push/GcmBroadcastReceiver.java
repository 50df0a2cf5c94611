/*
 * Copies the menu and message extras from the push into a new "message" intent, each only when its
 * BuildConfig flag allows it and the push carries it. When TLLiveActivity reports itself visible,
 * the intent goes out through LocalBroadcastManager. Otherwise the intent's extras are attached to
 * a notification, and tapping it starts TLLiveActivity with them.
 */
package ch.t_l.tlLive.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import ch.t_l.tlLive.BuildConfig;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLLiveActivity;

/**
 * Receives the pushed messages. While the app is visible they go to it at once as the local
 * "message" broadcast; otherwise a notification opens the app with them.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    /**
     * One fixed id, so a new notification replaces one still shown.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent push) {
        Intent message = new Intent("message");
        // An extra the push lacks is left out instead of being set to null.
        if (BuildConfig.PUSH_FOLLOW_MENU && push.hasExtra(TLLiveActivity.MENU))
            message.putExtra(TLLiveActivity.MENU, push.getStringExtra(TLLiveActivity.MENU));
        if (BuildConfig.PUSH_FOLLOW_MESSAGE && push.hasExtra("message"))
            message.putExtra("message", push.getStringExtra("message"));

        if (TLLiveActivity.isActivityVisible()) {
            LocalBroadcastManager.getInstance(TLLiveActivity.getInstance()).sendBroadcast(message);
            return;
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
        // context, not from an activity.
        Intent open = new Intent(context, TLLiveActivity.class).putExtras(message).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The text is the push's own message even when PUSH_FOLLOW_MESSAGE keeps it out of the
        // extras. Request code 0 with FLAG_UPDATE_CURRENT makes the tap carry the newest extras.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_line_alert)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(push.getStringExtra("message"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification.build());
    }
}
