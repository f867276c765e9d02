/*
 * Lets a message continue down the filter chain only while the push connection is up. Otherwise it
 * asks the connection service to wake the connection and stops the message there, logging its what
 * code.
 */
package com.jalnovia.android.push.processor.filter;

import android.os.Message;

import com.jalnovia.android.common.pipeline.FilterChain;
import com.jalnovia.android.common.pipeline.MessageFilter;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.push.connection.PushConnService;

/**
 * 检查Push连接过滤器
 * 
 */
public class CheckPushConnectionFilter implements MessageFilter {
	@Override
	public void doFilter(FilterChain chain, MessageProcessor processContext, Message message) {
		// 长连接可用时不拦截, 继续处理消息
		if (PushConnService.getInstance().isConnected()) {
			chain.proceed(processContext, message);
		} else {
		    // 唤醒连接, 并拦截
			PushConnService.getInstance().wakeConnection();
			Logger.info("CheckPushConnectionFilter", "Push connection is not available and wake it up now (what=%d)",
			        message.what);
		}
	}
}
