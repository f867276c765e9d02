/*
 * Builds the single message processor for the push service: handlers for message codes 1 to 7
 * (start, shutdown, bind, heartbeat, register, login, logout) plus two filters. getInstance
 * creates and starts it lazily with double-checked locking on the volatile field. destroyInstance
 * shuts it down and clears the field, and peekInstance reads the field without creating anything.
 */
package com.jalnovia.android.push.processor;

import android.content.Context;

import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.push.processor.filter.CheckPushConnectionFilter;
import com.jalnovia.android.push.processor.filter.MessageProcessFilter;
import com.jalnovia.android.push.processor.handler.AppBindServiceHandler;
import com.jalnovia.android.push.processor.handler.AppLoginHandler;
import com.jalnovia.android.push.processor.handler.AppLogoutHandler;
import com.jalnovia.android.push.processor.handler.AppRegisterHandler;
import com.jalnovia.android.push.processor.handler.HeartbeatHandler;
import com.jalnovia.android.push.processor.handler.ShutdownServiceHandler;
import com.jalnovia.android.push.processor.handler.StartServiceHandler;

/**
 * <strong>服务消息处理器</strong>
 * <p>
 * 处理服务的所有消息, 包括启动、关闭、绑定、心跳、注册、登录、退出。可以定义一系列的处理逻辑以及切面
 * </p>
 * 
 */
public class ServiceMessageProcessor extends MessageProcessor {
	/**
	 * 消息处理器唯一实例
	 */
	private static volatile ServiceMessageProcessor instance;

	/**
	 * 选择消息过滤链构造
	 */
	public ServiceMessageProcessor(Context context) {
		super("ServiceMessageProcessor", context);
		// One receiver is shared by the start and shutdown handlers, so the receiver registered on
		// start is the same object unregistered on shutdown.
		PushActionReceiver pushActionReceiver = new PushActionReceiver();

		// 注册服务处理器
		addHandler(new StartServiceHandler(pushActionReceiver), 1);
		addHandler(new ShutdownServiceHandler(pushActionReceiver), 2);
		addHandler(new AppBindServiceHandler(), 3);
        addHandler(new HeartbeatHandler(), 4);
		addHandler(new AppRegisterHandler(), 5);
		addHandler(new AppLoginHandler(), 6);
		addHandler(new AppLogoutHandler(), 7);

		// 注册服务处理器过滤器
		addFilter(new MessageProcessFilter());
		// The connection check applies only to codes 4, 5, 6 and 7 (heartbeat, register, login,
		// logout); start, shutdown and bind are not blocked by it.
		addFilter(new CheckPushConnectionFilter(), 5, 6, 7, 4);
	}

	/**
	 * 获取到消息处理器实例, 单例模式
	 * 
	 * @param context
	 *            android上下文对象
	 * @return 消息处理器实例
	 */
	public static ServiceMessageProcessor getInstance(Context context) {
		if (instance == null) {
			synchronized (ServiceMessageProcessor.class) {
				if (instance == null) {
					// The processor is started before being published, so no thread reading the
					// volatile field sees an unstarted instance.
					ServiceMessageProcessor processor = new ServiceMessageProcessor(context);
					processor.start();
					instance = processor;
				}
			}
		}
		return instance;
	}

	/**
	 * 销毁消息处理器实例
	 */
	public static void destroyInstance() {
		synchronized (ServiceMessageProcessor.class) {
			if (instance != null) {
				instance.shutdown();
			}
			// Cleared even when already null, so a later getInstance builds and starts a fresh
			// processor.
			instance = null;
		}
	}

	/**
	 * 获取消息处理器实例(可能为空)
	 * 
	 * @return 消息处理器实例, 可能为空对象
	 */
	public static ServiceMessageProcessor peekInstance() {
		return instance;
	}
}
