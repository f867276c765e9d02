/*
 * Handles code 12, a tap on a notification, after LoadNotificationFilter has merged the stored
 * payload into the message data. It reports the click through PushReporter, then performs the
 * action named by payload.action.actionType: launch the app, open a named activity in this
 * package, open a browser, or send a broadcast limited to this package. The extracted notification
 * info travels along under a key formatted by PushConfig. The app callback, if present, is told of
 * the click whatever the action.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.common.support.AppUtils;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.support.ThreadRunner;
import com.jalnovia.android.push.MessageCallback;
import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.push.client.AppPreferences;
import com.jalnovia.android.push.net.PushReporter;
import com.jalnovia.android.push.notification.NotificationManager;

public class NotificationActionHandler implements MessageHandler {

	@Override
	public void handle(MessageProcessor messageProcessor, Message message) {
		Context context = messageProcessor.getContext();
		// extract message parameters
		AppPreferences prefs = AppPreferences.getInstance(context);
		MessageCallback messageCallback = (MessageCallback) message.obj;

		Bundle data = message.getData();
		int nid = MessageParams.getInt(data, "nid", -1);

		String messageId = MessageParams.getString(data, "messageId", "");
		int messageType = MessageParams.getInt(data, "type", -1);
		// The client id comes from the notification data, not from preferences.
		String clientId = MessageParams.getString(data, "clientId", "");

		// 通知服务器Push消息已经被点击
		PushReporter.report(context, messageId, messageType, prefs.getAppKey(), prefs.getAppSecret(),
				clientId, 2);

		// An unknown or missing action type (-1) matches no case, so nothing is launched, but the
		// click is still reported and the callback still runs.
		int actionType = MessageParams.getInt(data, "payload.action.actionType", -1);
		// extract notification parameters
		Bundle notificationMessage = NotificationManager.extractMessageInfo(data);
		String intentDataKey = PushConfig.formatKey("android.push.NOTIFICATION");

		switch (actionType) {
		case 1:
			// open application
			AppUtils.launchApp(context, context.getPackageName(), Intent.FLAG_ACTIVITY_NEW_TASK,
					MessageParams.bundleOf(intentDataKey, notificationMessage));
			break;
		case 2:
			// open activity
			String activityName = MessageParams.getString(data, "payload.action.activity", "");
			Intent activityIntent = new Intent();
			activityIntent.setComponent(new ComponentName(context.getPackageName(), activityName));
			// NEW_TASK is required here because the context passed to startActivity is not an
			// Activity.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activityIntent.putExtra(intentDataKey, notificationMessage);
			context.startActivity(activityIntent);
			break;
		case 3:
			// open browser
			String url = MessageParams.getString(data, "payload.action.browser.url", "");
			if (!url.startsWith("http")) {
				url = "http://" + url;
			}
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(browserIntent);
			break;
		case 4:
			// broadcast custom intent
			String broadcastAction = MessageParams.getString(data, "payload.action.intent", "");
			Intent broadcastIntent = new Intent(broadcastAction);
			// Setting the package restricts delivery to receivers in this app.
			broadcastIntent.setPackage(context.getPackageName());
			broadcastIntent.putExtra(intentDataKey, notificationMessage);
			context.sendBroadcast(broadcastIntent);
			break;
		}
		// The task receives the nid and the full merged data bundle.
		if (messageCallback != null) {
			// notify callback of the clicked notification
			ThreadRunner.getDefault().post(
					new ClickNotificationTask(this, messageCallback, context, nid, data));
		}
	}

}
