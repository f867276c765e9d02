package com.umeng.socialize;

/** Stand-in for Umeng's share platform settings (a sign-in and share service: not rebuilt). */
public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setWXFileProvider(String authority) {
    }

    public static void setQQZone(String appId, String appKey) {
    }

    public static void setQQFileProvider(String authority) {
    }
}
