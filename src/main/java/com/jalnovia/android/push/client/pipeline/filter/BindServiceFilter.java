/*
 * Makes sure the shared ServiceBinder is connected to the push service before a register, login or
 * logout message continues down the chain. It first looks for a running service whose class name
 * matches the configured service class, which may belong to another package, and falls back to
 * that class in this app's package. It then binds with a timeout of 10 and checks the service
 * version, retrying once against this app's own service when the version is too low. A failed bind
 * stops the chain, so the handler is never reached without a connection.
 */
package com.jalnovia.android.push.client.pipeline.filter;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.jalnovia.android.common.pipeline.FilterChain;
import com.jalnovia.android.common.pipeline.MessageFilter;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.StringUtils;
import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.push.client.ServiceBinder;

import java.util.List;

public class BindServiceFilter implements MessageFilter {

	private ComponentName findRunningService(Context context, String serviceClassName) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matching is by class name only, so a service with that class name hosted by another
		// package is picked up too; the first match wins.
		List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
		if (runningServices != null) {
			for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
				ComponentName componentName = runningServiceInfo.service;
				if (StringUtils.isEqual(componentName.getClassName(), serviceClassName)) {
					return componentName;
				}
			}
		}
		return null;
	}

	@Override
	public void doFilter(FilterChain nextFilter, MessageProcessor messageProcessor, Message message) {
		Context applicationContext = messageProcessor.getContext();
		// One attempt for the found service, plus one retry against this app's own service after a
		// low version report.
		int numAttempts = 2;
		if (!ServiceBinder.getInstance().isBound()) {
			// create named ComponentName for push service
			ComponentName name = this.findRunningService(applicationContext, PushConfig.getServiceClass().getName());
			if (name == null) {
				name = new ComponentName(applicationContext.getPackageName(), PushConfig.getServiceClass().getName());
			}
			// bind push service
			for (int i = 0; i < numAttempts; i++) {
				Intent serviceIntent = new Intent();
				serviceIntent.setComponent(name);
				// Carries this app's package name to the service in the bind intent.
				serviceIntent.putExtra("packageName", applicationContext.getPackageName());
				if (ServiceBinder.getInstance().bind(applicationContext, serviceIntent, 10)) {
					// check push service version
					try {
						double serviceVersion = ServiceBinder.getInstance().getService().getVersion();
						// A version below 1.06 makes the next attempt bind this package's own copy
						// of the service class. If both attempts report such a version, the loop
						// ends and the message still proceeds.
						if (serviceVersion < 1.06) {
							name = new ComponentName(applicationContext.getPackageName(), PushConfig.getServiceClass()
									.getName());
							continue;
						} else {
							Logger.info("BindServiceFilter", "Push service connect success");
							break;
						}
					} catch (Exception e) {
						// A failed version query is logged, and the message proceeds on the
						// connection already made.
						Logger.info("BindServiceFilter", "Check push service version exception, %s", e.getMessage());
						break;
					}
				} else {
					Logger.error("BindServiceFilter", "Push service connect failed");
					// Returning without calling proceed drops the message.
					return;
				}
			}
		} else {
			Logger.info("BindServiceFilter", "Push service connected");
		}
		// call next filter
		nextFilter.proceed(messageProcessor, message);
	}

}
