package com.baidu.mapapi.utils;

import android.location.Location;

import com.baidu.mapapi.model.LatLng;

/** Stand-in for the Baidu map SDK's distance helper (the SDK can't be had): Android's Location computes it. */
public class DistanceUtil {

    /** in metres */
    public static double getDistance(LatLng from, LatLng to) {
        float[] metres = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, metres);
        return metres[0];
    }
}
