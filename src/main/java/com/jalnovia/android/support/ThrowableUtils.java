/*
 * Gives a short label for a throwable: its message, with the simple class name as the default.
 */
package com.jalnovia.android.support;

public class ThrowableUtils {

    public static String describe(Throwable ex) {
        return Defaults.valueOrDefault(ex.getMessage(), ex.getClass().getSimpleName());
    }

}
