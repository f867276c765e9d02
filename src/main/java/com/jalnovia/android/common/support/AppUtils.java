/*
 * Small helpers over the package manager and settings: reading manifest meta-data, getting the
 * device's ANDROID_ID, and starting another package's launcher activity.
 */
package com.jalnovia.android.common.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

public class AppUtils {

    /**
     * A string meta-data value of the application's manifest entry.
     */
    public static String getMetaData(Context context, String name, String defaultValue) {
        // A missing meta-data bundle, a missing key or an unknown package all fall back to
        // defaultValue.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(name) != null) {
                // String.valueOf turns a non-string value, such as a boolean true, into "true".
                return String.valueOf(info.metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return defaultValue;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Starts the package's launcher activity with the given flags and extras.
     */
    public static boolean launchApp(Context context, String packageName, int flags, Bundle extras) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // When the package has no launcher activity or is not installed, this returns false and
        // nothing starts.
        if (intent == null) {
            return false;
        }
        intent.addFlags(flags);
        intent.putExtras(extras);
        context.startActivity(intent);
        return true;
    }
}
