package com.jalnovia.android.push.notification;

import android.app.Notification;

/**
 * Builds the notification shown for one stored message.
 */
public interface NotificationFactory {

	Notification build();
}
