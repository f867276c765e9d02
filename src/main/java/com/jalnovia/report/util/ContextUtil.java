package com.jalnovia.report.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ContextUtil {

    /**
     * Whether the activity of that class is on top of this app's running task.
     */
    public static boolean isForeground(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && className.equals(tasks.get(0).topActivity.getClassName());
    }
}
