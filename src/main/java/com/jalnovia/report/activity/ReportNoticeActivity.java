/*
 * Shows a notice page loaded into a WebView from a URL passed in the launching intent, and copies
 * each page title into the header. Page links containing "tada:tel" open the dialer instead of
 * loading. The call button places a call to a fixed number. On Android M and later it does so only
 * once mIsPermissionPhoneCall is set, either by addPermission or by a grant in
 * onRequestPermissionsResult. The continue button opens the next screen based on ID verification.
 * A receiver registered in onResume closes this screen when the report-success broadcast arrives.
 */
package com.jalnovia.report.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovia.report.R;
import com.jalnovia.report.util.PreferenceUtil;

import java.util.ArrayList;

public class ReportNoticeActivity extends BaseActivity {

    private Context mContext;
    private Activity mActivity;
    private TextView tv_header;
    private TextView tv_call_110_now;
    private TextView tv_go_on;
    private WebView web;
    private WebSettings settings;
    private String URL;
    /**
     * Request code sent with requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int SDK_PERMISSION_REQUEST = 127;
    private String permissionInfo;
    /**
     * Starts false, so on M and later the first tap of the call button runs the permission check
     * instead of calling.
     */
    private boolean mIsPermissionPhoneCall;
    private ReportSuccessReceiver mReportSuccessReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_notice);

        // Both fields hold this activity: mActivity is used for permission checks and mContext for
        // preferences and intents.
        mContext = this;
        mActivity = this;
        initView();
        initData();
    }

    private void initView() {
        initHeader();
        tv_call_110_now = (TextView) findViewById(R.id.tv_call_110_now);
        tv_call_110_now.setOnClickListener(this);
        tv_go_on = (TextView) findViewById(R.id.tv_go_on);
        tv_go_on.setOnClickListener(this);
        web = (WebView) findViewById(R.id.web);
        web.setVerticalScrollBarEnabled(false);//即使webview完全打开也不显示右下角滚动条
        settings = web.getSettings();
        // With the wide viewport on, the page's viewport meta tag is honored, and overview mode
        // zooms out to fit the content to the screen width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // initHeader sets the fixed report_notice title first; once a page reports its title, that
        // title replaces it.
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                tv_header.setText(title);
            }
        };
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Example: a link ending in "tada:tel/12345" gives tel "12345" (the text after the
                // last slash), and ACTION_DIAL opens the dialer pre-filled, which needs no
                // permission. Returning true keeps the WebView from trying to load the scheme
                // itself.
                if (url.contains("tada:tel")) {
                    String tel = url.substring(url.lastIndexOf("/") + 1);
                    Uri phoneUri = Uri.parse("tel:" + tel);
                    Intent call = new Intent(Intent.ACTION_DIAL, phoneUri);
                    startActivity(call);
                    return true;
                }
                // Any other URL gets the default handling and loads inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        web.setWebChromeClient(webChromeClient);
    }

    private void initHeader() {
        tv_header = (TextView) findViewById(R.id.tv_header);
        tv_header.setText(getString(R.string.report_notice));
        ImageView iv_back_view = (ImageView) findViewById(R.id.iv_back_view);
        iv_back_view.setVisibility(View.VISIBLE);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        // When the extra is missing or empty, nothing is loaded and the header keeps the
        // report_notice text.
        URL = intent.getStringExtra("login_activity_2_web_view_activity");
        if (!TextUtils.isEmpty(URL)) {
            web.loadUrl(URL);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_call_110_now:
                // From Android M on, ACTION_CALL needs CALL_PHONE granted at runtime. The flag is
                // set in addPermission when the permission is already granted, or once it is granted
                // in the prompt; a tap without it runs the check instead of calling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (mIsPermissionPhoneCall) {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "010-110")));
                    } else {
                        getPermissions();
                    }
                } else {
                    // Below M, CALL_PHONE is granted at install time, so the call is placed
                    // directly.
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "010-110")));
                }
                break;
            case R.id.tv_go_on:
                // Verified users go on to IWillReportPermistionActivity, the others to
                // LoginActivity. Finishing afterwards means Back does not return to this notice.
                if (PreferenceUtil.isIdVerified(mContext)) {
                    startActivity(new Intent(mContext, IWillReportPermistionActivity.class));
                } else {
                    startActivity(new Intent(mContext, LoginActivity.class));
                }
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerChatReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterChatReceiver();
    }

    private void registerChatReceiver() {
        // onResume runs again after returning; drop the previous receiver first
        if (mReportSuccessReceiver != null) {
            unregisterReceiver(mReportSuccessReceiver);
        }
        mReportSuccessReceiver = new ReportSuccessReceiver();
        // The action string must match the sender's exactly; onReceive compares it again before
        // finishing.
        IntentFilter filter = new IntentFilter("com.jalnovia.reportaction_report_success_message");
        registerReceiver(mReportSuccessReceiver, filter);
    }

    private void unregisterChatReceiver() {
        unregisterReceiver(mReportSuccessReceiver);
    }

    /**
     * Inner (non-static) class, so it can finish the enclosing activity.
     */
    class ReportSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.jalnovia.reportaction_report_success_message")) {
                ReportNoticeActivity.this.finish();
            }
        }
    }

    /**
     * 动态获取权限，Android 6.0 新特性
     */
    private void getPermissions() {
        // When CALL_PHONE is already granted, the list stays empty and no prompt appears;
        // addPermission only sets the flag, so the call goes through on the next tap. When it is
        // not granted, the list is non-empty and the system prompt is shown, including after an
        // earlier denial.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<>();
            if (mActivity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CALL_PHONE);
            }
            if (addPermission(permissions, Manifest.permission.CALL_PHONE)) {
                permissionInfo += "Manifest.permission.CALL_PHONE Deny \n";
            }
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
            }
        }
    }

    /**
     * 权限已授予时记录可拨号并返回true；需要说明理由时返回true；否则加入待申请列表并返回false
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果应用没有获得对应权限,则添加到列表中,准备批量申请
            // This is true after the user has denied the permission once without choosing never to
            // be asked again.
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
            permissionsList.add(permission);
            return false;
        } else {
            // Turns the direct-call flag on, as a grant in the prompt does.
            mIsPermissionPhoneCall = true;
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Asked for by a tap on call now: granted, the call is placed, as are later ones.
        if (requestCode == SDK_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mIsPermissionPhoneCall = true;
            // The call starts right after the grant, so the user need not tap again.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "010-110")));
        }
    }
}
