/*
 * Handles the login message. It reads the package, app key, secret, client id, sync time and
 * version from the message data, asks the connection service to log in, and reports back a
 * feedback bundle. Success gives ret_code 0, a request exception passes its own code and message,
 * and any other exception gives -1. The result goes explicitly to the package if one is given,
 * otherwise by app key with type 2.
 */
package com.jalnovia.android.push.processor.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.push.connection.PushConnService;
import com.jalnovia.android.push.net.PushRequestException;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.support.StringUtils;
import com.jalnovia.android.push.PushBroadcastSender;

/**
 * 应用登陆消息处理器
 * 
 */
public class AppLoginHandler implements MessageHandler {
	@Override
	public void handle(MessageProcessor processContext, Message message) {
		Context context = processContext.getContext();
		Bundle bundle = message.getData();
		String packageName = MessageParams.getString(bundle, "packageName", "");
		String appKey  = MessageParams.getString(bundle, "appKey", "");
		String appSecret = MessageParams.getString(bundle, "appSecret", "");
		String clientId = MessageParams.getString(bundle, "clientId", "");
		// A missing sync time defaults to 0 and missing strings to "", so login is attempted even
		// with incomplete data.
		long syncTime = MessageParams.getLong(bundle, "syncTime", 0L);
		String appVersion = MessageParams.getString(bundle, "appVersion", "");

		// Each branch below assigns this, so the feedback broadcast always runs, including after a
		// failed login.
		Bundle resultBundle;

		// 向服务器发送应用登陆请求
		try {
			PushConnService.getInstance().login(packageName, appKey, appSecret, clientId, appVersion, syncTime);
			Logger.info("AppLoginHandler", "App login success (appKey=%s,syncTime=%d)", appKey, syncTime);

			// 组装应用的登陆成功事件到结果
			resultBundle = MessageParams.bundleOf("ret_code", 0);
		} catch (PushRequestException ex) {
			Logger.warn("AppLoginHandler", "App login failed, request exception (appKey=%s,syncTime=%d,code=%d,msg=%s)", appKey,
			        syncTime, ex.getCode(), ex.getMessage());

			// 组装应用的登陆失败事件到结果
			resultBundle = MessageParams.bundleOf("ret_code", ex.getCode(), "ret_message", ex.getMessage());
		} catch (Exception ex) {
			// Catches everything else so the handler never throws back into the processor; the app
			// still receives ret_code -1.
			Logger.error("AppLoginHandler", ex, "App login exception (appKey=%s,syncTime=%d)", appKey, syncTime);

			// 组装应用的登陆异常失败事件到结果
			resultBundle = MessageParams.bundleOf("ret_code", -1, "ret_message", ex.getMessage());
		}

		// NOTE: 如果设置了应用包名, 则发送明确的广播给对应的应用;
		// 如果没有设置应用包名, 则根据应用Key发送广播
		if (!StringUtils.isNullOrEmpty(packageName)) {
			// what=2 is added only on the explicit path; the app-key path passes 2 as the type
			// argument instead, as the register handler does with 1.
			resultBundle.putInt("what", 2);
			PushBroadcastSender.sendExplicitBroadcast(context, packageName, PushConfig.formatAction("android.push.action.FEEDBACK"),
			        resultBundle);
		} else {
			PushBroadcastSender.sendBroadcastWithType(context, appKey, 2, resultBundle);
		}
	}
}
