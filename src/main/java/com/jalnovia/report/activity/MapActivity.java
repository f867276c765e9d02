/*
 * Picks the position for a case and reverse-geocodes its address. If the starting intent carries a
 * LatLng, onCreate uses it at once; otherwise it starts a Baidu LocationClient, whose first fix
 * stops the client and is used instead. locate shows the coordinates, and a successful geocode
 * result then replaces them with the address. Confirming returns the position with whatever
 * address has arrived, which may still be null.
 */
package com.jalnovia.report.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
 * The place of a case: the position given under "my_serializable_position", or else the phone's
 * own, with its address; confirming returns both ("my_serializable_position", "my_address").
 */
public class MapActivity extends BaseActivity implements BDLocationListener, OnGetGeoCoderResultListener {

	private LatLng mPosition;
	private String mAddress;
	private TextView tv_your_location;
	/**
	 * Created only when no position was given, and this activity registers as its listener only
	 * then, so onReceiveLocation finds it set.
	 */
	private LocationClient mLocClient;
	private final GeoCoder mSearch = GeoCoder.newInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		((TextView) findViewById(R.id.tv_header)).setText(R.string.case_location);
		findViewById(R.id.iv_back_view).setVisibility(View.VISIBLE);
		ImageView back = (ImageView) findViewById(R.id.iv_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		findViewById(R.id.tv_confirm).setOnClickListener(this);
		tv_your_location = (TextView) findViewById(R.id.tv_your_location);
		mSearch.setOnGetGeoCodeResultListener(this);
		// With a given position the early return skips the location client entirely.
		LatLng given = getIntent().getParcelableExtra("my_serializable_position");
		if (given != null) {
			locate(given);
			return;
		}
		try {
			mLocClient = new LocationClient(this);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			mLocClient.setLocOption(option);
			mLocClient.registerLocationListener(this);
			mLocClient.start();
		} catch (Exception e) {
			// If creating or starting the client throws, no position is ever set and confirming
			// only closes the screen.
			Toast.makeText(this, "定位失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void locate(LatLng position) {
		mPosition = position;
		// Six decimals, for example 39.915000, 116.404000, shown until the address arrives.
		tv_your_location.setText(String.format("%.6f, %.6f", position.latitude, position.longitude));
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(position));
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		mLocClient.stop();
		locate(new LatLng(location.getLatitude(), location.getLongitude()));
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// On a geocode error the coordinates stay shown and mAddress keeps its earlier value.
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			mAddress = result.getAddress();
			tv_your_location.setText(mAddress);
		}
	}

	@Override
	public void onClick(View v) {
		// Without a position no result is set, so the caller receives RESULT_CANCELED whichever
		// view was clicked.
		if (v.getId() == R.id.tv_confirm && mPosition != null) {
			Intent data = new Intent();
			data.putExtra("my_serializable_position", mPosition);
			data.putExtra("my_address", mAddress);
			setResult(RESULT_OK, data);
		}
		if (mLocClient != null) {
			mLocClient.stop();
		}
		finish();
	}
}
