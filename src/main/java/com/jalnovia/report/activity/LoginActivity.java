/*
 * Runs the phone-number and SMS-code login screen. onCreate builds the views, and initData sends
 * an already logged-in user straight on to IdVerifyActivity. Tapping the code button checks the
 * number, then runs a signed GET on a worker thread; the result comes back through myHandler on
 * the main thread, which starts the resend countdown. Tapping login checks the fields and the
 * agreement, then runs a signed token POST on a worker thread. That request saves the Author,
 * picks the next screen from statusId and finally binds the push client id. Agreement from the
 * note page returns through onActivityResult under request code 20005.
 */
package com.jalnovia.report.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.report.R;
import com.jalnovia.report.bean.Author;
import com.jalnovia.report.http.HttpParam;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.util.CountDownTimerUtils;
import com.jalnovia.report.util.FormatUtil;
import com.jalnovia.report.util.PreferenceUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each clickable view registers this activity as its listener, so the overridden onClick
 * dispatches every tap by view id.
 */
public class LoginActivity extends BaseActivity {

    private EditText et_phone;//手机号输入框
    private EditText et_verify_code;//验证码输入框
    private TextView tv_get_verify_code;//获取验证吗

    private TextView tv_login;//登录
    private TextView tv_service_text;//服务协议
    private TextView tv_protocol_text;//隐私政策
    private CheckBox cbAgreeProtocol;//同意

    private HttpParam mHttpParam;

    /**
     * Worker threads also use this for toasts, preferences and starting activities, not only the
     * UI code.
     */
    private Context mContext;

