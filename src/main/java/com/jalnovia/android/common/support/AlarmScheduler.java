package com.jalnovia.android.common.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Alarms that broadcast an action of this app; one alarm per action.
 */
public class AlarmScheduler {

    private static PendingIntent broadcast(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Replaces any alarm for the action: it fires after intervalMillis, and then every
     * intervalMillis when repeating.
     */
    public static void schedule(Context context, String action, long intervalMillis, boolean repeating) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long first = SystemClock.elapsedRealtime() + intervalMillis;
        if (repeating) {
            manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, intervalMillis, broadcast(context, action));
        } else {
            manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, broadcast(context, action));
        }
    }

    public static void cancel(Context context, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(broadcast(context, action));
    }
}
