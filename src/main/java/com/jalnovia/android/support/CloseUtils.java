/*
 * Closes a Closeable, accepting null and dropping any Exception that close throws.
 */
package com.jalnovia.android.support;

import java.io.Closeable;

public class CloseUtils {

    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }
}
