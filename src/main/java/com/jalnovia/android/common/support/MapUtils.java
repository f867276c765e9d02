/*
 * Builds a HashMap from alternating key and value strings.
 */
package com.jalnovia.android.common.support;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

    /**
     * Keys and values alternate: asMap("debug", "false", "crash_file_path", path).
     */
    public static Map<String, String> asMap(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        // An odd trailing key is skipped, and a repeated key keeps its last value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
