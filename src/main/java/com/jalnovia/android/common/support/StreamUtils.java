package com.jalnovia.android.common.support;

import java.io.Closeable;

public class StreamUtils {

    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }
}
