/*
 * Null-tolerant string checks that answer false rather than throw when an argument is null.
 */
package com.jalnovia.android.support;

public class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEqual(String a, String b) {
        // Two nulls are not equal here: isEqual(null, null) is false.
        return a != null && b != null && a.equals(b);
    }

    public static boolean startsWith(String source, String target) {
        return source != null && target != null &&
                 source.startsWith(target, 0);
    }

}
