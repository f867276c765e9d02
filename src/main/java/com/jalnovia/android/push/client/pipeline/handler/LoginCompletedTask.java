/*
 * Carries one login result to the app's MessageCallback when a ThreadRunner runs it.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.content.Context;

import com.jalnovia.android.push.MessageCallback;
import com.jalnovia.android.push.client.AppPreferences;

class LoginCompletedTask implements Runnable {
	final AppLoginHandler handler;
	final MessageCallback callback;
	final Context context;
	final int resultCode;
	final AppPreferences preferences;

	LoginCompletedTask(AppLoginHandler handler, MessageCallback callback, Context context, int resultCode,
			AppPreferences preferences) {
		this.handler = handler;
		this.callback = callback;
		this.context = context;
		this.resultCode = resultCode;
		this.preferences = preferences;
	}

	/**
	 * The client id is read when the task runs, not when it was posted, so it reflects any
	 * preference change made in between.
	 */
	@Override
	public void run() {
		// call callback onLoginCompleted
		callback.onLoginCompleted(context, resultCode, preferences.getClientId());
	}
}
