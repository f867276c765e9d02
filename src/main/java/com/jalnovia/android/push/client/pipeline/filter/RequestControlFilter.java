package com.jalnovia.android.push.client.pipeline.filter;

import android.os.Bundle;
import android.os.Message;

import com.jalnovia.android.common.pipeline.FilterChain;
import com.jalnovia.android.common.pipeline.MessageFilter;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.MessageParams;

/**
 * Throttles one message code: after a message passes, unforced messages are dropped for 30
 * seconds; each instance keeps its own window.
 */
public class RequestControlFilter implements MessageFilter {

	/**
	 * The earliest time a new unforced request may pass, not the time of the last request.
	 */
	private long lastRequestTime = 0;

	@Override
	public void doFilter(FilterChain nextFilter, MessageProcessor messageProcessor, Message message) {
		Bundle data = message.getData();
		boolean flagForce = MessageParams.getBoolean(data, "flag_force", false);
		// Example: a request passing at 100000 sets 130000; an unforced one at 120000 gives 10000
		// > 0 and is dropped, while one at 131000 passes. A forced request also restarts the
		// window.
		if (!flagForce && (lastRequestTime - System.currentTimeMillis()) > 0) {
			Logger.debug("RequestControlFilter", "Repeated request in a short time and ignore it (what=%d)", message.what);
			return;
		}
		// set next request threshold time
		lastRequestTime = System.currentTimeMillis() + 30000L;

		// call next filter
		nextFilter.proceed(messageProcessor, message);
	}

}
