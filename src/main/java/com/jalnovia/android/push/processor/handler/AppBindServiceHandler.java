/*
 * Handles the bind message (code 3) only by logging the package name from the message data, or ""
 * when absent. It sends no reply and changes no state.
 */
package com.jalnovia.android.push.processor.handler;

import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.MessageParams;

/**
 * push service绑定消息处理器
 * 
 */
public class AppBindServiceHandler implements MessageHandler {

	@Override
	public void handle(MessageProcessor processContext, Message message) {
		Logger.info("AppBindServiceHandler", "Have a app bound current service (packageName=%s)", MessageParams
		        .getString(message.getData(), "packageName", ""));
	}
}
