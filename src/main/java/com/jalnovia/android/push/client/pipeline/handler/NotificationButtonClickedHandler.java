/*
 * Handles code 14, a tap on a notification button, using the payload that LoadNotificationFilter
 * merged in. The clicked index selects a button name from payload.buttons, and that name picks the
 * button bundle. A type 1 button sends code 15 with its url and title to DownloadHandler and
 * cancels the notification; any other type is only logged.
 */
package com.jalnovia.android.push.client.pipeline.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.jalnovia.android.common.pipeline.MessageHandler;
import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.common.support.NotificationUtils;

public class NotificationButtonClickedHandler implements MessageHandler {

	@Override
	public void handle(MessageProcessor messageProcessor, Message message) {
		Context context = messageProcessor.getContext();
		Bundle data = message.getData();
		int clickedButtonIndex = MessageParams.getInt(data, "clicked_button_index", -1);
		assert (clickedButtonIndex != -1);

		String[] buttonNames = MessageParams.getStringArray(data, "payload.buttons", new String[0]);

		// Example: index 1 with buttons ["ok", "later"] reads the bundle under
		// "payload.button_later"; a missing bundle gives Bundle.EMPTY and therefore type -1.
		Bundle button = MessageParams.getBundle(data, "payload.button_" + buttonNames[clickedButtonIndex], Bundle.EMPTY);
		int buttonType = MessageParams.getInt(button, "type", -1);
		int nid = MessageParams.getInt(data, "nid", -1);

		String additionalData = MessageParams.getString(button, "url", "");
		String title = MessageParams.getString(button, "title", "");

		switch (buttonType) {
		case 1:
			// callback button handler
			messageProcessor
					.sendMessage(15,
							MessageParams.bundleOf("url", additionalData, "title", title));
			// cancel notification
			NotificationUtils.cancelNotification(context, nid);
			break;
		default:
			Logger.error("NotificationButtonClickedHandler", "Invalid button type (type=%d)", buttonType);
			break;
		}
	}

}
