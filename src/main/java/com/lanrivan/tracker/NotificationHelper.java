/*
 * Builds and posts the app's notifications on two channels. A low-importance channel carries the
 * ongoing notification that foreground services show, and a default-importance channel carries
 * sign events. Each builder first makes sure its channel exists, because from Android O a
 * notification on a missing channel is not shown.
 */
package com.lanrivan.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    private static final String CHANNEL_SERVICE = "worktime_service";
    private static final String CHANNEL_EVENT = "worktime_event";
    /**
     * Event ids start at 2001 and grow by one per event, so one event never replaces another. They
     * also stay apart from the foreground id 1002 that DummyVpnService uses.
     */
    private static int nextEventId = 2001;

    private static void ensureChannel(Context ctx, String id, String name, int importance) {
        // Channels exist from Android O; creating one again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Creating a channel again with an existing id keeps the user's settings for that
            // channel.
            nm.createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }

    /** The ongoing notification of a foreground service. */
    public static Notification buildForeground(Context ctx, String title, String text) {
        ensureChannel(ctx, CHANNEL_SERVICE, "后台服务", NotificationManager.IMPORTANCE_LOW);
        return new NotificationCompat.Builder(ctx, CHANNEL_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .build();
    }

    /** Posts a sign event that the user can dismiss; each event gets its own id. */
    public static void notifyEvent(Context ctx, String title, String text) {
        ensureChannel(ctx, CHANNEL_EVENT, "签到通知", NotificationManager.IMPORTANCE_DEFAULT);
        Notification n = new NotificationCompat.Builder(ctx, CHANNEL_EVENT)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.notify(nextEventId++, n);
    }
}
