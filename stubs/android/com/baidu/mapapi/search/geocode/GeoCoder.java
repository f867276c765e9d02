/*
 * Each reverse lookup runs Android's Geocoder on a new thread and posts the result to the main
 * looper. The Geocoder takes SDKInitializer's context, so initialize must run before newInstance.
 */
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Baidu search SDK's geocoder (its server can't be had): reverse geocoding is
 * handed on to Android's Geocoder, off the main thread, and the result comes back on it.
 */
public class GeoCoder {

    private OnGetGeoCoderResultListener listener;
    private final Geocoder geocoder = new Geocoder(SDKInitializer.getContext(), Locale.getDefault());

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ReverseGeoCodeResult result;
            try {
                List<Address> found = geocoder.getFromLocation(option.location.latitude, option.location.longitude, 1);
                if (found == null || found.isEmpty()) {
                    result = new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
                } else {
                    StringBuilder address = new StringBuilder();
                    for (int i = 0; i <= found.get(0).getMaxAddressLineIndex(); i++) {
                        address.append(found.get(0).getAddressLine(i));
                    }
                    result = new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, address.toString());
                }
            } catch (Exception e) {
                result = new ReverseGeoCodeResult(SearchResult.ERRORNO.NETWORK_ERROR, null);
            }
            final ReverseGeoCodeResult answer = result;
            main.post(() -> {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(answer);
                }
            });
        }, "GeoCoder").start();
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
