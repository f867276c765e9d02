/*
 * Edits one profile field, chosen by an int extra: common address, emergency phone or emergency
 * contact name. initData shows only the matching row, prefilled with the original value.
 * Submitting reads all three boxes and, when the type is phone, checks the phone format; a worker
 * thread then posts the non-empty values with the access token. The reply returns through
 * myHandler, which first runs BaseActivity.parseResult (this may start a token refresh), toasts
 * failures, and on success returns a result and finishes. backWithResult sends the new address or
 * phone back to the caller; the name type returns an intent without a value.
 */
package com.jalnovia.report.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.report.R;
import com.jalnovia.report.http.HttpParam;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.util.FormatUtil;
import com.jalnovia.report.util.PreferenceUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class ChangeMyInfoActivity extends BaseActivity {
    /**
     * Also the getIntExtra fallback, so a missing type extra makes no row visible or prefilled.
     */
    public static final int TYPE_CHANGE_DEFAULT = -1;

    /**
     * These three values are the type codes a caller passes under the type extra key; the switches
     * in initData and backWithResult branch on them.
     */
    public static final int TYPE_CHANGE_ADDRESS = 30001;
    public static final int TYPE_CHANGE_EMERGENCY_PHONE = 30002;
    public static final int TYPE_CHANGE_EMERGENCY_NAME = 30003;

    private final int REQUEST_ID_1 = 1001;
    private TextView tv_login;
    private LinearLayout ll_emergency_name;
    private LinearLayout ll_emergency_phone;
    private LinearLayout ll_common_address;

    private EditText et_emergency_name;
    private EditText et_emergency_phone;
    private EditText et_common_address;

    /**
     * Written on the main thread in changeInfoThreadStart and read by the worker thread it starts.
     */
    private String emergency_name = null;
    private String emergency_phone = null;
    private String address = null;
    // 默认的cahnegetype
    private int changeType = TYPE_CHANGE_DEFAULT;
    //原来数据，用于显示
    private String oriInfo = "";

    private RelativeLayout rl_agree;
    private ImageView iv_aggree;

    private Context mContext;
    /**
     * Only setAgree reads and flips it, to swap the checkbox image.
     */
    private boolean isAgreed;
    /**
     * parseResult runs on every reply before the switch, so a body with errorCode 10001 or 10002
     * starts a token refresh even when the status is 200.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String responseStr = (String) msg.obj;
            parseResult(responseStr);
            switch (msg.what) {
                case -1:
                    Toast.makeText(mContext, responseStr, Toast.LENGTH_SHORT).show();
                    break;
                // Reruns the whole submission with the boxes' current contents.
                case 10009:
                    changeInfoThreadStart();
                    break;
                // 10010 is the what that changeInfo sets on HTTP 200.
                case 10010:
                    backWithResult();
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_info);
        // This class keeps its own private mContext; BaseActivity.onCreate has already set the
        // base class's copy.
        mContext = this;
        initView();
        initData();
    }

    private void initHeader() {
        TextView header = (TextView) findViewById(R.id.tv_header);
        header.setText(getString(R.string.change_info));
        ImageView iv_back_layout = (ImageView) findViewById(R.id.iv_back_view);
        iv_back_layout.setVisibility(View.VISIBLE);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
    }

    private void initView() {
        initHeader();
        ll_common_address = (LinearLayout) findViewById(R.id.ll_common_address);
        ll_emergency_phone = (LinearLayout) findViewById(R.id.ll_emergency_phone);
        ll_emergency_name = (LinearLayout) findViewById(R.id.ll_emergency_name);
        et_emergency_name = (EditText) findViewById(R.id.et_emergency_name);
        et_emergency_phone = (EditText) findViewById(R.id.et_emergency_phone);
        et_common_address = (EditText) findViewById(R.id.et_common_address);
        tv_login = (TextView) findViewById(R.id.tv_login);
        tv_login.setOnClickListener(this);

        rl_agree = (RelativeLayout) findViewById(R.id.rl_agree);
        rl_agree.setOnClickListener(this);
        iv_aggree = (ImageView) findViewById(R.id.iv_aggree);
        mContext = this;
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // The same info key is reused for the value this screen returns in backWithResult.
            changeType = intent.getIntExtra("my_center_fragment_2_change_info_activity_type", -1);
            oriInfo = intent.getStringExtra("my_center_fragment_2_change_info_activity_info");
        }
        // Only the row matching the type is made visible and filled; the other boxes are not
        // touched by initData.
        switch (changeType) {
            case TYPE_CHANGE_ADDRESS:
                ll_common_address.setVisibility(View.VISIBLE);
                et_common_address.setText(oriInfo);
                break;
            case TYPE_CHANGE_EMERGENCY_PHONE:
                ll_emergency_phone.setVisibility(View.VISIBLE);
                et_emergency_phone.setText(oriInfo);
                break;
            case TYPE_CHANGE_EMERGENCY_NAME:
                ll_emergency_name.setVisibility(View.VISIBLE);
                et_emergency_name.setText(oriInfo);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login:
                changeInfoThreadStart();
                break;
            case R.id.iv_back:
                backWithResult();
                finish();
                break;
            case R.id.rl_agree:
                setAgree();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Runs before super so the result is set before the activity finishes.
        backWithResult();
        super.onBackPressed();
    }

    private void setAgree() {
        isAgreed = !isAgreed;
        if (isAgreed) {
            iv_aggree.setImageResource(R.mipmap.agree_checked);
        } else {
            iv_aggree.setImageResource(R.mipmap.agree_nor);
        }
    }

    // 修改信息
    private void changeInfoThreadStart() {
        // All three boxes are read whatever the type; changeInfo then drops the empty ones.
        emergency_name = et_emergency_name.getText().toString().trim();
        emergency_phone = et_emergency_phone.getText().toString().trim();
        address = et_common_address.getText().toString().trim();
        // Recorded before validation and before the request, so a later back press returns these
        // values whether or not the server accepted them.
        mNewCommonAddress = address;
        mNewEmergencyPhone = emergency_phone;
        if (changeType == TYPE_CHANGE_EMERGENCY_PHONE) {
            // Only the phone type is validated; on a format failure a toast is shown and nothing
            // is sent.
            if (!FormatUtil.isMobileNO(emergency_phone)) {
                Toast.makeText(mContext, getString(R.string.phone_format_error), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    changeInfo(emergency_name, emergency_phone, address);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception on the worker thread is reported to the handler as -1 with a
                    // fixed network-error text, which is then toasted.
                    myHandler.sendMessage(myHandler.obtainMessage(-1, "网络异常,请稍后重试"));
                }
            }
        }).start();
    }

    /**
     * Empty values are omitted; for example, address "Main St" with both other boxes empty sends
     * only access_token and permanentAddress.
     */
    private void changeInfo(String emergency_name, String emergency_phone, String address) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", PreferenceUtil.getAuthor(mContext).access_token);
        if (!TextUtils.isEmpty(emergency_name))
            params.put("emergencyContactName", emergency_name);
        if (!TextUtils.isEmpty(emergency_phone))
            params.put("emergencyContactPhone", emergency_phone);
        if (!TextUtils.isEmpty(address))
            params.put("permanentAddress", address);

        // The timestamp and Authorization headers are derived from the same params map that goes
        // into the URL, so both must be built from identical values.
        Map<String, String> headMap = SignUtil.getHeaderMap(params);
        HttpRequest httpRequest = HttpRequest.post(SignUtil.getUrl("https://www.report.example/ApiServer/api/user/info.n", params)).
                contentType("multipart/form-data").
                header("timestamp", headMap.get("timestamp")).
                header("Authorization", headMap.get("Authorization"));
        // code() blocks until the response arrives; this method must stay off the main thread.
        int status = httpRequest.code();
        String responseStr = httpRequest.body();
        Message message = new Message();
        message.obj = responseStr;
        // Success is judged by HTTP status alone; the body's errorCode is only handled later by
        // parseResult.
        if (status == HttpURLConnection.HTTP_OK) {
            message.what = 10010;
        } else {
            message.what = -1;
        }
        myHandler.sendMessage(message);
    }

    private HttpParam mHttpParam;
    private String mNewCommonAddress;
    private String mNewEmergencyPhone;

    /**
     * Always reports RESULT_OK; the name type and the default type add no value extra, so callers
     * must allow it to be missing.
     */
    private void backWithResult() {
        Intent intent = new Intent();
        switch (changeType) {
            case TYPE_CHANGE_ADDRESS:
                intent.putExtra("my_center_fragment_2_change_info_activity_info", mNewCommonAddress);
                break;
            case TYPE_CHANGE_EMERGENCY_PHONE:
                intent.putExtra("my_center_fragment_2_change_info_activity_info", mNewEmergencyPhone);
                break;
        }
        setResult(RESULT_OK, intent);
        // Finishes here, so callers that also call finish or super.onBackPressed close an
        // already-finishing activity.
        finish();
    }
}
