/*
 * Runs the identity check screen: the user enters a name, an 18-character ID number, an optional
 * emergency contact and address, and must tick the agreement before submitting. Submitting starts
 * a worker thread that posts the ID check and then a push client binding. Each request reports
 * back through myHandler, which runs on the main thread and moves the flow on by message code.
 * After a successful check, a stored push client id is bound if present, then the contact details
 * are saved if a name or phone was given. Success marks the user verified, opens
 * IWillReportPermistionActivity, broadcasts the result and closes the screen, while leaving
 * unverified deletes the stored author record.
 */
package com.jalnovia.report.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.report.R;
import com.jalnovia.report.http.HttpParam;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.util.FormatUtil;
import com.jalnovia.report.util.IntentUtil;
import com.jalnovia.report.util.PreferenceUtil;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 身份认证
 *
 */
public class IdVerifyActivity extends BaseActivity {

	private EditText et_name;
	private EditText et_id_number;
	private EditText et_emergency_name;
	private EditText et_emergency_phone;
	private EditText et_common_address;

	private RelativeLayout rl_agree;
	private ImageView iv_aggree;
	
	/**
	 * Starts false, so the agreement row must be tapped an odd number of times before
	 * verifyThreadStart lets a request through.
	 */
	private boolean isAgreed;

	private TextView tv_login;

	private Context mContext;

	private HttpParam mHttpParam; // 用来存放http请求参数的map
	
