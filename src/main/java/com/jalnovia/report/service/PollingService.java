/*
 * Runs one replies request per start. The case parameters and the user id come from the start
 * intent, and a worker thread signs them with SignUtil and GETs the replies. It turns each item of
 * the JSON "result" array into a ChatMsgEntity and broadcasts the list to this app only. An item
 * counts as incoming when its partyId differs from the given user id. No state is kept between
 * starts, and any failure is printed with no broadcast.
 */
package com.jalnovia.report.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.bean.ChatMsgEntity;
import com.jalnovia.report.bean.RepliesParam;
import com.jalnovia.report.http.SignUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Started by PollingUtils' alarm for a case ("chat_activity_2_polling_service_param"): asks for
 * the replies since its sync time and broadcasts them as ChatMsgEntity items under
 * "service_2_chat_activity_message_list" (the police's marked as incoming).
 */
public class PollingService extends Service {

	public static final String ACTION_MESSAGE_LIST = "com.jalnovia.reportaction_chat_message_list";

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind; the service works through starts only.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The user id may be absent; then equals never matches null and every message counts as
		// incoming.
		final RepliesParam param = intent == null ? null : (RepliesParam) intent.getSerializableExtra("chat_activity_2_polling_service_param");
		final String userId = intent == null ? null : intent.getStringExtra("chat_activity_2_polling_service_user_id");
		// A null intent, or one without the param, ends this start before any thread is made.
		if (param == null) {
			// stopSelf(startId) stops the service only if no later start has come in since.
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// The request runs off the main thread, where Android forbids network access.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<>();
					params.put("access_token", param.access_token);
					params.put("caseId", param.caseId);
					params.put("isViewReplySideOnly", String.valueOf(param.isViewReplySideOnly));
					params.put("syncTime", String.valueOf(param.syncTime));
					params.put("pageNum", String.valueOf(param.pageNum));
					// getHeaderMap copies the five parameters into a TreeMap and adds the current
					// timestamp, so the signed text runs access_token, caseId,
					// isViewReplySideOnly, pageNum, syncTime, timestamp; the query below carries
					// only the five, and the timestamp travels as a header.
					Map<String, String> headerMap = SignUtil.getHeaderMap(params);
					HttpRequest request = HttpRequest.get(SignUtil.getUrl("https://api.report.example/ApiServer/api/alarm/caseReplies.n", params))
							.header("timestamp", headerMap.get("timestamp"))
							.header("Authorization", headerMap.get("Authorization"));
					// code() sends the request and waits for the status; anything but 200 ends the
					// run without a broadcast.
					if (request.code() == HttpURLConnection.HTTP_OK) {
						// A body without a "result" array gives null, which the loop guard treats
						// as empty, so an empty list is still broadcast.
						JSONArray result = new JSONObject(request.body()).optJSONArray("result");
						ArrayList<ChatMsgEntity> messages = new ArrayList<>();
						for (int i = 0; result != null && i < result.length(); i++) {
							JSONObject item = result.getJSONObject(i);
							String partyId = item.optString("partyId");
							messages.add(new ChatMsgEntity(partyId, item.optLong("createTime"), item.optString("comments"),
									item.optString("replyTypeId"), !partyId.equals(userId), null));
						}
						Intent list = new Intent(ACTION_MESSAGE_LIST);
						// The package restriction keeps the broadcast inside this app.
						list.setPackage(getPackageName());
						list.putExtra("service_2_chat_activity_message_list", messages);
						sendBroadcast(list);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		// The service is not recreated after being killed; a later start has to come from outside.
		return START_NOT_STICKY;
	}
}
