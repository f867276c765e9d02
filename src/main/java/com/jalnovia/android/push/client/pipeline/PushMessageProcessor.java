/*
 * Wires the push client's message pipeline. Each handler is registered for the message codes its
 * own switch accepts, and each filter applies either to every message or to listed codes. Register
 * (5) and login (6) pass through credential checking, service binding and a per-code throttle,
 * while 17 and 18, which those handlers read as results, go back to the same handlers without
 * binding. getInstance lazily builds and starts one shared processor on the application context.
 */
package com.jalnovia.android.push.client.pipeline;

import android.content.Context;

import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.push.client.pipeline.filter.BindServiceFilter;
import com.jalnovia.android.push.client.pipeline.filter.CheckAppPreferencesFilter;
import com.jalnovia.android.push.client.pipeline.filter.LoadNotificationFilter;
import com.jalnovia.android.push.client.pipeline.filter.RequestControlFilter;
import com.jalnovia.android.push.client.pipeline.handler.AppLoginHandler;
import com.jalnovia.android.push.client.pipeline.handler.AppLogoutHandler;
import com.jalnovia.android.push.client.pipeline.handler.AppRegisterHandler;
import com.jalnovia.android.push.client.pipeline.handler.AppResetHandler;
import com.jalnovia.android.push.client.pipeline.handler.DownloadHandler;
import com.jalnovia.android.push.client.pipeline.handler.MessageOperationHandler;
import com.jalnovia.android.push.client.pipeline.handler.MessageReceiveHandler;
import com.jalnovia.android.push.client.pipeline.handler.NotificationActionHandler;
import com.jalnovia.android.push.client.pipeline.handler.NotificationButtonClickedHandler;
import com.jalnovia.android.push.client.pipeline.handler.NotificationCancelHandler;
import com.jalnovia.android.push.client.pipeline.handler.ServiceUnbindHandler;

public class PushMessageProcessor extends MessageProcessor {

	private static volatile PushMessageProcessor instance;

	public PushMessageProcessor(Context context) {
		super("PushMessageProcessor", context);

		// @formatter:off
		// 注册处理程序
		addHandler(new ServiceUnbindHandler(), 
				2);
		// Codes 5 and 17 both reach AppRegisterHandler, which picks register or onRegisterResult
		// by code; 6 and 18 work the same way for AppLoginHandler.
		addHandler(new AppRegisterHandler(), 
				5, 
				17);
		addHandler(new AppLoginHandler(), 
				6, 
				18);
		addHandler(new AppResetHandler(), 
				10);
		addHandler(new AppLogoutHandler(), 
				11);
		addHandler(new MessageReceiveHandler(), 
				9);
		addHandler(new NotificationActionHandler(),
				12);
		addHandler(new NotificationCancelHandler(),
				13);
		addHandler(new NotificationButtonClickedHandler(), 
				14);
		addHandler(new DownloadHandler(), 
				15);
		addHandler(new MessageOperationHandler(), 
				16);
	
		// 注册消息过滤器 (无消息类型: 所有消息)
		addFilter(new CheckAppPreferencesFilter());
		// Binding is attached only to the codes whose handlers call into the push service:
		// register, login and logout.
		addFilter(new BindServiceFilter(), 
				5, 
				6, 
				11);
		// Separate RequestControlFilter instances give register and login independent 30-second
		// windows, so a register does not start the window for login.
		addFilter(new RequestControlFilter(), 
				5);
		addFilter(new RequestControlFilter(), 
				6);
		// These messages carry only a notification id; LoadNotificationFilter fills in the stored
		// payload that their handlers read.
		addFilter(new LoadNotificationFilter(), 
				12, 
				14,
				13);
		// @formatter:on

	}

	public static PushMessageProcessor getInstance(Context context) {
		// Double-checked locking on the volatile field. The processor is started before it is
		// published, so no caller receives an unstarted instance.
		if (instance == null) {
			synchronized (PushMessageProcessor.class) {
				if (instance == null) {
					PushMessageProcessor processor = new PushMessageProcessor(context.getApplicationContext());
					processor.start();
					instance = processor;
				}
			}
		}
		return instance;
	}

	@Override
	public void stop() {
		super.stop();
	}

}
