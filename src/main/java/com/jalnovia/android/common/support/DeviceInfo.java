/*
 * Static device descriptors: a fixed platform string, the OS release version, and the manufacturer
 * and model joined by one space.
 */
package com.jalnovia.android.common.support;

import android.content.Context;
import android.os.Build;

public class DeviceInfo {

    public static String getPlatform() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
