package com.baidu.mapapi.search.poi;

/** Stand-in for the Baidu search SDK's place search callback (the search server can't be had). */
public interface OnGetPoiSearchResultListener {

    void onGetPoiResult(PoiResult result);
}
