package com.jalnovia.android.support;

public class Defaults {

    public static Object valueOrDefault(Object value, Object defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static Object orDefault(Object value, Object defaultValue) {
        return valueOrDefault(value, defaultValue);
    }
}
