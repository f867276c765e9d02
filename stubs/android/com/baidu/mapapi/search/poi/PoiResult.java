package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/** Stand-in for the Baidu search SDK's place search result (the search server can't be had). */
public class PoiResult extends SearchResult {

    private final List<PoiInfo> places;

    public PoiResult(ERRORNO error, List<PoiInfo> places) {
        this.error = error;
        this.places = places;
    }

    public List<PoiInfo> getAllPoi() {
        return places;
    }
}
