/*
 * Handles start by starting the connection service with a new PushBroadcaster as listener,
 * registering the shared receiver for the heartbeat action and marking itself started. It returns
 * early only when already started and the service still reports running. If the service has
 * stopped, it starts again with a fresh broadcaster, whose stored interval resets to 0.
 */
package com.jalnovia.android.push.processor.handler;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.push.connection.PushConnService;
import com.jalnovia.android.push.processor.PushActionReceiver;
import com.jalnovia.android.push.processor.PushBroadcaster;

/**
 * 启动服务消息处理器
 * 
 */
public class StartServiceHandler implements MessageHandler {

	/** 服务是否已经启动标示 */
	private boolean started;

	/** 系统广播接收器 */
	private PushActionReceiver receiver;

	/**
	 * 根据指定Push服务广播接收器构造实例
	 */
	public StartServiceHandler(PushActionReceiver pushActionReceiver) {
		this.receiver = pushActionReceiver;
	}

	@Override
	public void handle(MessageProcessor processContext, Message message) {
		Context context = processContext.getContext();

		// 如果服务已经启动则直接返回不重复启动
		if (started && PushConnService.getInstance().isRunning()) {
			Logger.error("StartServiceHandler", "Service has started");
			return;
		}

		// 启动Push连接并注册心跳广播接收器
		try {
			// Each start passes a new broadcaster, so its heartbeat interval field starts over and
			// the alarm is rescheduled on the first connect.
			PushConnService.getInstance().start(context, new PushBroadcaster(context));
            context.registerReceiver(receiver, new IntentFilter(PushConfig.formatAction("android.push.action.HEARTBEAT")));
			// Set only after both calls succeed, so a failed startup leaves it false and the next
			// start message tries again.
			started = true;
			Logger.error("StartServiceHandler", "Service startup");
		} catch (Exception e) {
			Logger.error("StartServiceHandler", e, "Service startup exception");
		}
	}

}
