/*
 * Takes one location fix, then runs two searches from it and fills the tab from their callbacks.
 * onCreateView registers this fragment with the reverse geocoder and the POI search and starts the
 * location client. onReceiveLocation stops the client, shows the coordinates, keeps them in mHere
 * and starts both searches. The reverse geocode replaces the coordinates with an address, and the
 * POI search fills the count and the station list, each row measuring its distance from mHere.
 * onDestroyView stops the client if it was created.
 */
package com.jalnovia.report.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.utils.DistanceUtil;
import com.jalnovia.report.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The nearby police stations tab: where the phone is, found as the report form finds it (a fix
 * and its address), and the police stations around it, nearest first.
 */
public class NearByPoliceStationFragment extends BaseFragment implements BDLocationListener, OnGetGeoCoderResultListener,
        OnGetPoiSearchResultListener {

    /** how far around the phone stations are looked for, in metres */
    private static final int SEARCH_RADIUS = 3000;

    private TextView tv_your_location;
    private TextView tv_total;
    private ListView lv_station;
    private LocationClient mLocClient;
    private LatLng mHere;
    /**
     * Created with the fragment, before any view exists, so onCreateView only has to attach the
     * listeners.
     */
    private final GeoCoder mSearch = GeoCoder.newInstance();
    private final PoiSearch mPoiSearch = PoiSearch.newInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_near_by_police_station, container, false);
        ((TextView) view.findViewById(R.id.tv_header)).setText(R.string.near_by_police_station);
        tv_your_location = (TextView) view.findViewById(R.id.tv_your_location);
        tv_total = (TextView) view.findViewById(R.id.tv_total);
        lv_station = (ListView) view.findViewById(R.id.lv_station);
        mSearch.setOnGetGeoCodeResultListener(this);
        mPoiSearch.setOnGetPoiSearchResultListener(this);
        // If setting up or starting the client throws, the location line says so and no fix will
        // arrive. mLocClient may then be null, which onDestroyView checks.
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
        // Stopping on the first fix makes this a one-shot lookup: the searches run once per view
        // creation.
        mLocClient.stop();
        // Coordinates show with six decimals until the reverse geocode answers, for example
        // 31.2304 as 31.230400.
        tv_your_location.setText(String.format("%.6f, %.6f", location.getLatitude(), location.getLongitude()));
        // mHere is set before either search starts, and searchNearby is only called here, so the
        // rows' distance never reads it unset.
        mHere = new LatLng(location.getLatitude(), location.getLongitude());
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(mHere));
        mPoiSearch.searchNearby(new PoiNearbySearchOption().keyword("派出所").location(mHere).radius(SEARCH_RADIUS));
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // isAdded guards against a result arriving after the fragment left its activity; on an
        // error, the coordinates stay shown.
        if (result.error == SearchResult.ERRORNO.NO_ERROR && isAdded()) {
            tv_your_location.setText(result.getAddress());
        }
    }

    @Override
    public void onGetPoiResult(PoiResult result) {
        if (!isAdded()) {
            return;
        }
        // A failed search is shown as zero stations with an empty list rather than leaving the old
        // list.
        List<PoiInfo> stations = result.error == SearchResult.ERRORNO.NO_ERROR ? result.getAllPoi() : new ArrayList<PoiInfo>();
        tv_total.setText(getString(R.string.total_police_station, stations.size()));
        lv_station.setAdapter(new ArrayAdapter<PoiInfo>(getActivity(), R.layout.item_police_station, stations) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_police_station, parent, false);
                }
                PoiInfo station = getItem(position);
                // Under 1000 m the distance shows whole metres, truncated, so 742.9 gives 742.
                // From 1000 m it shows kilometres, so 2450 m is passed as 2.45 to the string
                // resource.
                double distance = DistanceUtil.getDistance(mHere, station.location);
                ((TextView) convertView.findViewById(R.id.tv_police_station_name)).setText(station.name);
                ((TextView) convertView.findViewById(R.id.tv_police_station_address)).setText(station.address);
                ((TextView) convertView.findViewById(R.id.tv_police_station_phone)).setText(station.phoneNum);
                ((TextView) convertView.findViewById(R.id.tv_distance)).setText(distance < 1000
                        ? getString(R.string.meter, (int) distance) : getString(R.string.kelio_meter, distance / 1000));
                return convertView;
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (mLocClient != null) {
            mLocClient.stop();
        }
        super.onDestroyView();
    }
}