	private final int REQUEST_ID_1=1001;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_id_verify);
		mContext = this;
		initView();
		initData();
	}
	
	private void initHeader(){
		TextView tv_header = (TextView)findViewById(R.id.tv_header);
		tv_header.setText(getString(R.string.id_verify));
		ImageView iv_back_view = (ImageView)findViewById(R.id.iv_back_view);
		iv_back_view.setVisibility(View.VISIBLE);
		ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
	}
	
	private void initView(){
		initHeader();
		et_name = (EditText)findViewById(R.id.et_name);
		et_id_number = (EditText) findViewById(R.id.et_id_number);
		et_emergency_name = (EditText)findViewById(R.id.et_emergency_name);
		et_emergency_phone = (EditText) findViewById(R.id.et_emergency_phone);
		et_common_address = (EditText) findViewById(R.id.et_common_address);
		
		tv_login = (TextView)findViewById(R.id.tv_login);
		tv_login.setOnClickListener(this);
		
		rl_agree = (RelativeLayout)findViewById(R.id.rl_agree);
		rl_agree.setOnClickListener(this);
		iv_aggree = (ImageView)findViewById(R.id.iv_aggree);
		
		mContext = this;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.rl_agree :
				setAgree();
				break;
			case R.id.tv_login :
				verifyThreadStart();
				break;
			case R.id.iv_back:
				if(!PreferenceUtil.isIdVerified(mContext)){
					PreferenceUtil.deleteAuthor(mContext);//点击返回键去掉保存的信息
				}
				this.finish();
				break;
		}
	}
	
	@Override  
	public void onBackPressed() {
		if(!PreferenceUtil.isIdVerified(mContext)){
			PreferenceUtil.deleteAuthor(mContext);//点击返回键去掉保存的信息
		}
	    this.finish();  
	}
	
	private void setAgree(){
		// Flips the flag that verifyThreadStart requires, and its checkbox icon.
		isAgreed = !isAgreed;
		if(isAgreed)
			iv_aggree.setImageResource(R.mipmap.agree_checked);
		else
			iv_aggree.setImageResource(R.mipmap.agree_nor);
	}
	
	
	
	private void verifyThreadStart(){
		final String name = et_name.getText().toString().trim();
		final String id_number = et_id_number.getText().toString().trim();
		// These three values go into fields rather than locals because changeInfoThreadStart reads
		// them later, from the handler, after the ID check succeeds.
		emergency_name = et_emergency_name.getText().toString().trim();
		emergency_phone = et_emergency_phone.getText().toString().trim();
		address = et_common_address.getText().toString().trim();
		// An empty emergency phone is allowed; only a non-empty one must pass
		// FormatUtil.isMobileNO.
		if(!TextUtils.isEmpty(emergency_phone) && !FormatUtil.isMobileNO(emergency_phone)){
			Toast.makeText(mContext, getString(R.string.phone_format_error), Toast.LENGTH_SHORT).show();
			return;
		}
		// An empty ID number already fails here, so the next check in practice only catches an
		// empty name. Only a length of exactly 18 passes.
		if(id_number.length() != 18){
			Toast.makeText(mContext, getString(R.string.id_number_format_error), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TextUtils.isEmpty(name) || TextUtils.isEmpty(id_number)){
			Toast.makeText(mContext, getString(R.string.more_input), Toast.LENGTH_SHORT).show();
			return;
		}
		if(!isAgreed){
			Toast.makeText(mContext, getString(R.string.agreed_protocol), Toast.LENGTH_SHORT).show();
			return;
		}
		// The network calls run off the main thread. reportRecord follows postVerifyCode in the
		// same thread whatever status the check got, and any exception is only printed, so no
		// message reaches the handler for the step that threw.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					postVerifyCode(name, id_number);
					String woPushClientId = PreferenceUtil.getWoPushClientId(IdVerifyActivity.this);
					reportRecord(mContext, woPushClientId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * 绑定推送clientId
	 * @param context
	 * @param pushClientId
	 */
	private void reportRecord(Context context, String pushClientId){
		final String apiUrl = "https://api.report.example/ApiServer/api/push/bind.n";
		Map<String, String> params = new HashMap<String, String>();
		// An empty access token ends the method without sending any message.
		String access_token = PreferenceUtil.getAuthor(context).access_token;
		if(TextUtils.isEmpty(access_token))
			return;
		params.put("access_token", access_token);
		params.put("pushClientId", pushClientId);
		// getHeaderMap gives the timestamp and Authorization header values for these params; the
		// same map then builds the request URL.
		Map<String, String> headerMap = SignUtil.getHeaderMap(params);
		HttpRequest mHttpRequest = HttpRequest.post(SignUtil.getUrl(apiUrl,params))
				.contentType("application/x-www-form-urlencoded")
				.header("timestamp", headerMap.get("timestamp"))
				.header("Authorization", headerMap.get("Authorization"));
		// code() blocks until the response arrives. Codes 10002 and 10021 have no case in
		// myHandler, so these results reach only parseResult.
		int code = mHttpRequest.code();
		String body = mHttpRequest.body();
		Message msg = new Message();
		msg.obj = body;
		if(code==HttpURLConnection.HTTP_OK){
			msg.what=10002;
		}else{
			msg.what=10021;
		}
		myHandler.sendMessage(msg);
	}

	// 保存紧急联系人信息及常住地址
	private String emergency_name = null;
	private String emergency_phone = null;
	private String address = null;
	private void changeInfoThreadStart(){
		
		// Only a name or a phone triggers the save request; an address given alone is not sent,
		// and the flow goes straight to the success steps shared with message 10010.
		if(TextUtils.isEmpty(emergency_name)&&TextUtils.isEmpty(emergency_phone)){
			IntentUtil.sendSubmitWoPushClientIdBroadCast(mContext);
			PreferenceUtil.saveIsIdVerified(mContext, true);
			Intent intent = new Intent(mContext,IWillReportPermistionActivity.class);
			startActivity(intent);
			finish();
			
			// The verify-succeeded broadcast is sent after finish(), which only schedules the
			// close, so it still goes out.
			Intent intent_verify_success = new Intent();
			intent_verify_success.setAction("com.jalnovia.reportaction_verify_succeed");
			sendBroadcast(intent_verify_success); // 发送
		}else{
			new Thread(new Runnable() {
				// 不含附件的线程体
				@Override
				public void run() {
					try {
						changeInfo(emergency_name,emergency_phone,address);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Built with the no-argument constructor, the handler belongs to the looper of the thread that
	 * created the activity, so messages from the worker threads are handled there, where toasts
	 * and startActivity can run. msg.obj carries the response body string.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			// parseResult sees every message before the switch, including codes with no case
			// below.
			parseResult(result);
			switch (msg.what) {
			case 10009:
				String woPushClientId = PreferenceUtil.getWoPushClientId(mContext);
				if(!TextUtils.isEmpty(woPushClientId)){
					// When a push client id is stored, a bind request goes first, and its success
					// (10020) then continues to changeInfoThreadStart.
					startSubmitClientId(woPushClientId);
				}else{
					//如果为空，则不用上报，直接修改信息，免得没有存储进去
					changeInfoThreadStart();
				}
				break;
			case 10010: // 保存信息
				IntentUtil.sendSubmitWoPushClientIdBroadCast(mContext);
				PreferenceUtil.saveIsIdVerified(mContext, true);
				Intent intent = new Intent(mContext,IWillReportPermistionActivity.class);
				startActivity(intent);
				finish();
				
				Intent intent_verify_success = new Intent();
				intent_verify_success.setAction("com.jalnovia.reportaction_verify_succeed");
				sendBroadcast(intent_verify_success); // 发送
				break;
			case 10020:
				changeInfoThreadStart();
				break;
			case 10017:// 验证失败
				Toast.makeText(mContext, getString(R.string.verify_fail), Toast.LENGTH_SHORT).show();
				break;
			case -1: // 请求失败
				// Shows the raw response body of the failed request.
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Signs name, idNumber, access_token and a millisecond timestamp, then drops the timestamp so
	 * that it travels only in the header.
	 */
	private void postVerifyCode(String name, String idNumber) {
		mHttpParam = new HttpParam(); // 初始化mHttpParam
		mHttpParam.put("name", name);
		mHttpParam.put("idNumber", idNumber);
		mHttpParam.put("access_token", PreferenceUtil.getAuthor(mContext).access_token);
		// timestamp为毫秒时间戳，Authorization为签名字段
		mHttpParam.put("timestamp", "" + System.currentTimeMillis());
		// 以下计算签名
		Map timeTreeMap = SignUtil.getTimeTreeMapFromHashMap(mHttpParam);
		Map headerMap = SignUtil.timestampAndAuthorization(timeTreeMap);
		mHttpParam.remove("timestamp"); // 请求签名计算后，移除参数

		if (mHttpParam != null && mHttpParam.keySet().size() > 0) {
			for (Iterator it = mHttpParam.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				try {
					// Each value is replaced by its UTF-8 URL-encoded form before the query string
					// is built; if encoding throws, the raw value stays.
					String value = URLEncoder.encode(mHttpParam.get(key), "utf-8");
					mHttpParam.put(key, value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// 拼接请求参数
		StringBuffer param = new StringBuffer();
		if (mHttpParam != null && mHttpParam.keySet().size() > 0) {
			for (Iterator it = mHttpParam.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				// Each pair ends with an ampersand, and the step below removes the last one, so
				// name=A&idNumber=B& becomes name=A&idNumber=B. Pair order follows the map's key
				// iteration.
				param.append(key).append("=").append(mHttpParam.get(key)).append("&");
			}
			param.deleteCharAt(param.length() - 1);
		}

		String url = "https://api.report.example/ApiServer/api/user/idAuthentication.n";
		// 发送 http非multipart请求
		HttpRequest mHttpRequest = HttpRequest.post(url+ "?" + param).header("timestamp", (String) headerMap.get("timestamp"))
				.header("Authorization", (String) headerMap.get("Authorization"));
		int code = mHttpRequest.code();
		// 处理返回数据
		String body = mHttpRequest.body();
		Log.d("bd", body);
		Message msg = new Message();
		msg.obj = body;
		// Only HTTP 200 moves on to 10009; any other status leads to the verify-failed toast.
		if(code == HttpURLConnection.HTTP_OK)
			msg.what = 10009;
		else
			msg.what = 10017;
		myHandler.sendMessage(msg);
	}
	
	private void changeInfo(String emergencyName , String emergencyPhone , String address){
		Map<String, String> params = new HashMap<String, String>();
		params.put("access_token", PreferenceUtil.getAuthor(mContext).access_token);
		// Empty fields are left out of the request, while access_token is always included.
		if(!TextUtils.isEmpty(emergencyName)){
			params.put("emergencyContactName", emergencyName);
		}
		if(!TextUtils.isEmpty(emergencyPhone)){
			params.put("emergencyContactPhone", emergencyPhone);
		}
		if(!TextUtils.isEmpty(address)){
			params.put("permanentAddress", address);
		}
		Map<String, String> headerMap = SignUtil.getHeaderMap(params);
		HttpRequest mHttpRequest = HttpRequest.post(SignUtil.getUrl("https://api.report.example/ApiServer/api/user/info.n",params))
				.contentType("multipart/form-data")
				.header("timestamp", headerMap.get("timestamp"))
				.header("Authorization", headerMap.get("Authorization"));
		int code = mHttpRequest.code();
		String body = mHttpRequest.body();
		Message msg = new Message();
		msg.obj = body;
		// A 200 response leads to the shared success steps in case 10010; anything else shows the
		// body in a toast.
		if(code==HttpURLConnection.HTTP_OK){
			msg.what=10010;
		}else{
			msg.what=-1;
		}
		myHandler.sendMessage(msg);
	}
	
	private void startSubmitClientId(String clientId){
		new Thread(new Runnable() {
			// 不含附件的线程体
			@Override
			public void run() {
				try {
					// The runnable uses clientId directly, which Java allows only because the
					// parameter is effectively final.
					submitClientId(clientId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void submitClientId(String clientId){
		Map<String, String> params = new HashMap<String, String>();
		String access_token = PreferenceUtil.getAuthor(mContext).access_token;
		// With no access token the method returns without a message, so the flow stops here: the
		// contact details are not saved and the screen stays open.
		if(TextUtils.isEmpty(access_token))
			return;
		params.put("access_token", access_token);
		params.put("pushClientId", clientId);
		Map<String, String> headerMap = SignUtil.getHeaderMap(params);
		HttpRequest mHttpRequest = HttpRequest.post(SignUtil.getUrl("https://api.report.example/ApiServer/api/push/bind.n",params))
				.contentType("application/x-www-form-urlencoded")
				.header("timestamp", headerMap.get("timestamp"))
				.header("Authorization", headerMap.get("Authorization"));
		int code = mHttpRequest.code();
		String body = mHttpRequest.body();
		Message msg = new Message();
		msg.obj = body;
		if(code==HttpURLConnection.HTTP_OK){
			msg.what=10020;
		}else{
			msg.what=-1;
		}
		myHandler.sendMessage(msg);
	}
	
	private void initData() {
	}
}
