/*
 * One-call wrappers over SharedPreferences: each method opens the named file in MODE_PRIVATE and
 * either writes one typed value or reads one with a default. Writes use commit, so they block
 * until stored and report success as a boolean.
 */
package com.jalnovia.android.support;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {

    /**
     * Default sharedPreferences name
     */
    public static String defaultPreferencesName = "com.jalnovia.preferences";

    public static boolean putLongPref(Context context, String preferencesName, String key, long value) {
        // getSharedPreferences returns a cached instance per name within a process, so opening it
        // on each call costs little after the first load.
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putLong(key, value);
        return preferencesEditor.commit();
    }

    public static boolean putStringPref(Context context, String preferencesName, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putString(key, value);
        return preferencesEditor.commit();
    }

    public static boolean putBooleanPref(Context context, String preferencesName, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putBoolean(key, value);
        return preferencesEditor.commit();
    }

    public static long getLongPref(Context context, String preferencesName, String key, long defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        // Returns defValue when the key is absent; a key stored with another type throws
        // ClassCastException.
        return sharedPreferences.getLong(key, defValue);
    }

    public static String getStringPref(Context context, String preferencesName, String key, String defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        // Can return null when null is passed as defValue and the key is absent.
        return sharedPreferences.getString(key, defValue);
    }

    public static boolean getBooleanPref(Context context, String preferencesName, String key, boolean defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean(key, defValue);
    }
}
