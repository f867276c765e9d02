package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/** Stand-in for the Baidu search SDK's geocode result (the search server can't be had). */
public class GeoCodeResult extends SearchResult {
}
