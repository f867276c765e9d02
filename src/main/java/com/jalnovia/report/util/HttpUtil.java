package com.jalnovia.report.util;

import android.app.Activity;
import android.widget.Toast;

public class HttpUtil {

    /**
     * Whether the phone is online; if not, the user is told so.
     */
    public static boolean netWorkStatus(Activity activity) {
        boolean online = NetworkUtil.isOnline(activity);
        if (!online) {
            Toast.makeText(activity, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
        }
        return online;
    }
}
