package com.tencent.tauth;

/** Stand-in for Tencent's open SDK (a sign-in and share service: not rebuilt). */
public class Tencent {

    public static void setIsPermissionGranted(boolean granted) {
    }
}
