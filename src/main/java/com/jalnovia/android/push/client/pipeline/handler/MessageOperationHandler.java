package com.jalnovia.android.push.client.pipeline.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.push.client.AppPreferences;
import com.jalnovia.android.push.net.PushReporter;
import com.jalnovia.android.support.MessageParams;

/**
 * Handles an operation the app did on a message (16): its "status" is reported to the push center
 * for the message, as the SDK reports receipt (1), click (2) and cancel (3).
 */
public class MessageOperationHandler implements MessageHandler {

	@Override
	public void handle(MessageProcessor messageProcessor, Message message) {
		Context context = messageProcessor.getContext();
		AppPreferences prefs = AppPreferences.getInstance(context);
		Bundle data = message.getData();
		PushReporter.report(context,
		        MessageParams.getString(data, "messageId", ""),
		        MessageParams.getInt(data, "type", -1),
		        prefs.getAppKey(),
		        prefs.getAppSecret(),
		        MessageParams.getString(data, "clientId", prefs.getClientId()),
		        MessageParams.getInt(data, "status", -1));
	}

}
