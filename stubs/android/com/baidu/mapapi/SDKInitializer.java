package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK's initializer (the SDK can't be had): it keeps the settings it
 * is given, and the application context that the geocoder stand-in hands to Android's Geocoder.
 */
public class SDKInitializer {

    private static boolean agreed;
    private static CoordType coordType = CoordType.BD09LL;
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setAgreePrivacy(Context context, boolean agree) {
        agreed = agree;
    }

    public static void initialize(Context context) {
        SDKInitializer.context = context.getApplicationContext();
    }

    public static void setApiKey(String apiKey) {
    }

    public static void setCoordType(CoordType type) {
        coordType = type;
    }
}
