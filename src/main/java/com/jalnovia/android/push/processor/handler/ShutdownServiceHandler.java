/*
 * Handles shutdown by disconnecting, cancelling the heartbeat alarm and unregistering the shared
 * receiver, in that order inside one try block. If an earlier step throws, the later steps are
 * skipped. Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
 * registered; that is caught here and logged.
 */
package com.jalnovia.android.push.processor.handler;

import android.content.Context;
import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.common.support.AlarmScheduler;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.push.connection.PushConnService;
import com.jalnovia.android.push.processor.PushActionReceiver;

/**
 * Push服务关闭消息处理器
 * 
 */
public class ShutdownServiceHandler implements MessageHandler {

	/** 系统广播接收器 */
	private PushActionReceiver receiver;

	/**
	 * 根据指定push服务广播接收器构造实例
	 */
	public ShutdownServiceHandler(PushActionReceiver pushActionReceiver) {
		// This is the same receiver instance that the start handler registers.
		this.receiver = pushActionReceiver;
	}

	@Override
	public void handle(MessageProcessor processContext, Message message) {
		Context context = processContext.getContext();

		// 关闭push连接和心跳定时器
		try {
			// 关闭连接、取消心跳和取消广播接收器
			PushConnService.getInstance().disconnect();
			// The action string must match the one used to schedule the alarm on connect, or the
			// alarm stays active.
			AlarmScheduler.cancel(context, PushConfig.formatAction("android.push.action.HEARTBEAT"));
			context.unregisterReceiver(receiver);
			Logger.error("ShutdownServiceHandler", "Service shutdown");
		} catch (Exception ex) {
			Logger.error("ShutdownServiceHandler", ex, "Service shutdown exception");
		}
	}
}
