/*
 * Handles the register message. It reads the package, app key, secret and version from the message
 * data and asks the connection service to register the app. On success the returned client id is
 * sent back with ret_code 0. A request exception passes its own code and message, and any other
 * exception gives -1. The result goes explicitly to the package if one is given, otherwise by app
 * key with type 1.
 */
package com.jalnovia.android.push.processor.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.support.StringUtils;
import com.jalnovia.android.push.PushBroadcastSender;
import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.push.net.PushRequestException;
import com.jalnovia.android.push.net.RegisterResult;
import com.jalnovia.android.push.connection.PushConnService;

/**
 * app注册消息处理器
 * 
 */
public class AppRegisterHandler implements MessageHandler {

	@Override
	public void handle(MessageProcessor processContext, Message message) {
		Context context = processContext.getContext();
		Bundle bundle = message.getData();
		String packageName = MessageParams.getString(bundle, "packageName", "");
		String appKey = MessageParams.getString(bundle, "appKey", "");
		String appSecret = MessageParams.getString(bundle, "appSecret", "");
		String appVersion = MessageParams.getString(bundle, "appVersion", "");

		// Assigned in every branch below, so the app always gets a feedback broadcast, including
		// after failure.
		Bundle resultBundle;

		// 向服务器发送应用注册请求
		try {
			RegisterResult registerResult = PushConnService.getInstance().register(packageName, appKey, appSecret, appVersion);
			Logger.info("AppRegisterHandler", "App register success (appKey=%s)", appKey);

			// 组装应用的注册成功事件到结果
			resultBundle = MessageParams.bundleOf("ret_code", 0, "clientId", registerResult.getClientId());
		} catch (PushRequestException e) {
			Logger.warn("AppRegisterHandler", "App register failed, request exception (code=%d,msg=%s)", e.getCode(),
			        e.getMessage());

			// 组装应用的注册失败事件到结果
			resultBundle = MessageParams.bundleOf("ret_code", e.getCode(), "ret_message", e.getMessage());
		} catch (Exception e) {
			// Unlike the request-exception branch, this logs the whole exception; the app still
			// receives only its message with ret_code -1.
			Logger.error("AppRegisterHandler", e, "App register failed");

			// 组装应用的注册异常失败事件到结果
			resultBundle = MessageParams.bundleOf("ret_code", -1, "ret_message", e.getMessage());
		}

		// NOTE: 如果设置了应用包名, 则发送明确的广播给对应的应用;
		// 如果没有设置应用包名, 则根据应用Key发送广播
		if (!StringUtils.isNullOrEmpty(packageName)) {
			// what=1 goes only into the explicit broadcast; the app-key path passes 1 as the type
			// argument.
			resultBundle.putInt("what", 1);
			PushBroadcastSender.sendExplicitBroadcast(context, packageName, PushConfig.formatAction("android.push.action.FEEDBACK"),
			        resultBundle);
		} else {
			PushBroadcastSender.sendBroadcastWithType(context, appKey, 1, resultBundle);
		}
	}

}
