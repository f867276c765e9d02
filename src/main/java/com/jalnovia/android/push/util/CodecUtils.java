package com.jalnovia.android.push.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The reversible encoding of values kept in the push service's store.
 */
public class CodecUtils {

    public static String encode(String value) {
        return value == null ? null : Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String value) {
        return value == null ? null : new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
