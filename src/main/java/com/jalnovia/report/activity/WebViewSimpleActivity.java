/*
 * Shows a web page under a header title, both taken from intent extras, with a back arrow that
 * closes the screen.
 */
package com.jalnovia.report.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovia.report.R;

/**
 * Shows the page of the extra "webvew_url" under the title of "webvew_header_title" (the user
 * agreement and the privacy policy).
 */
public class WebViewSimpleActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		TextView header = (TextView) findViewById(R.id.tv_header);
		header.setText(getIntent().getStringExtra("webvew_header_title"));
		findViewById(R.id.iv_back_view).setVisibility(View.VISIBLE);
		ImageView back = (ImageView) findViewById(R.id.iv_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		WebView webView = (WebView) findViewById(R.id.wv_webview);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("webvew_url"));
	}

	@Override
	public void onClick(View v) {
		// The id check keeps any other view that routes clicks here from closing the screen.
		if (v.getId() == R.id.iv_back) {
			finish();
		}
	}
}
