/*
 * Runs for every message and drops it when the manifest credentials or the push service and
 * receiver classes are missing. It also records the app key among the custom values. When the key
 * differs from a previously stored non-empty one, it resets the client id and sync time so the app
 * registers again.
 */
package com.jalnovia.android.push.client.pipeline.filter;

import android.content.Context;
import android.os.Message;

import com.jalnovia.android.common.pipeline.FilterChain;
import com.jalnovia.android.common.pipeline.MessageFilter;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.StringUtils;
import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.push.client.AppPreferences;

public class CheckAppPreferencesFilter implements MessageFilter {

	@Override
	public void doFilter(FilterChain nextFilter, MessageProcessor messageProcessor, Message message) {
		Context context = messageProcessor.getContext();
		AppPreferences prefs = AppPreferences.getInstance(context);
		// checkout app key and app secret
		try {
			prefs.checkCredentials();
		} catch (Throwable t) {
			Logger.error("CheckAppPreferencesFilter", "Please set meta-data %s and %s in AndroidManifest.xml first",
					"PUSH_APP_KEY", "PUSH_APP_SECRET");
			return;
		}
		// checkout push service
		if (PushConfig.getServiceClass() == null || PushConfig.getReceiverClass() == null) {
			Logger.warn("CheckAppPreferencesFilter", "Invalid push service configuration");
			return;
		}
		// refresh app key
		String appKey = prefs.getUdf("appKey");
		// Example: on first run the stored value is "", which differs from "k1", so k1 is saved
		// without a reset. If the manifest later holds k2, the stored k1 is non-empty, so reset
		// runs before k2 is saved.
		if (!appKey.equals(prefs.getAppKey())) {
			// check reset app cache
			if (!StringUtils.isNullOrEmpty(appKey)) {
				prefs.reset();
			}
			// update app information
			prefs.setUdf("appKey", prefs.getAppKey());
		}
		// call next filter
		nextFilter.proceed(messageProcessor, message);
	}

}
