package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

/** Stand-in for the Baidu search SDK's place (the search server can't be had). */
public class PoiInfo {

    public String name;
    public String address;
    public String phoneNum;
    public LatLng location;
}
