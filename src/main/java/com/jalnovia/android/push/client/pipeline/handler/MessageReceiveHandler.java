/*
 * Handles an incoming push message: handle reads the "message" bundle and the MessageCallback in
 * msg.obj, reports receipt, moves the stored sync time forward, then dispatches on "type". Type 0
 * is saved, and a NotificationShowTask is posted if it is still pending. Type 1 has its payload
 * unpacked and flattened into a bundle for a ForwardMessageTask. Type 2 is dropped. Listener
 * callbacks are posted to ThreadRunner's default runner rather than called on the handling thread.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.push.MessageCallback;
import com.jalnovia.android.push.client.AppPreferences;
import com.jalnovia.android.push.net.PushReporter;
import com.jalnovia.android.push.notification.NotificationManager;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.support.ThreadRunner;

public class MessageReceiveHandler implements MessageHandler {
	private void forwardMessage(MessageProcessor pipeline, Context context,
            MessageCallback listener, String appKey, String clientId,
            Bundle extras) {
		if (listener != null) {
			// When unpackPayload returns false, the message is logged and dropped without a
			// callback. The "payload.title" and "payload.content" keys are read only after it
			// returns true.
			if (!NotificationManager.unpackPayload(extras)) {
				Logger.warn(
				        "PushMessageHandler",
				        "Handle forward message failed, invalid payload (appKey=%s)",
				        appKey);
				return;
			}
			
			Bundle msg = MessageParams.bundleOf(
			        "messageId",
			        MessageParams.getString(extras, "messageId", ""),
			        "title",
			        MessageParams.getString(extras, "payload.title", ""),
			        "content",
			        MessageParams.getString(extras, "payload.content", ""));
			
			// Bundle.putAll overwrites existing keys, so a payload entry named "messageId",
			// "title" or "content" replaces the value set just above.
			msg.putAll(MessageParams.getBundle(extras, "payload", Bundle.EMPTY));
			
			ThreadRunner.getDefault().post(
			        new ForwardMessageTask(this, listener, context, msg));
		}
	}

	private void showNotification(MessageProcessor pipeline, Context context,
            MessageCallback listener, String appKey, String clientId,
            Bundle extras) {
		NotificationManager notificationManager = NotificationManager
		        .getInstance(context);
		// saveNotification returns the id used for the pending check and for the task.
		int nid = notificationManager.saveNotification(extras);
		

		// Without a listener the notification is still saved, but no task is posted. A task is
		// also not posted when isPending(nid) is false.
		if ((listener != null) && notificationManager.isPending(nid)) {
			ThreadRunner.getDefault().post(
			        new NotificationShowTask(this, listener, context, nid,
			                extras));
		}
		
	}

	private void ignoreMessage(MessageProcessor pipeline, Context context,
            MessageCallback listener, String appKey, String clientId,
            Bundle extras) {
		// Silent messages are neither shown nor forwarded
	}

	@Override
	public void handle(MessageProcessor pipeline, Message msg) {
		Context context = pipeline.getContext();
		Bundle msgBundle = MessageParams.getBundle(msg.getData(), "message",
		        Bundle.EMPTY);
		MessageCallback listener = (MessageCallback) msg.obj;
		AppPreferences pref = AppPreferences.getInstance(context);
		
		String clientId = MessageParams.getString(msgBundle, "clientId", "");
		long syncTime = MessageParams.getLong(msgBundle, "syncTime", 0);
		// A missing "type" becomes -1, which hits the default branch and is only logged. The
		// receipt report below happens before the type is checked, so even an unknown type is
		// reported with status 1.
		int type = MessageParams.getInt(msgBundle, "type", -1);

		// Status 1: message received
		PushReporter.report(context,
		        MessageParams.getString(msgBundle, "messageId", ""),
		        type,
		        pref.getAppKey(),
		        pref.getAppSecret(),
		        clientId,
		        1);

		// The sync time only moves forward. A value not greater than the stored one, including the
		// default 0 when "syncTime" is absent, is logged and not stored. The message is still
		// dispatched afterwards.
		long oldSyncTime = pref.getSyncTime();
		if (syncTime > oldSyncTime) {
			pref.setSyncTime(syncTime);
			Logger.debug("PushMessageHandler",
			        "Updated message sync time (syncTime=%d)", syncTime);
		} else {
			Logger.warn(
			        "PushMessageHandler",
			        "Invalid sync time (newSyncTime=%d, oldSyncTime=%d)",
			        syncTime, oldSyncTime);
		}

		// 0: notification, 1: forwarded message, 2: silent message
		switch (type) {
			case 0:
				showNotification(pipeline, context, listener,
				        pref.getAppKey(), clientId, msgBundle);
				break;
			case 1:
				forwardMessage(pipeline, context, listener,
				        pref.getAppKey(), clientId, msgBundle);
				break;
			case 2:
				ignoreMessage(pipeline, context, listener,
				        pref.getAppKey(), clientId, msgBundle);
				break;
			default:
				Logger.warn("PushMessageHandler",
				        "Invalid message type, (type=%d)", type);
				break;
		}
	}

}
