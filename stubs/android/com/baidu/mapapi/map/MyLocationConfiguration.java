package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's location display settings (the map renderer can't be had). */
public class MyLocationConfiguration {

    public enum LocationMode {
        NORMAL, FOLLOWING, COMPASS
    }
}
