package com.baidu.mapapi.search.poi;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Baidu search SDK's place search (its server can't be had): a nearby search is
 * handed on to Android's Geocoder as a name search for the keyword; the places within the radius
 * are kept, nearest first, and the result comes back on the main thread.
 */
public class PoiSearch {

    private static final int MAX_RESULTS = 50;

    private OnGetPoiSearchResultListener listener;
    private final Geocoder geocoder = new Geocoder(SDKInitializer.getContext(), Locale.getDefault());

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchNearby(final PoiNearbySearchOption option) {
        final Handler main = new Handler(Looper.getMainLooper());
        geocoder.getFromLocationName(option.keyword, MAX_RESULTS, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> found) {
                List<PoiInfo> near = new ArrayList<>();
                for (Address place : found) {
                    // Address's getLatitude and getLongitude throw where none was set
                    if (!place.hasLatitude() || !place.hasLongitude()) {
                        continue;
                    }
                    PoiInfo poi = new PoiInfo();
                    poi.name = place.getFeatureName();
                    poi.address = place.getAddressLine(0);
                    poi.phoneNum = place.getPhone();
                    poi.location = new LatLng(place.getLatitude(), place.getLongitude());
                    if (DistanceUtil.getDistance(option.location, poi.location) <= option.radius) {
                        near.add(poi);
                    }
                }
                near.sort(Comparator.comparingDouble(poi -> DistanceUtil.getDistance(option.location, poi.location)));
                answer(main, new PoiResult(near.isEmpty() ? SearchResult.ERRORNO.RESULT_NOT_FOUND : SearchResult.ERRORNO.NO_ERROR, near));
            }

            @Override
            public void onError(String message) {
                answer(main, new PoiResult(SearchResult.ERRORNO.NETWORK_ERROR, new ArrayList<>()));
            }
        });
        return true;
    }

    private void answer(Handler main, final PoiResult result) {
        main.post(() -> {
            if (listener != null) {
                listener.onGetPoiResult(result);
            }
        });
    }
}
