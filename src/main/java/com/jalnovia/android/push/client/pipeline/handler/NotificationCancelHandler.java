/*
 * Handles a dismissed notification: handle reads "nid", "messageId", "type" and "clientId" from
 * the message data and reports status 3 with the stored app key and secret. When msg.obj carries a
 * MessageCallback, it then posts a CancelNotificationTask to ThreadRunner's default runner, so the
 * listener gets the id and the whole data bundle.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.push.client.AppPreferences;
import com.jalnovia.android.push.net.PushReporter;
import com.jalnovia.android.push.MessageCallback;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.support.ThreadRunner;

public class NotificationCancelHandler implements MessageHandler {
	@Override
	public void handle(MessageProcessor pipeline, Message msg) {
		Context context = pipeline.getContext();
		AppPreferences pref = AppPreferences.getInstance(context);
		MessageCallback listener = (MessageCallback) msg.obj;
		Bundle reqExtras = msg.getData();
		// A missing "nid" gives -1, and that value is still passed to the listener.
		int notificationId = MessageParams.getInt(reqExtras, "nid", -1);

		// Status 3: notification canceled
		PushReporter.report(context,
		        MessageParams.getString(reqExtras, "messageId", ""),
		        MessageParams.getInt(reqExtras, "type", -1),
		        pref.getAppKey(),
		        pref.getAppSecret(),
		        MessageParams.getString(reqExtras, "clientId", ""),
		        3);

		if (listener != null) {
			ThreadRunner.getDefault().post(
			        new CancelNotificationTask(this, listener, context,
			                notificationId, reqExtras));
		}
	}
}
