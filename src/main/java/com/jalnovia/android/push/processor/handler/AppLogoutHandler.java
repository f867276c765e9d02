/*
 * Handles the logout message by asking the connection service to log out the client id taken from
 * the message data. Success and both kinds of failure are only logged, and nothing is broadcast
 * back to the app.
 */
package com.jalnovia.android.push.processor.handler;

import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.push.client.AppPreferences;
import com.jalnovia.android.push.connection.PushConnService;
import com.jalnovia.android.push.net.PushRequestException;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.MessageParams;

/**
 * 应用登出消息处理器
 * 
 */
public class AppLogoutHandler implements MessageHandler {
	@Override
	public void handle(MessageProcessor processContext, Message message) {
		AppPreferences appPreferences = AppPreferences.getInstance(processContext.getContext());
		String clientId = MessageParams.getString(message.getData(), "clientId", "");
		try {
			PushConnService.getInstance().logout(clientId);
			// The app key in this log comes from the service's stored preferences, not from the
			// message.
			Logger.info("AppLogoutHandler", "App logout success (appKey=%s)", appPreferences.getAppKey());
		} catch (PushRequestException e) {
			Logger.warn("AppLogoutHandler", "App logout failed, request exception (code=%d,msg=%s)", e.getCode(), e.getMessage());
		} catch (Exception e) {
			// Every other exception is also caught and only logged as a warning, so the handler
			// never throws to the processor.
			Logger.warn("AppLogoutHandler", "App logout failed (msg=%s)", e.getMessage());
		}
	}
}
