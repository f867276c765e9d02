/*
 * Passes the check straight to NetworkUtils.isNetworkAvailable with the given context.
 */
package com.jalnovia.report.util;

import android.content.Context;

import com.jalnovia.android.common.support.NetworkUtils;

public class NetworkUtil {

    public static boolean isOnline(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
