package com.jalnovia.report.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.jalnovia.report.R;

/**
 * The nearby police stations tab: where the phone is, found as the report form finds it (a fix
 * and its address), to look for the stations around it.
 */
public class NearByPoliceStationFragment extends BaseFragment implements BDLocationListener, OnGetGeoCoderResultListener {

    private TextView tv_your_location;
    private LocationClient mLocClient;
    private final GeoCoder mSearch = GeoCoder.newInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_near_by_police_station, container, false);
        ((TextView) view.findViewById(R.id.tv_header)).setText(R.string.near_by_police_station);
        tv_your_location = (TextView) view.findViewById(R.id.tv_your_location);
        mSearch.setOnGetGeoCodeResultListener(this);
        try {
            mLocClient = new LocationClient(getActivity());
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            mLocClient.setLocOption(option);
            mLocClient.registerLocationListener(this);
            mLocClient.start();
        } catch (Exception e) {
            tv_your_location.setText("定位失败");
        }
        return view;
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        mLocClient.stop();
        tv_your_location.setText(String.format("%.6f, %.6f", location.getLatitude(), location.getLongitude()));
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(location.getLatitude(), location.getLongitude())));
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (result.error == SearchResult.ERRORNO.NO_ERROR && isAdded()) {
            tv_your_location.setText(result.getAddress());
        }
    }

    @Override
    public void onDestroyView() {
        if (mLocClient != null) {
            mLocClient.stop();
        }
        super.onDestroyView();
    }
}
