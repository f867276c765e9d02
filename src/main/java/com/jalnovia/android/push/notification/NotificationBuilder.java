/*
 * Builds the system Notification for a stored push message from its "payload.*" extras. build sets
 * the title and text, also as big text. It adds click and delete broadcasts to PushConfig's
 * receiver class carrying "nid", plus one action for each entry in "payload.buttons". Sound,
 * vibration and lights come from flags that default to on. loadLargeIcon fetches the large icon
 * over HTTP or from a drawable and scales it to the platform's large-icon size. It runs on the
 * calling thread, so build waits while the image downloads.
 */
package com.jalnovia.android.push.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.support.ResourceUtils;
import com.jalnovia.android.support.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationBuilder implements NotificationFactory {
	private Context context;
	private Bundle extras;
	private int notificationId;
	
	public NotificationBuilder(Context context, int nid, Bundle extras) {
		this.context = context;
		this.notificationId = nid;
		this.extras = extras;
	}
	
	@Override
	public Notification build() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
		        context);
		String title = MessageParams.getString(extras, "payload.title", "");
		String content = MessageParams.getString(extras, "payload.content", "");

		// The click and delete intents both use request code 0, so only their action strings,
		// built from notificationId by PushConfig.formatAction, tell them apart. With
		// FLAG_UPDATE_CURRENT, intents whose action, target and request code match share one
		// PendingIntent, and its extras are replaced.
		Intent clickAction = new Intent(PushConfig.formatAction(
		        "android.push.notification.action.CLICKED", notificationId),
		        null,
		        context,
		        PushConfig.getReceiverClass());
		clickAction.putExtra("nid", notificationId);

		Intent cancelAction = new Intent(PushConfig.formatAction(
		        "android.push.notification.action.CANCELED", notificationId), null,
		        context, PushConfig.getReceiverClass());
		cancelAction.putExtra("nid", notificationId);

		// Without "payload.icon" the drawable named "icon" is looked up. A negative id falls back
		// to the application's own icon below.
		int iconId = ResourceUtils.getDrawableRes(context, MessageParams.getString(extras, "payload.icon", "icon"));
		Bitmap largeIcon = loadLargeIcon(MessageParams.getString(extras, "payload.largeIcon", null));

		if (iconId < 0 && context.getApplicationInfo() != null) {
			iconId = context.getApplicationInfo().icon;
		}

		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		Uri ringUri = null;
		int defaults = 0;

		// Ring, vibration and lights are each on unless the payload sets the flag to something
		// other than 1. If "payload.ringRaw" names a raw resource, that resource plays through an
		// android.resource URI. A missing value, "default", or a name that resolves to a negative
		// id uses DEFAULT_SOUND instead.
		if (MessageParams.getInt(extras, "payload.ring", 1) == 1) {
			int ringResId = -1;
			String ringRaw = MessageParams.getString(extras, "payload.ringRaw", null);

			if (ringRaw != null && !ringRaw.equals("default")) {
				ringResId = ResourceUtils.getRawRes(context, ringRaw);
			}

			if (ringResId < 0) {
				defaults |= Notification.DEFAULT_SOUND;
			} else {
				ringUri = Uri.parse("android.resource://"
				        + context.getPackageName() + "/" + ringResId);
			}
		}

		if (MessageParams.getInt(extras, "payload.vibration", 1) == 1) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}

		if (MessageParams.getInt(extras, "payload.light", 1) == 1) {
			defaults |= Notification.DEFAULT_LIGHTS;
		}

		style.setBigContentTitle(title);
		style.bigText(content);

		builder.setContentTitle(title)
		        .setContentText(content)
		        .setContentIntent(
		                PendingIntent.getBroadcast(context,
		                        0,
		                        clickAction,
		                        PendingIntent.FLAG_UPDATE_CURRENT))
		        .setDeleteIntent(
		                PendingIntent.getBroadcast(context,
		                        0,
		                        cancelAction,
		                        PendingIntent.FLAG_UPDATE_CURRENT))
		        .setTicker(title)
		        .setWhen(System.currentTimeMillis())
		        .setDefaults(defaults)
		        .setStyle(style);

		// If neither the payload icon nor the application icon gives a non-negative id, no small
		// icon is set.
		if (iconId >= 0) {
			builder.setSmallIcon(iconId);
		}
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}

		if (ringUri != null) {
			builder.setSound(ringUri);
		}

		// Each button name is also the fallback title; its title key is built around it. For
		// example, buttons ["ok","later"] read "payload.button_ok.title" and
		// "payload.button_later.title".
		String[] buttons = MessageParams.getStringArray(extras, "payload.buttons", new String[0]);
		for (int j = 0; j < buttons.length; j++) {
			String buttonText = MessageParams.getString(extras, "payload.button_" + buttons[j] + ".title", buttons[j]);
			// Request code j keeps each button's PendingIntent distinct within this notification,
			// and the action with notificationId keeps it apart from other notifications' buttons.
			// The index and nid extras tell the receiver which button was pressed.
			Intent buttonClickAction = new Intent(
			        PushConfig.formatAction("android.push.notification.action.BUTTON_CLICKED", notificationId),
			        null, context, PushConfig.getReceiverClass());
			buttonClickAction.putExtra("clicked_button_index", j);
			buttonClickAction.putExtra("nid", notificationId);
			
			// Actions are added with icon -1, so buttons carry only their text.
			builder.addAction(-1,
			        buttonText,
			        PendingIntent.getBroadcast(context,
			                j,
			                buttonClickAction,
			                PendingIntent.FLAG_UPDATE_CURRENT));
		}

		Notification notification = builder.build();
		// Assigning flags replaces whatever flags builder.build() set, leaving only
		// FLAG_AUTO_CANCEL, so tapping removes the notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		return notification;
	}

	/**
	 * 获取图片.
	 * 
	 * @param url
	 *            the url
	 * @return the bitmap
	 */
	public Bitmap loadLargeIcon(String url) {
		// A null or empty url returns null without touching the network or resources.
		if (StringUtils.isNullOrEmpty(url))
			return null;
		
		Bitmap largeIcon = null;
		// Any string starting with "http", https included, is fetched. Other strings are treated
		// as drawable resource names. An IOException is logged and leaves the icon null.
		if (url.startsWith("http")) {
			try {
				URL imageUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) imageUrl
				        .openConnection();
				conn.setDoInput(true);
				conn.connect();
				
				InputStream in = conn.getInputStream();
				largeIcon = BitmapFactory.decodeStream(in);
				in.close();
				conn.disconnect();
			} catch (IOException e) {
				Logger.warn(
				        "DefaultNotificationBuilder",
				        "Load large icon from url failed, %s (url=%s)",
				        e.getMessage(),
				        url);
			}
		} else {
			largeIcon = BitmapFactory.decodeResource(context.getResources(),
			        ResourceUtils.getDrawableRes(context, url));
		}
		
		if (largeIcon != null) {
			// A null decode result skips scaling. Otherwise the bitmap is resized with filtering
			// to the platform's large-icon width and height in pixels for the current density.
			largeIcon = Bitmap.createScaledBitmap(largeIcon,
			        context.getResources().getDimensionPixelSize(
			                android.R.dimen.notification_large_icon_width),
			        context.getResources().getDimensionPixelSize(
			                android.R.dimen.notification_large_icon_height),
			        true);
		}
		
		return largeIcon;
		
	}
}
