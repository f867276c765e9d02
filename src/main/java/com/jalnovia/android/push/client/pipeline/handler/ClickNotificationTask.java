/*
 * Carries a notification click to a MessageCallback: the constructor captures the listener,
 * context, notification id and extras, and run passes them to onNotificationClicked on whichever
 * thread executes this Runnable.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.content.Context;
import android.os.Bundle;

import com.jalnovia.android.push.MessageCallback;

class ClickNotificationTask implements Runnable {
	final NotificationActionHandler handler;
	final MessageCallback listener;
	final Context context;
	final int notificationId;
	final Bundle extras;
	
	ClickNotificationTask(NotificationActionHandler handler,MessageCallback listener, Context context,
            int notificationId, Bundle extras) {
		this.handler = handler;
		this.listener = listener;
		this.context = context;
		this.notificationId = notificationId;
		this.extras = extras;
	}

	@Override
	public void run() {
		listener.onNotificationClicked(context, notificationId, extras);
	}

}
