/*
 * Builds and posts the app's notifications. builder gives each one the same channel, icon, title
 * and high priority. createNotification and createErrorNotification add text and auto-cancel, then
 * post through show. getForegroundNotification instead returns an ongoing notification for the
 * caller to use. The id passed to show decides replacement: status types use their type number and
 * errors use their own id.
 */
package com.prisadex.beyond.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * The notifications the app shows, all on the channel DeviceDiscoverService creates.
 */
public class UserNotifications {
    private static final String CHANNEL_ID = "OMI PEMF";
    /**
     * Kept apart from the status ids 1 to 3, so an error replaces only an earlier error and never
     * a status notification.
     */
    private static final int ERROR_NOTIFICATION_ID = 4;

    /**
     * type 1: the program ended, 2: a controller connected, 3: a controller disconnected; each
     * type replaces its own earlier notification. Other types show nothing.
     */
    public static void createNotification(Context context, int type) {
        String text;
        switch (type) {
            case 1:
                text = "Your program has ended.";
                break;
            case 2:
                text = "Controller connected.";
                break;
            case 3:
                text = "Controller disconnected.";
                break;
            default:
                return;
        }
        show(context, type, builder(context, text).setAutoCancel(true).build());
    }

    public static void createErrorNotification(Context context, String message) {
        // BigTextStyle lets a long error message expand beyond the single line of content text.
        show(context, ERROR_NOTIFICATION_ID, builder(context, message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .build());
    }

    public static Notification getForegroundNotification(Context context) {
        return builder(context, "Looking after your controllers.").setOngoing(true).build();
    }

    private static NotificationCompat.Builder builder(Context context, String text) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("OMI Beyond")
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    private static void show(Context context, int id, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
