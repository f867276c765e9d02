/*
 * Schedules and cancels repeating alarms that start a given service class at a fixed interval.
 * Both start overloads wrap an Intent for cls and action in a service PendingIntent with request
 * code 0 and FLAG_UPDATE_CURRENT. stopPollingService rebuilds an Intent with the same class and
 * action so that cancel finds that PendingIntent. The first overload also passes a RepliesParam
 * and the saved user id, which it reads through PreferenceUtil.getAuthor.
 */
package com.jalnovia.report.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.jalnovia.report.bean.RepliesParam;

public class PollingUtils {

    // 每隔两秒拉取新消息
    public static final int SECONDS_4_PULL_NEW_MESSAGE = 2;

    // 开始轮询服务
    public static void startPollingService(Context context, RepliesParam param, int seconds, Class<?> cls, String action) {

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, cls);
        intent.putExtra("chat_activity_2_polling_service_param", param);
        // With no saved login, getAuthor supplies an empty user id rather than null.
        intent.putExtra("chat_activity_2_polling_service_user_id", PreferenceUtil.getAuthor(context).userId);

        intent.setAction(action);

        // Extras do not count when Android matches intents, so a second start with the same class
        // and action reuses this PendingIntent and FLAG_UPDATE_CURRENT replaces its extras.
        PendingIntent operation = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The first firing is due at once, at the current elapsed time, and ELAPSED_REALTIME does
        // not wake the device. Setting an alarm for the same PendingIntent replaces the earlier
        // one, so it does not add a second alarm.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), seconds * 1000,
                operation);
    }

    public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, cls);

        intent.setAction(action);

        PendingIntent operation = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), seconds * 1000,
                operation);
    }

    // 取消轮询服务
    public static void stopPollingService(Context context, Class<?> cls, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        // Only the class and action must match, so this cancels alarms set by either start
        // overload.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 取消警报器
        manager.cancel(pendingIntent);
        Log.d("110", "chat server stopPollingService --> ");
    }
}