    private RelativeLayout rl_agree;
    private ImageView iv_aggree;
    private final int REQUEST_ID_1 = 1001;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must be set before initData, which reads the stored author through it.
        mContext = this;
        initView();
        initData();
    }

    /*
     * 初始化控件
     * */
    private void initView() {
        initHeader();
        //输入框
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_verify_code = (EditText) findViewById(R.id.et_verify_code);

        //获取验证码
        tv_get_verify_code = (TextView) findViewById(R.id.tv_get_verify_code);
        tv_get_verify_code.setOnClickListener(this);
        //登录
        tv_login = (TextView) findViewById(R.id.tv_login);
        tv_login.setOnClickListener(this);
        //服务协议
        tv_service_text = (TextView) findViewById(R.id.tv_service_text);
        tv_service_text.setOnClickListener(this);
        // Underlines the agreement texts so they read as links; the paint flags are set, not added
        // to.
        tv_service_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        //隐私政策
        tv_protocol_text = (TextView) findViewById(R.id.tv_protocol_text);
        tv_protocol_text.setOnClickListener(this);
        tv_protocol_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        //同意
        rl_agree = (RelativeLayout) findViewById(R.id.rl_agree);
        rl_agree.setOnClickListener(this);
        iv_aggree = (ImageView) findViewById(R.id.iv_aggree);
        cbAgreeProtocol = (CheckBox) findViewById(R.id.cb_agree_protocol);

        mContext = this;

        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so each keystroke on non-empty text not starting with "1"
                // shows the toast again; for example, typing "2" then "3" shows it twice.
                if (!TextUtils.isEmpty(s.toString()) && !s.toString().startsWith("1")) {
                    Toast.makeText(mContext, getString(R.string.phone_input_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once FormatUtil.isMobileNO accepts the text, the code button gets the active
                // colours; this listener only ever sets that style and never puts the old one
                // back.
                if (!TextUtils.isEmpty(s.toString()) && FormatUtil.isMobileNO(s.toString())) {
                    tv_get_verify_code.setBackgroundResource(R.color.color_00267d);
                    tv_get_verify_code.setTextColor(Color.WHITE);
                }
            }
        });
    }

    private void initHeader() {
        TextView tv_center = (TextView) findViewById(R.id.tv_header);
        tv_center.setText(getString(R.string.login));

        ((ImageView) findViewById(R.id.iv_back_view)).setVisibility(View.VISIBLE);

        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);

        iv_back.setOnClickListener(this);
    }

    /*
     * 初始化数据
     * */
    private void initData() {

        // A token left by an earlier login skips this screen; finish keeps the login page off the
        // back stack.
        if (!TextUtils.isEmpty(PreferenceUtil.getAuthor(mContext).access_token)) {
            //已登录
            startActivity(new Intent(mContext, IdVerifyActivity.class));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Leaving by the header back icon clears the stored author, so a later visit
                // starts logged out.
                PreferenceUtil.deleteAuthor(mContext);
                finish();
                break;
            case R.id.tv_service_text:
                jumpToWebPage("https://www.report-service.example/html/UserProtocol.html", "用户协议");
                break;
            case R.id.tv_protocol_text:
                jumpToWebPage("https://www.report-service.example/html/PrivacyPolicy.html", "隐私政策");
                break;
            case R.id.rl_agree:
                setAgree();
                break;
            case R.id.tv_get_verify_code:
                // The number is checked again on tap, because the button stays enabled whatever
                // the text format.
                if (FormatUtil.isMobileNO(et_phone.getText().toString().trim())) {
                    getVerifyCodeThreadStart();
                } else {
                    Toast.makeText(mContext, getString(R.string.phone_format_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_login:
                // The checkbox is read fresh at each login tap, replacing whatever setAgreed
                // stored earlier.
                isAgreed = cbAgreeProtocol.isChecked();
                String phone = et_phone.getText().toString().trim();
                String verify = et_verify_code.getText().toString().trim();

                // Checks run in order: phone, then code, then agreement. The first one that fails
                // shows a toast and returns before any network call.
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(mContext, getString(R.string.please_input_phone), Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(verify)) {
                    Toast.makeText(mContext, getString(R.string.please_input_verify_code), Toast.LENGTH_SHORT).show();
                    return;
                } else if (!isAgreed) {
                    Toast.makeText(mContext, getString(R.string.agreed_protocol), Toast.LENGTH_SHORT).show();
                    return;
                }
                //登录
                postVerifyCodeThreadStart();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // System back behaves like the header back icon: the stored author is cleared, then the
        // screen closes.
        PreferenceUtil.deleteAuthor(mContext);
        finish();
    }

    /*跳转web 加载协议页面*/
    private void jumpToWebPage(String url, String title) {
        // The extra keys are spelled exactly as written here, so whatever reads them must use the
        // same spelling.
        Intent intentSave = new Intent(LoginActivity.this, WebViewSimpleActivity.class);
        intentSave.putExtra("webvew_url", url);
        intentSave.putExtra("webvew_header_title", title);
        startActivity(intentSave);
    }

    private void setAgree() {
        // One key names both the asset page sent out and the boolean read back in
        // onActivityResult; 20005 is the request code matched there.
        Intent intentSave = new Intent(mContext, WebViewActivity.class);
        intentSave.putExtra("login_activity_2_web_view_activity", "file:///android_asset/report_note.html");
        startActivityForResult(intentSave, 20005);
    }

    private void getVerifyCodeThreadStart() {
        // The button is disabled before the request so repeated taps cannot start parallel
        // requests. The handler enables it again when any message arrives, a failure included.
        setVerifyEnabled(false);
        // Android does not allow network calls on the main thread, so the request runs here and
        // hands its result to myHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getVerifyCode();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while building or sending the request becomes a -1 message
                    // with a fixed text. The handler shows that text and re-enables the button.
                    myHandler.sendMessage(myHandler.obtainMessage(-1, "网络异常,请稍后重试"));
                }
            }
        }).start();
    }

    private void getVerifyCode() {
        Map<String, String> getMap = new HashMap<>();
        getMap.put("mdn", et_phone.getText().toString().trim());
        // The timestamp and Authorization headers are derived from the same map that
        // SignUtil.getUrl puts into the query string, so both calls must get identical parameters.
        Map<String, String> headerMap = SignUtil.getHeaderMap(getMap);
        String url = SignUtil.getUrl("https://www.report-service.example/AuthServer/oauth/loginSmsCode.n", getMap);
        HttpRequest request = HttpRequest.get(url).header("timestamp", headerMap.get("timestamp"))
                .header("Authorization", headerMap.get("Authorization"));
        // code() sends the request and blocks until the status arrives; body() then reads the
        // response text.
        int code = request.code();
        String body = request.body();
        Message message = new Message();
        message.obj = body;
        // Only HTTP 200 becomes 10001. Any other status becomes -1 and carries the server body, so
        // a 500 reply shows its body as the toast.
        if (code == HttpURLConnection.HTTP_OK) {
            message.what = 10001;
        } else {
            message.what = -1;
        }
        myHandler.sendMessage(message);
    }

    private void postVerifyCodeThreadStart() {
        // Unlike the code request, failures here go straight to a toast via runOnUiThread rather
        // than through myHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    postVerifyCode();
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(mContext, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show());
                }
            }
        }).start();
    }

    private void postVerifyCode() {
        Map<String, String> getMap = new HashMap<>();
        // This grant type is sent along with the code and phone; all three are both signed and
        // placed in the URL.
        getMap.put("grant_type", "sms_code_with_register");
        getMap.put("code", et_verify_code.getText().toString().trim());
        getMap.put("mdn", et_phone.getText().toString().trim());
        Map<String, String> headerMap = SignUtil.getHeaderMap(getMap);
        String url = SignUtil.getUrl("https://www.report-service.example/AuthServer/oauth/token.n", getMap);
        HttpRequest request = HttpRequest.post(url).header("timestamp", headerMap.get("timestamp"))
                .header("Authorization", headerMap.get("Authorization"));
        int code = request.code();
        String body = request.body();
        // A non-200 status shows "验证失败" and logs the body, with no message to the handler.
        if (code == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject jsonObject = new JSONObject(body);
                // getString throws when access_token is missing. The catch below then shows the
                // same failure as a refused code.
                if (!TextUtils.isEmpty(jsonObject.getString("access_token"))) {
                    //验证成功
                    Author author = new Author(jsonObject.optString("access_token"), jsonObject.optString("refresh_token"),
                            jsonObject.optString("statusId"), jsonObject.optLong("expires_in"), jsonObject.optString("userId"));
                    // The author is saved before statusId is checked, so every outcome keeps the
                    // token except PARTY_DISABLED, which deletes it.
                    PreferenceUtil.saveAuthor(mContext, author);
                    String statusId = jsonObject.optString("statusId");
                    // optString returns an empty string when statusId is absent, so these equals
                    // calls cannot throw. A status matching none of the three branches keeps the
                    // saved author and leaves the user on this screen.
                    if (statusId.equals("PARTY_ENABLED")) {
                        //已验证
                        PreferenceUtil.saveIsIdVerified(mContext, true);
                        startActivity(new Intent(mContext, IWillReportPermistionActivity.class));
                        finish();
                        //发送广播，通知验证成功
                        Intent broadIntent = new Intent();
                        // finish only schedules the teardown, so the broadcast below still goes
                        // out after it.
                        broadIntent.setAction("com.jalnovia.reportaction_verify_succeed");
                        sendBroadcast(broadIntent);
                    } else if (statusId.equals("PARTY_DISABLED")) {
                        //禁用: the login is not kept
                        PreferenceUtil.deleteAuthor(mContext);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, getString(R.string.forbid), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (statusId.equals("PARTY_NO_AUTHENTICATION")) {
                        //未实名认证
                        startActivity(new Intent(mContext, IdVerifyActivity.class));
                        finish();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(mContext, "验证失败", Toast.LENGTH_SHORT).show());
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "验证失败", Toast.LENGTH_SHORT).show();
                }
            });
            Log.d("110", "验证失败" + body);
        }

        // Reached after every outcome, failures and the caught exception included, and still on
        // the worker thread. reportRecord returns early when no token is stored.
        reportRecord(this, PreferenceUtil.getWoPushClientId(this));
    }

    /**
     * Binds the push client id to the logged-in account. It is called only from the login worker
     * thread, because the request blocks.
     */
    private void reportRecord(final Context context, final String woPushClientId) {
        Map<String, String> getMap = new HashMap<>();
        String access_token = PreferenceUtil.getAuthor(context).access_token;
        if (TextUtils.isEmpty(access_token)) {
            return;
        }
        getMap.put("access_token", access_token);
        getMap.put("pushClientId", woPushClientId);
        Map<String, String> headerMap = SignUtil.getHeaderMap(getMap);
        String url = SignUtil.getUrl("https://www.report-service.example/ApiServer/api/push/bind.n", getMap);
        HttpRequest request = HttpRequest.post(url).contentType("application/x-www-form-urlencoded").header("timestamp", headerMap.get("timestamp"))
                .header("Authorization", headerMap.get("Authorization"));
        int code = request.code();
        String body = request.body();
        Message message = new Message();
        message.obj = body;
        if (code == HttpURLConnection.HTTP_OK) {
            // 10002 and 10021 hit the default branch of myHandler, so only the button re-enable
            // and parseResult run for them.
            message.what = 10002;
        } else {
            message.what = 10021;
        }
        myHandler.sendMessage(message);

    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so handleMessage may touch views.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs first for every message, including the push-bind codes, undoing the disable
            // done before the code request.
            setVerifyEnabled(true);
            String result = (String) msg.obj;
            // parseResult receives every body, successful or not; for a -1 from an exception it
            // gets the fixed network-error text.
            parseResult(result);
            switch (msg.what) {
                case 10001:
                    //验证码发送成功
                    new CountDownTimerUtils(tv_get_verify_code, mContext, 60000L, 1000L).start();
                    break;
                case -1:
                    //失败
                    Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                    // A failed request also starts the same 60-second countdown after its toast.
                    new CountDownTimerUtils(tv_get_verify_code, mContext, 60000L, 1000L).start();
                    break;
                default:
                    break;
            }
        }


    };

    private void setVerifyEnabled(boolean enabled) {
        tv_get_verify_code.setEnabled(enabled);
    }

    /**
     * Starts true, but the login tap overwrites it from the checkbox before the value is checked.
     */
    private boolean isAgreed = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request 20005 changes the agreement; a cancelled page leaves the
        // current state, while OK with null data counts as not agreed.
        if (resultCode == RESULT_OK) {
            if (requestCode == 20005) {
                if (data == null) {
                    setAgreed(false);
                    return;
                }
                boolean isAgreed = data.getBooleanExtra("login_activity_2_web_view_activity", false);
                setAgreed(isAgreed);
            }
        }
    }

    /**
     * Keeps the login button's enabled state and the agreement icon in step with the flag.
     */
    private void setAgreed(boolean isAgreed) {
        this.isAgreed = isAgreed;
        if (isAgreed) {
            tv_login.setEnabled(true);
            iv_aggree.setImageResource(R.mipmap.agree_checked);
        } else {
            tv_login.setEnabled(false);
            iv_aggree.setImageResource(R.mipmap.agree_nor);
        }

    }
}
