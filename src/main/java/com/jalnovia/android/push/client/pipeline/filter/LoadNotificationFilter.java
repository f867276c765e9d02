/*
 * Loads the stored notification named by the message's nid and merges its unpacked payload into
 * the message data before the notification handlers run. When nothing is stored for the id, the
 * payload fails to unpack or loading throws, it logs and drops the message.
 */
package com.jalnovia.android.push.client.pipeline.filter;

import android.os.Bundle;
import android.os.Message;

import com.jalnovia.android.common.pipeline.FilterChain;
import com.jalnovia.android.common.pipeline.MessageFilter;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.push.notification.NotificationManager;

public class LoadNotificationFilter implements MessageFilter {

	@Override
	public void doFilter(FilterChain nextFilter, MessageProcessor messageProcessor, Message message) {
		Bundle data = message.getData();
		// A missing nid reads as -1 and is passed to queryNotification as it is.
		int nid = MessageParams.getInt(data, "nid", -1);
		assert (data != null);
		try {
			Bundle payload = NotificationManager.getInstance(messageProcessor.getContext()).queryNotification(nid);
			if (payload == null) {
				Logger.error("LoadNotificationFilter", "Load notification failed, not found (nid=%d)", nid);
				return;
			}
			if (!NotificationManager.unpackPayload(payload)) {
				Logger.error("LoadNotificationFilter", "Load notification failed, invalid payload (nid=%d)", nid);
				return;
			}
			// putAll overwrites same-named keys already in the message, and later filters and
			// handlers see this changed bundle.
			data.putAll(payload);
			nextFilter.proceed(messageProcessor, message);
		} catch (Exception e) {
			Logger.error("LoadNotificationFilter", "Load notification exception (nid=%d)", nid);
		}
	}

}
