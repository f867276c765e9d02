package com.jalnovia.report.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnovia.report.R;

/**
 * The report notes (the URL under "login_activity_2_web_view_activity"), to agree to or not; the
 * answer goes back under the same key.
 */
public class WebViewActivity extends BaseActivity {

	private static final String KEY = "login_activity_2_web_view_activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_note);
		((WebView) findViewById(R.id.web)).loadUrl(getIntent().getStringExtra(KEY));
		TextView agree = (TextView) findViewById(R.id.tv_agree);
		TextView disagree = (TextView) findViewById(R.id.tv_disagree);
		agree.setOnClickListener(this);
		disagree.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		setResult(RESULT_OK, new Intent().putExtra(KEY, v.getId() == R.id.tv_agree));
		finish();
	}
}
