/*
 * Wraps one onMessageReceived call as a Runnable. It captures the listener, context and message
 * bundle at construction, so the call can be handed to a thread that runs it later.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.content.Context;
import android.os.Bundle;

import com.jalnovia.android.push.MessageCallback;

/**
 * Delivers a forwarded message to the listener when run.
 */
class ForwardMessageTask implements Runnable {
	final MessageReceiveHandler handler;
	final MessageCallback listener;
	final Context context;
	final Bundle message;

	ForwardMessageTask(MessageReceiveHandler handler, MessageCallback listener, Context context, Bundle message) {
		this.handler = handler;
		this.listener = listener;
		this.context = context;
		this.message = message;
	}

	@Override
	public void run() {
		listener.onMessageReceived(context, message);
	}

}
