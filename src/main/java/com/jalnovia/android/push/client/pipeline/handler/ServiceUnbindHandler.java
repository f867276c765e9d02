/*
 * Tears down the push service connection: handle unbinds the shared ServiceBinder instance with
 * the pipeline's context, then logs the disconnect. It does not read the message itself.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.content.Context;
import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.push.client.ServiceBinder;
import com.jalnovia.android.support.Logger;

public class ServiceUnbindHandler implements MessageHandler {
	@Override
	public void handle(MessageProcessor pipeline, Message msg) {
		Context context = pipeline.getContext();
		ServiceBinder.getInstance().unbind(context);
		Logger.info(
		        "UnbindServiceHandler",
		        "Disconnected push service connection");
	}
}
