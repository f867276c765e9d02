/*
 * Serializes a map into a URL query string.
 */
package com.jalnovia.android.support;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class QueryStrings {
    /**
     * Keys must be Strings and values non-null; both are URL-encoded as UTF-8 and joined in the
     * map's key order, so {a=1, b="x y"} gives "a=1&b=x+y" and an empty map gives "".
     */
    public static String buildQueryString(Map params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Object entry : params.keySet()) {
            String key = (String) entry;
            builder.append("&");
            builder.append(URLEncoder.encode(key, "UTF-8"));
            builder.append("=");
            builder.append(URLEncoder.encode(params.get(key).toString(), "UTF-8"));
        }
        // Drops the leading "&".
        return builder.length() == 0 ? "" : builder.toString().substring(1);
    }
}
