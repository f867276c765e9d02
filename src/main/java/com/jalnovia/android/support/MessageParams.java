/*
 * Reads typed values out of Bundles, resolving dotted keys through nested Bundles, and builds
 * Bundles from alternating key/value arguments or from JSON. Each getter uses the shared lookup
 * and returns its default when nothing is found or the value has another type, so a stored int
 * read with getString gives the default. fromJson converts nested objects recursively and passes
 * each pair through bundleOf, so the same type dispatch applies.
 */
package com.jalnovia.android.support;

import android.os.Bundle;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Typed reads of message Bundles with defaults, and Bundles built from key/value pairs. A dotted
 * key such as "payload.title" reads "title" in the Bundle stored under "payload".
 */
public class MessageParams {

    private static Object get(Bundle bundle, String key) {
        if (bundle == null) {
            return null;
        }
        // An exact key wins over the dotted path, so a top-level entry named "a.b" hides the
        // nested "b" under "a".
        if (bundle.containsKey(key)) {
            return bundle.get(key);
        }
        // Tries each dot as the split point from left to right: for "a.b.c" it looks up "b.c"
        // inside Bundle "a", then "c" inside Bundle "a.b", returning the first non-null hit. A key
        // starting with a dot never enters the loop, so ".x" only matches exactly.
        for (int dot = key.indexOf('.'); dot > 0; dot = key.indexOf('.', dot + 1)) {
            Object inner = bundle.get(key.substring(0, dot));
            if (inner instanceof Bundle) {
                Object value = get((Bundle) inner, key.substring(dot + 1));
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    public static String getString(Bundle bundle, String key, String defaultValue) {
        Object value = get(bundle, key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public static int getInt(Bundle bundle, String key, int defaultValue) {
        Object value = get(bundle, key);
        // Any Number is narrowed by intValue, so a stored long or double comes back as an int.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static long getLong(Bundle bundle, String key, long defaultValue) {
        Object value = get(bundle, key);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        Object value = get(bundle, key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static Bundle getBundle(Bundle bundle, String key, Bundle defaultValue) {
        Object value = get(bundle, key);
        return value instanceof Bundle ? (Bundle) value : defaultValue;
    }

    public static String[] getStringArray(Bundle bundle, String key, String[] defaultValue) {
        Object value = get(bundle, key);
        return value instanceof String[] ? (String[]) value : defaultValue;
    }

    /**
     * Keys and values alternate: bundleOf("what", 3, "message", bundle).
     */
    public static Bundle bundleOf(Object... keysAndValues) {
        Bundle bundle = new Bundle();
        // The i + 1 bound skips a trailing key that has no value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            // Null is stored as a null String; the key then exists, the lookup returns null
            // without trying dotted paths, and getString gives the default.
            if (value == null || value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Bundle) {
                bundle.putBundle(key, (Bundle) value);
            } else if (value instanceof String[]) {
                bundle.putStringArray(key, (String[]) value);
            } else if (value instanceof Parcelable) {
                bundle.putParcelable(key, (Parcelable) value);
            } else {
                // Any remaining type must be Serializable, or the cast throws ClassCastException.
                bundle.putSerializable(key, (Serializable) value);
            }
        }
        return bundle;
    }

    /**
     * Objects become Bundles and arrays String arrays; numbers keep their JSON type.
     */
    public static Bundle fromJson(JSONObject json) {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof JSONObject) {
                value = fromJson((JSONObject) value);
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                String[] items = new String[array.length()];
                for (int i = 0; i < items.length; i++) {
                    // Each element goes through optString, so numbers and nested objects become
                    // their string text.
                    items[i] = array.optString(i);
                }
                value = items;
            } else if (value == JSONObject.NULL) {
                // Keys whose JSON value is null are left out of the Bundle.
                continue;
            }
            bundle.putAll(bundleOf(key, value));
        }
        return bundle;
    }
}
