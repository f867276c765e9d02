/*
 * Turns push connection callbacks into broadcasts for client apps. An incoming message goes either
 * as an explicit broadcast to the message's package or by app key with type 3. On connect, a
 * refresh broadcast with what=100 goes out once implicitly and once explicitly to each package
 * stored against a registered app key. The heartbeat alarm is then rescheduled if the connection's
 * interval differs from the one kept in this instance. That field starts at 0, so a new instance
 * reschedules on its first connect unless the interval is 0.
 */
package com.jalnovia.android.push.processor;

import android.content.Context;

import com.jalnovia.android.common.support.AlarmScheduler;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.support.StringUtils;
import com.jalnovia.android.push.PushBroadcastSender;
import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.push.net.PushConnection;
import com.jalnovia.android.push.net.PushMessage;
import com.jalnovia.android.push.store.PreferenceStore;
import com.jalnovia.android.push.connection.PushConnListener;

/**
 * 推送广播器, 推送通知消息和配置事件
 * 
 */
public class PushBroadcaster implements PushConnListener {

	/** 存储上下文对象 */
	private Context context;

	/** 上次心跳间隔时间 */
	private int lastHeartbeatInterval = 0;

	/**
	 * 根据指定的上下文构造实例
	 */
	public PushBroadcaster(Context context) {
		this.context = context;
	}

	@Override
	public void onMessage(PushMessage pushMessage) {
		// NOTE: 如果设置了应用包名，则需要通过显式应用广播方式发送，
		// 否则根据应用Key发送广播
		if (!StringUtils.isNullOrEmpty(pushMessage.getPackageName())) {
			// The explicit path carries what=3 inside the bundle, while the app-key path passes 3
			// as the type argument instead; both mark a pushed message.
			PushBroadcastSender.sendExplicitBroadcast(context, pushMessage.getPackageName(), PushConfig
			        .formatAction("android.push.action.PUSH_MESSAGE"), MessageParams.bundleOf("what",
			        3, "message", pushMessage.getMessage()));
		} else {
			PushBroadcastSender.sendBroadcastWithType(context, pushMessage.getAppKey(),
			        3, MessageParams.bundleOf("message", pushMessage.getMessage()));
		}
	}

	@Override
	public void onDisconnected(PushConnection connection) {
		// 配置事件不做处理
	}

	@Override
	public void onConnected(PushConnection connection) {
		// 发送刷新隐式广播
		PreferenceStore store = PreferenceStore.getInstance(context);
		final int what = 100;
		// The same what value is used for the implicit broadcast and for every explicit one below.
		PushBroadcastSender.sendBroadcast(context, PushConfig.formatAction("android.push.action.REFRESH"), MessageParams.bundleOf("what", what));

		// NOTE: 需要明确的向已经注册到PUSH服务的应用发送刷新广播
		String packageName = null;
		for (String appKey : store.getAppKeys()) {
			packageName = store.getPackageName(appKey, "");
			// Keys whose stored package is missing come back as the "" default and are skipped, so
			// they get only the implicit refresh.
			if (!StringUtils.isNullOrEmpty(packageName)) {
				PushBroadcastSender.sendExplicitBroadcast(context, packageName, PushConfig.formatAction("android.push.action.REFRESH"),
				        MessageParams.bundleOf("what", what));
			}
		}

		// 如果心跳间隔时间有变化则更新心跳广播定时器设置
		if (lastHeartbeatInterval != connection.getHeartbeatInterval()) {
			// The interval is multiplied by 1000 to give milliseconds, e.g. an interval of 30
			// schedules every 30000 ms.
			AlarmScheduler.schedule(context, PushConfig.formatAction("android.push.action.HEARTBEAT"), connection.getHeartbeatInterval() * 1000, true);
			// Stored only after scheduling, so a later connect with the same interval leaves the
			// existing alarm alone.
			lastHeartbeatInterval = connection.getHeartbeatInterval();
		}
	}
}
