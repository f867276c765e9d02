package com.jalnovia.android.push.processor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The heartbeat alarm's receiver: each alarm sends the service processor a heartbeat (4).
 */
public class PushActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ServiceMessageProcessor.getInstance(context).sendMessage(4);
	}
}
