/*
 * Fragment base that combines runtime permission handling through EasyPermissions with the same
 * token-renewal flow as BaseFragment. System permission results are forwarded to EasyPermissions.
 * It reports them to onPermissionsGranted or onPermissionsDenied and reruns smsTask once READ_SMS
 * is granted for request code RC_SMS_PERM. A reply passed to parseResult with errorCode 10001 or
 * 10002 triggers a signed refresh request on a background thread. That reply's body returns
 * through myHandler to parseTokenResult, which stores new tokens or forces a new login. mActivity,
 * set in onCreateView, is the context for those later steps.
 */
package com.jalnovia.report.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalnovia.report.R;
import com.jalnovia.report.activity.LoginActivity;
import com.jalnovia.report.bean.Author;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.interfaces.RefreshTokenListener;
import com.jalnovia.report.util.PreferenceUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class BasePermissionFragment extends Fragment implements EasyPermissions.PermissionCallbacks, View.OnClickListener, RefreshTokenListener {

    private static final String TAG = "MainFragment";
    /**
     * Defaults to this fragment, so onTokenRefreshed below is what runs after a successful refresh
     * unless a subclass overrides it.
     */
    private RefreshTokenListener listener = this;
    /**
     * Set in onCreateView; every token step below reads it as its context, so the view must be
     * created before parseResult is used.
     */
    private Activity mActivity;
    /**
     * Request code that links the READ_SMS request to the AfterPermissionGranted annotation on
     * smsTask; both must keep the same value.
     */
    private static final int RC_SMS_PERM = 122;
    private static final int RC_SETTINGS = 123;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mActivity = getActivity();
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass is called first, then the result is handed to EasyPermissions, which
        // dispatches to the callbacks below and to the annotated method.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passing this fragment makes EasyPermissions call its PermissionCallbacks and look for an
        // AfterPermissionGranted method matching requestCode.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * EasyPermissions calls this method again by itself once every permission asked for under
     * RC_SMS_PERM is granted.
     */
    @AfterPermissionGranted(RC_SMS_PERM)
    private void smsTask() {
        // With READ_SMS already held, only a toast is shown. Otherwise a request with the
        // rationale text is started, and the grant later reruns this method.
        if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.READ_SMS)) {
            Toast.makeText(getActivity(), "TODO: SMS things", Toast.LENGTH_LONG).show();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_sms),
                    RC_SMS_PERM, Manifest.permission.READ_SMS);
        }
    }

/********** EasyPermissions.PermissionCallbacks Implementation ***********/

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only logs the request code and how many permissions were granted.
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only logs; a denial does not retry or open settings.
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

    }


    @Override
    public void onClick(View v) {
    }

    /**
     * Only errorCode 10001 and 10002 start a refresh. A missing code reads as 0 and is ignored,
     * and an unparsable body is caught and printed.
     */
    public void parseResult(String result){
        try {
            JSONObject object = new JSONObject(result);
            int error = object.optInt("errorCode");
            switch (error){
                case 10001:
                case 10002:
                    refreshTokenThread();
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The refresh request blocks, so it runs on its own thread. An exception is only printed and
     * sends no message, so the handler never sees it.
     */
    private void refreshTokenThread() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    refreshToken();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * grant_type and the stored refresh_token are signed by SignUtil, which builds both the URL
     * and the timestamp and Authorization headers for the POST.
     */
    private void refreshToken() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token",PreferenceUtil.getAuthor(mActivity).refresh_token);
        Map<String, String> headerMap = SignUtil.getHeaderMap(params);

        String url = SignUtil.getUrl("https://report.example/AuthServer/oauth/token.n", params);
        HttpRequest request = HttpRequest.post(url)
                .header("timestamp", headerMap.get("timestamp"))
                .header("Authorization", headerMap.get("Authorization"));

        // code() sends the request and waits for the HTTP status before the body is read.
        int code = request.code();
        String result = request.body();
        Message msg = new Message();
        msg.obj = result;
        // Status 200 is tagged 10003 and anything else -1; the body travels with either.
        if (code == HttpURLConnection.HTTP_OK){
            //token刷新成功
            msg.what = 10003;
        }else {
            msg.what = -1;
        }
        myHandler.sendMessage(msg);
    }
    /**
     * Errorcode 10010 clears the stored author and opens the login screen, yet parsing continues.
     * New tokens are stored and the listener called only when both access_token and refresh_token
     * are non-empty.
     */
    public void parseTokenResult(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            int errorCode = obj.optInt("errorCode");
            if (errorCode == 10010){
                PreferenceUtil.deleteAuthor(mActivity);
                startActivity(new Intent(mActivity, LoginActivity.class));
            }
            Author author = new Author(obj.optString("access_token"),obj.optString("refresh_token"),
                    obj.optString("statusId"),
                    obj.optInt("expires_in"),obj.optString("userId"));
            // For example, a reply with access_token set but refresh_token empty leaves the stored
            // author untouched.
            if (!TextUtils.isEmpty(author.access_token) && !TextUtils.isEmpty(author.refresh_token)){
                PreferenceUtil.saveAuthor(mActivity,author);
            if (listener != null){
                listener.onTokenRefreshed();
            }}
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Bound to the Looper of the thread that constructs the fragment.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            // Every reply is parsed, whatever its tag; only a -1 reply also shows its raw body in
            // a toast.
            parseTokenResult(result);
            switch (msg.what) {
                case -1:
                    //刷新失败
                    Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
                    break;
                case 10003:
                    //刷新成功, parsed above like every reply
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * No-op hook for subclasses that need to repeat work once new tokens are stored.
     */
    @Override
    public void onTokenRefreshed() {
    }
}
