/*
 * Cancels one posted notification of this app by its id, through the system notification manager.
 */
package com.jalnovia.android.common.support;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils {

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }
}
