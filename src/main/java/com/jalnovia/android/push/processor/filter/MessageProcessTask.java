/*
 * Captures a chain, a processor and a message so the chain's next step can run later as a
 * Runnable; run only calls chain.proceed with the stored processor and message.
 */
package com.jalnovia.android.push.processor.filter;

import android.os.Message;

import com.jalnovia.android.common.pipeline.FilterChain;
import com.jalnovia.android.common.pipeline.MessageProcessor;

/**
 * The rest of the chain, run under the profiler by MessageProcessFilter.
 */
class MessageProcessTask implements Runnable {
	final MessageProcessFilter filter;
	final FilterChain chain;
	final MessageProcessor processContext;
	final Message message;

	MessageProcessTask(MessageProcessFilter filter, FilterChain chain, MessageProcessor processContext, Message message) {
		this.filter = filter;
		this.chain = chain;
		this.processContext = processContext;
		this.message = message;
	}

	@Override
	public void run() {
		chain.proceed(processContext, message);
	}
}
