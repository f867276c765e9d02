package com.jalnovia.android.support;

public class KeyEncoder {

    /**
     * Makes a key safe inside a quoted SQL string literal.
     */
    public static String encode(String key) {
        return key.replace("'", "''");
    }
}
