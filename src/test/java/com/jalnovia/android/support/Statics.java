package com.jalnovia.android.support;

import java.lang.reflect.Field;

/**
 * Test helper: Robolectric keeps static fields between tests, so singletons and caches are
 * cleared by hand where a test needs a fresh start (as after a process restart).
 */
public class Statics {

    public static void clear(Class<?> type, String... fields) {
        try {
            for (String name : fields) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
