/*
 * Handles code 10, which AppLoginHandler sends on result code 1000, by clearing the stored client
 * id and sync time; the next register message then performs a full registration instead of
 * forwarding to login.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.push.client.AppPreferences;

public class AppResetHandler implements MessageHandler {

	@Override
	public void handle(MessageProcessor messageProcessor, Message message) {
		AppPreferences prefs = AppPreferences.getInstance(messageProcessor.getContext());
		prefs.reset();
		Logger.info("AppResetHandler", "Push app reset");
	}

}
