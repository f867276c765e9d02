/*
 * Base screen that locks portrait orientation and keeps OAuth tokens fresh. Subclasses pass a
 * server reply to parseResult; errorCode 10001 or 10002 starts a background refresh. refreshToken
 * posts a refresh_token grant and hands the reply to myHandler. On the main thread, myHandler runs
 * parseTokenResult on every reply and toasts the body on failure. parseTokenResult logs out on
 * errorCode 10010, stores any reply carrying both tokens, and then calls onTokenRefreshed, which
 * subclasses can override.
 */
package com.jalnovia.report.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnovia.report.bean.Author;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.interfaces.RefreshTokenListener;
import com.jalnovia.report.util.PreferenceUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener , RefreshTokenListener {

    private Context mContext;
    /**
     * Points at this instance, so a subclass that overrides onTokenRefreshed receives the
     * callback, for example to retry its own request.
     */
    private RefreshTokenListener listener = this;
    /**
     * Built during construction on the main thread, so handleMessage runs there and may show
     * toasts and start activities.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String responseStr = (String) msg.obj;
            parseTokenResult(responseStr);
            switch (msg.what) {
                case -1:
                    // On a non-200 status the raw response body is shown as the message.
                    Toast.makeText(mContext,responseStr,Toast.LENGTH_SHORT).show();
                    break;
                // 10003, a refresh result, was parsed above like every reply.
                case 10003:
                    break;
            }
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("-->","BaseAcitvyt");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must be set before any reply arrives, because the handler and parseTokenResult use it as
        // the context.
        mContext = this;
        initView();
        initData();
    }
    /**
     * A non-JSON reply is swallowed by the catch; a reply without errorCode reads as 0 and
     * triggers nothing.
     */
    public void parseResult(String responseStr){
        try{
            JSONObject resultObj = new JSONObject(responseStr);
            int error_code = resultObj.optInt("errorCode");
            switch (error_code) {
                case 10001:
                    refreshTokenThread();
                    break;
                case 10002:
                     refreshTokenThread();
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * The logout case and the token save are independent: for example, {"errorCode":10010} deletes
     * the author and opens LoginActivity, and because both tokens read as "" nothing is saved.
     */
    public void parseTokenResult(String responseStr){
        try{
            JSONObject resultObj = new JSONObject(responseStr);
            int error_code = resultObj.optInt("errorCode");
            switch (error_code) {
                case 10010:
                    PreferenceUtil.deleteAuthor(mContext);
                    Intent intent = new Intent(mContext,LoginActivity.class);
                    startActivity(intent);
                    break;
            }
         // optString yields "" and optInt yields 0 for missing keys, so a partial reply still
         // builds an Author.
         Author author =new Author(resultObj.optString("access_token"),
              resultObj.optString("refresh_token"), resultObj.optString("statusId"),
              resultObj.optInt("expires_in"),resultObj.optString("userId"));
            // Both tokens must be present, so error replies leave the stored author untouched and
            // skip the callback.
            if(!TextUtils.isEmpty(author.access_token)&&!TextUtils.isEmpty(author.refresh_token)){
                PreferenceUtil.saveAuthor(mContext,author);
                if(listener!=null){
                    listener.onTokenRefreshed();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void refreshTokenThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                   refreshToken();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

    }
    /**
     * Uses the stored refresh token and runs on the worker thread started by refreshTokenThread;
     * code() blocks until the server answers.
     */
    private void refreshToken() {
        Map<String,String> params = new HashMap<>();
        params.put("grant_type","refresh_token");
        params.put("refresh_token",PreferenceUtil.getAuthor(mContext).refresh_token);
        Map<String,String>headMap = com.jalnovia.report.http.SignUtil.getHeaderMap(params);
        HttpRequest httpRequest = HttpRequest.post(com.jalnovia.report.http.SignUtil.getUrl("https://www.report.example/AuthServer/oauth/token.n",params))
                .header("timestamp",headMap.get("timestamp"))
                .header("Authorization",headMap.get("Authorization"));
        int status = httpRequest.code();
        String result = httpRequest.body();
        Message message = new Message();
        message.obj = result;
        if (status==HttpURLConnection.HTTP_OK){
            // 10003 marks a successful refresh; its body has already gone through parseTokenResult
            // by the time the switch runs.
            message.what  = 10003;
        }else{
            message.what  = -1;
        }
        myHandler.sendMessage(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView(){}
    private void initData(){}

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onTokenRefreshed() {

    }
}
