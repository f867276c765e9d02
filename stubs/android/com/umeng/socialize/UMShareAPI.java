package com.umeng.socialize;

import android.content.Context;

/** Stand-in for Umeng's share API (a sign-in and share service: not rebuilt). */
public class UMShareAPI {

    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }
}
