/*
 * Handles code 5 by registering the app with the bound push service, and code 17 by storing the
 * client id the result returns. A stored client id normally skips registration and forwards
 * straight to login, but an id containing a lowercase letter is registered again. Once a stored id
 * proves to have no lowercase letter, the check is switched off for this handler instance. A
 * successful result saves the id and sends code 6, so login follows registration.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.common.support.AppUtils;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.common.support.NetworkUtils;
import com.jalnovia.android.support.StringUtils;
import com.jalnovia.android.push.PushVersion;
import com.jalnovia.android.push.client.AppPreferences;
import com.jalnovia.android.push.client.ServiceBinder;

public class AppRegisterHandler implements MessageHandler {

	/**
	 * Turned off for good by hasLowercase after the first id with no lowercase letter; from then
	 * on any stored non-empty id counts as registered.
	 */
	private boolean checkClientId = true;

	public void register(Context context, MessageProcessor messageProcessor, Message message) {
		// extract message parameters
		AppPreferences prefs = AppPreferences.getInstance(context);
		// checkout old client id
		String clientId = prefs.getClientId();
		if (!StringUtils.isNullOrEmpty(clientId)) {
			if (!hasLowercase(clientId)) {
				// app registered, and call login
				Logger.warn("AppRegisterHandler", "App registered and ignore it, start login now");
				// Forwarding the original data keeps extras such as flag_force for the login
				// throttle.
				messageProcessor.sendMessage(6, message.getData());
				return;
			}
		}
		// checkout network
		if (!NetworkUtils.isNetworkAvailable(context)) {
			Logger.warn("AppRegisterHandler", "Network is not available and ignore refresh message");
			return;
		}
		try {
			// call register in push service
			ServiceBinder.getInstance().getService()
					.register(context.getPackageName(), prefs.getAppKey(), prefs.getAppSecret(),
							PushVersion.VERSION, AppUtils.getDeviceId(context));
		} catch (Exception e) {
			Logger.error("AppRegisterHandler", e, "App register exception");
		}
	}

	public void onRegisterResult(Context context, MessageProcessor messageProcessor, Message message) {
		// extract message parameters
		Bundle data = message.getData();
		AppPreferences prefs = AppPreferences.getInstance(context);

		int errorCode = MessageParams.getInt(data, "ret_code", -1);
		String errorMessage = MessageParams.getString(data, "ret_message", "");
		// Null when missing; a success without an id leaves the preferences untouched and starts
		// no login.
		String clientId = MessageParams.getString(data, "clientId", null);

		switch (errorCode) {
		case 0:
			// With an id, the id is stored and code 6 is sent with no data, so that login carries
			// no flag_force past the throttle.
			if (clientId != null) {
				// registered successfully, update client id
				prefs.setClientId(clientId);
				// start login
				messageProcessor.sendMessage(6);
			} else {
				// client id is empty
				Logger.error("AppRegisterHandler", "Push app register failed, client id is empty");
			}
			break;
		default:
			Logger.error("AppRegisterHandler", "Push app register failed, (code=%d,msg=%s)", errorCode, errorMessage);
			break;
		}
	}

	@Override
	public void handle(MessageProcessor messageProcessor, Message message) {
		switch (message.what) {
		case 5:
			register(messageProcessor.getContext(), messageProcessor, message);
			break;
		case 17:
			onRegisterResult(messageProcessor.getContext(), messageProcessor, message);
			break;
		default:
			Logger.error("AppRegisterHandler", "Invalid message type");
			break;
		}
	}

	/**
	 * Example: "AB12" has no lowercase letter, so the method returns false and disables later
	 * checks; "Ab12" returns true at the 'b'. Only ASCII a to z count.
	 */
	public boolean hasLowercase(String str) {
		if (!checkClientId)
			return false;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) >= 'a' && str.charAt(i) <= 'z')
				return true;
		}
		checkClientId = false;
		return false;
	}

}
