package com.jalnovia.report.util;

import android.content.Context;

import com.jalnovia.report.application.NetworkApplication;

/**
 * App-wide flags (the privacy agreement) in one preferences file, through the application context.
 */
public class MySharedpreferences {

    private static final String NAME = "app_flags";

    public static boolean getBoolean(String key) {
        return NetworkApplication.context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        NetworkApplication.context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
}
