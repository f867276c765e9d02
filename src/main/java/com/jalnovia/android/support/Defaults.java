/*
 * Returns the value unless it is null, and then the given default.
 */
package com.jalnovia.android.support;

public class Defaults {

    public static <T> T valueOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
