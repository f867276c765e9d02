/*
 * Handles code 6 by asking the bound push service to log in, and code 18 by acting on the login
 * result. Login needs a stored client id and push enabled, and it hands pending notifications to
 * the app's callback before checking the network, so they are delivered even offline. The result
 * step records a first sync time, turns code 1000 into a reset message, and reports the code and
 * current client id to the callback. Callbacks are posted to ThreadRunner's default runner.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.common.support.AppUtils;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.common.support.NetworkUtils;
import com.jalnovia.android.support.StringUtils;
import com.jalnovia.android.support.ThreadRunner;
import com.jalnovia.android.push.MessageCallback;
import com.jalnovia.android.push.PushVersion;
import com.jalnovia.android.push.client.AppPreferences;
import com.jalnovia.android.push.client.ServiceBinder;
import com.jalnovia.android.push.notification.NotificationManager;

import java.util.List;

public class AppLoginHandler implements MessageHandler {

	public void login(Context context, MessageProcessor messageProcessor, Message message) {
		// The callback travels as message.obj and may be null, in which case nothing is reported
		// to the app.
		MessageCallback messageCallback = (MessageCallback) message.obj;
		AppPreferences prefs = AppPreferences.getInstance(context);
		// should be registered first
		if (StringUtils.isNullOrEmpty(prefs.getClientId())) {
			Logger.warn("AppLoginHandler", "App unregister and ignore it");
			return;
		}
		// should enable push service first
		if (!prefs.isEnablePushService()) {
			Logger.info("AppLoginHandler", "App disabled push service");
			return;
		}
		// receive pending messages
		List<Bundle> pendingMessages = NotificationManager.getInstance(context).handlePendingNotifications();
		if (messageCallback != null) {
			// call callback 'onNotificationShowed'
			for (Bundle pendingMessage : pendingMessages) {
				ThreadRunner.getDefault().post(
						new NotificationShowedTask(this, messageCallback, context, pendingMessage));
			}
		}
		// check network
		if (!NetworkUtils.isNetworkAvailable(context)) {
			Logger.warn("AppLoginHandler", "Network is not available and ignore refresh message");
			return;
		}
		// BindServiceFilter runs before code 6, so the binder is expected to be connected; any
		// exception from the call, including one from a null binder, is logged and swallowed.
		try {
			// call login in push service
			ServiceBinder.getInstance()
					.getService()
					.loginV2(context.getPackageName(), prefs.getAppKey(), prefs.getAppSecret(), prefs.getClientId(),
							PushVersion.VERSION, AppUtils.getDeviceId(context), prefs.getSyncTime());
		} catch (Exception e) {
			Logger.error("AppLoginHandler", e, "App login exception");
		}
	}

	public void onLoginResult(Context context, MessageProcessor messageProcessor, Message message) {
		// extract message parameters
		Bundle data = message.getData();
		MessageCallback messageCallback = (MessageCallback) message.obj;
		AppPreferences prefs = AppPreferences.getInstance(context);

		// A missing ret_code reads as -1 and falls to the default branch as a failure.
		int errorCode = MessageParams.getInt(data, "ret_code", -1);
		String errorMessage = MessageParams.getString(data, "ret_message", "");

		switch (errorCode) {
		case 0:
			// Only the first success sets the sync time; once it is non-zero it is kept until
			// reset sets it back to zero.
			if (prefs.getSyncTime() == 0) {
				prefs.setSyncTime(System.currentTimeMillis() * 1000);
			}
			break;
		case 1000:
			// reset app
			messageProcessor.sendMessage(10, data);
			break;
		default:
			Logger.error("AppLoginHandler", "Push app login failed, (code=%d,msg=%s)", errorCode, errorMessage);
			break;
		}
		// The callback receives this message's code whether it was 0, 1000 or an error.
		if (messageCallback != null) {
			// call callback 'onLoginCompleted'
			ThreadRunner.getDefault().post(
					new LoginCompletedTask(this, messageCallback, context, errorCode, prefs));
		}
	}

	@Override
	public void handle(MessageProcessor messageProcessor, Message message) {
		// Any code other than 6 or 18 is only logged, since PushMessageProcessor registers this
		// handler for just those two.
		switch (message.what) {
		case 6:
			login(messageProcessor.getContext(), messageProcessor, message);
			break;
		case 18:
			onLoginResult(messageProcessor.getContext(), messageProcessor, message);
			break;
		default:
			Logger.error("AppLoginHandler", "Invalid message type");
			break;
		}
	}

}
