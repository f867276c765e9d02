package com.umeng.socialize;

import android.content.Context;

/** Stand-in for Umeng's share API (a sign-in and share service: not rebuilt). */
public class UMShareAPI {

    /** Umeng's common SDK (9.x) looks for this field to tell a share SDK that works with it (7.1.0 on). */
    private static final boolean isZyb = true;

    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }
}
