/*
 * Delivers one pending notification to the app's MessageCallback when a ThreadRunner runs it.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.content.Context;
import android.os.Bundle;

import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.push.MessageCallback;

class NotificationShowedTask implements Runnable {
	final AppLoginHandler handler;
	final MessageCallback callback;
	final Context context;
	final Bundle payload;

	NotificationShowedTask(AppLoginHandler handler, MessageCallback callback, Context context, Bundle payload) {
		this.handler = handler;
		this.callback = callback;
		this.context = context;
		this.payload = payload;
	}

	/**
	 * The nid is read from the payload itself and is -1 when absent; the same bundle is then
	 * passed on as the payload.
	 */
	@Override
	public void run() {
		// call callback onNotificationShowed
		callback.onNotificationShowed(context, MessageParams.getInt(payload, "nid", -1), payload);
	}
}
