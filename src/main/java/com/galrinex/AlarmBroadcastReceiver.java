package com.galrinex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the reminder notification that an alarm hands in. NOTIFICATION_ID is both the extra that
 * holds the notification's id and the id of the channel it is posted on.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure is logged and swallowed, so the broadcast still ends normally.
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26. Creating one again with the same id
            // keeps the existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_ID, context.getString(R.string.galrinex_reminder), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            // A missing id extra falls back to 0. A notification with the same id replaces the one
            // already shown.
            notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification);
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }
}
