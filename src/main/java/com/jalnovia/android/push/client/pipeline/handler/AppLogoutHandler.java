/*
 * Handles code 11 by asking the bound push service to log out the stored client id under the app
 * key. Nothing is sent when no client id is stored, and the local preferences are left as they are
 * after logout. Any failure from the service call is only logged.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.StringUtils;
import com.jalnovia.android.push.client.AppPreferences;
import com.jalnovia.android.push.client.ServiceBinder;

public class AppLogoutHandler implements MessageHandler {

	@Override
	public void handle(MessageProcessor messageProcessor, Message message) {
		AppPreferences prefs = AppPreferences.getInstance(messageProcessor.getContext());
		String appKey = prefs.getAppKey();
		if (StringUtils.isNullOrEmpty(prefs.getClientId())) {
			Logger.warn("AppLogoutHandler", "Client id unexisted");
			return;
		}
		try {
			ServiceBinder.getInstance().getService().logout(appKey, prefs.getClientId());
		} catch (Exception e) {
			Logger.error("AppLogoutHandler", e, "App logout exception");
		}
	}

}
