/*
 * Wraps one onNotificationShowed call as a Runnable. It captures the listener, context,
 * notification id and extras when built, so the call can run later on whichever thread executes
 * it.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.content.Context;
import android.os.Bundle;

import com.jalnovia.android.push.MessageCallback;

/**
 * Delivers a shown notification to the listener when run.
 */
class NotificationShowTask implements Runnable {
	final MessageReceiveHandler handler;
	final MessageCallback listener;
	final Context context;
	final int notificationId;
	final Bundle extras;

	NotificationShowTask(MessageReceiveHandler handler, MessageCallback listener, Context context,
            int notificationId, Bundle extras) {
		this.handler = handler;
		this.listener = listener;
		this.context = context;
		this.notificationId = notificationId;
		this.extras = extras;
	}

	@Override
	public void run() {
		// The callback receives the same extras bundle instance that was passed to the
		// constructor.
		listener.onNotificationShowed(context, notificationId, extras);
	}

}
