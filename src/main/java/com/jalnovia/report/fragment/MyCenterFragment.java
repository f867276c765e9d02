/*
 * Shows the account's fields and routes the center's entries, keeping the view in step with both a
 * cached account and the server. Each resume or token refresh calls requestAccount, which draws
 * the cached account at once and, when a token exists, fetches the account on a worker thread. The
 * reply reaches myHandler on the main thread, which saves and redraws it. Profile edits go through
 * change, whose type doubles as the request code that onActivityResult uses to pick the field to
 * update.
 */
package com.jalnovia.report.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.R;
import com.jalnovia.report.activity.ChangeMyInfoActivity;
import com.jalnovia.report.activity.LoginActivity;
import com.jalnovia.report.activity.ReportRecordActivity;
import com.jalnovia.report.activity.UserFeedbackActivity;
import com.jalnovia.report.activity.WebViewSimpleActivity;
import com.jalnovia.report.bean.AccountInfoResponse;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.util.ParseUtil;
import com.jalnovia.report.util.PreferenceUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * My center: the account (from /api/user/info.n, kept with PreferenceUtil.saveAccountInfo), its
 * profile fields (changed in ChangeMyInfoActivity, types 30001 address, 30002 emergency phone,
 * 30003 emergency name), the report records, feedback, the agreements and log out.
 */
public class MyCenterFragment extends BaseFragment {

    private View mView;
    /**
     * Bound to the main looper so the worker thread's reply touches views on the UI thread.
     * isAdded drops replies that arrive after the fragment left its activity, when getActivity
     * would be null.
     */
    private final Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            // parseResult sees every reply, failures included; only what 10002, set for HTTP 200,
            // is read as an account, saved and shown.
            parseResult((String) msg.obj);
            if (msg.what == 10002) {
                AccountInfoResponse info = ParseUtil.getAccountInfo((String) msg.obj);
                PreferenceUtil.saveAccountInfo(getActivity(), info);
                show(info);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_my_center, container, false);
        ((TextView) mView.findViewById(R.id.tv_header)).setText(R.string.my_center);
        // All eight entries share this fragment's onClick, which tells them apart by view id.
        for (int id : new int[]{R.id.ll_common_address, R.id.ll_contact_method, R.id.ll_contact_info, R.id.ll_report_record,
                R.id.ll_feedback, R.id.ll_exit, R.id.tv_pcenter_protocol, R.id.tv_pcenter_service}) {
            mView.findViewById(id).setOnClickListener(this);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        requestAccount();
    }

    @Override
    public void onTokenRefreshed() {
        requestAccount();
    }

    private void requestAccount() {
        // The cached account is drawn before the request, so the fields are filled even when the
        // token is empty or the request fails.
        show(PreferenceUtil.getAccountInfo(getActivity()));
        final String access_token = PreferenceUtil.getAuthor(getActivity()).access_token;
        if (TextUtils.isEmpty(access_token)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("access_token", access_token);
                    // The same params go to the header signing and to the URL builder; the signed
                    // timestamp and Authorization values are sent as headers with the GET.
                    Map<String, String> headerMap = SignUtil.getHeaderMap(params);
                    HttpRequest request = HttpRequest.get(SignUtil.getUrl("https://www.report.example/ApiServer/api/user/info.n", params))
                            .header("timestamp", headerMap.get("timestamp"))
                            .header("Authorization", headerMap.get("Authorization"));
                    Message msg = new Message();
                    // Any non-200 status is sent as what -1 with its body. An exception sends
                    // nothing, so the cached view stays.
                    msg.what = request.code() == HttpURLConnection.HTTP_OK ? 10002 : -1;
                    msg.obj = request.body();
                    myHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void show(AccountInfoResponse info) {
        // Logged in needs both a non-null account and a stored token. Otherwise the account line
        // prompts login, the ID says not set and the three profile fields are blanked, as after
        // log out's show(null).
        boolean loggedIn = info != null && !TextUtils.isEmpty(PreferenceUtil.getAuthor(getActivity()).access_token);
        text(R.id.tv_account_name, loggedIn ? info.mdn : getString(R.string.login));
        text(R.id.tv_identify_card, loggedIn && !TextUtils.isEmpty(info.idNumber) ? info.idNumber : getString(R.string.not_setting));
        text(R.id.tv_common_address, loggedIn ? info.permanentAddress : "");
        text(R.id.tv_contact_method, loggedIn ? info.emergencyContactPhone : "");
        text(R.id.tv_name, loggedIn ? info.emergencyContactName : "");
    }

    private void text(int id, String value) {
        ((TextView) mView.findViewById(id)).setText(value);
    }

    private void change(int type, int shownId) {
        Intent intent = new Intent(getActivity(), ChangeMyInfoActivity.class);
        intent.putExtra("my_center_fragment_2_change_info_activity_type", type);
        // The field's current text is sent as the value to edit.
        intent.putExtra("my_center_fragment_2_change_info_activity_info", ((TextView) mView.findViewById(shownId)).getText().toString());
        startActivityForResult(intent, type);
    }

    private void web(String url, String title) {
        Intent intent = new Intent(getActivity(), WebViewSimpleActivity.class);
        intent.putExtra("webvew_url", url);
        intent.putExtra("webvew_header_title", title);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Read fresh on each tap, so a log out or login takes effect on the next click without a
        // redraw.
        boolean loggedIn = !TextUtils.isEmpty(PreferenceUtil.getAuthor(getActivity()).access_token);
        switch (v.getId()) {
            case R.id.ll_common_address:
            case R.id.ll_contact_method:
            case R.id.ll_contact_info:
            case R.id.ll_report_record:
                // The four profile and record entries need a token; without one they open login
                // instead. The contact info entry edits the emergency contact name shown in
                // tv_name, as type 30003.
                if (!loggedIn) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else if (v.getId() == R.id.ll_common_address) {
                    change(30001, R.id.tv_common_address);
                } else if (v.getId() == R.id.ll_contact_method) {
                    change(30002, R.id.tv_contact_method);
                } else if (v.getId() == R.id.ll_contact_info) {
                    change(30003, R.id.tv_name);
                } else {
                    startActivity(new Intent(getActivity(), ReportRecordActivity.class));
                }
                break;
            case R.id.ll_feedback:
                startActivity(new Intent(getActivity(), UserFeedbackActivity.class));
                break;
            case R.id.ll_exit:
                // Clearing the stored session and then calling show(null) blanks the fields at
                // once instead of waiting for the next resume.
                PreferenceUtil.exit(getActivity());
                show(null);
                Toast.makeText(getActivity(), R.string.exit, Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_pcenter_protocol:
                web("https://www.app.example/html/UserProtocol.html", "用户协议");
                break;
            case R.id.tv_pcenter_service:
                web("https://www.app.example/html/PrivacyPolicy.html", "隐私政策");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code isn't checked: any returned intent carrying the info extra updates the
        // field, and only requests 30001 and 30002 change a field here.
        String value = data == null ? null : data.getStringExtra("my_center_fragment_2_change_info_activity_info");
        if (value != null && requestCode == 30001) {
            text(R.id.tv_common_address, value);
        } else if (value != null && requestCode == 30002) {
            text(R.id.tv_contact_method, value);
        }
    }
}
