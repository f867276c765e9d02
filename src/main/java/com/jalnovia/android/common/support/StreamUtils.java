package com.jalnovia.android.common.support;

import com.jalnovia.android.support.CloseUtils;

import java.io.Closeable;

public class StreamUtils {

    public static void closeQuietly(Closeable stream) {
        CloseUtils.close(stream);
    }
}
