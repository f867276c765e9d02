/*
 * Wraps the rest of message processing in a profiler measurement when profiling is enabled, named
 * by message code (what=4 gives "message.process.4"); otherwise the message passes straight on.
 */
package com.jalnovia.android.push.processor.filter;

import android.os.Message;

import com.jalnovia.android.common.pipeline.FilterChain;
import com.jalnovia.android.common.pipeline.MessageFilter;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.support.Profiler;

/**
 * 消息处理过滤器
 * 
 */
public class MessageProcessFilter implements MessageFilter {

	@Override
	public void doFilter(FilterChain chain, MessageProcessor processContext, Message message) {
		// 在性能剖析模式下, 为了获取到细致的性能数据, 需要将消息处理进行剖析
        if (Profiler.isEnabled()) {
            // The task is given the chain, context and message, so the chain continues from inside
            // the measured task.
            Profiler.measure("message.process." + message.what, new MessageProcessTask(this, chain, processContext, message));
        } else {
            chain.proceed(processContext, message);
        }
	}
}
