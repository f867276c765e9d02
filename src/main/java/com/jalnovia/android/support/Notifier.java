/*
 * Posts a notification under the given id through the system NotificationManager; posting again
 * with the same id replaces the one already shown.
 */
package com.jalnovia.android.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class Notifier {

    public static void show(Context context, int id, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
