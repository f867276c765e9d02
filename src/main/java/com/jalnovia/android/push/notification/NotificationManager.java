/*
 * Turns incoming push messages into shown notifications and keeps each one in a MessageDatabase
 * row identified by an int nid. saveNotification parses the JSON payload, drops duplicates by
 * messageId, stores the row with status 1 when it must wait for its accept time or 0 otherwise,
 * and shows it unless it was held back. handlePendingNotifications later shows waiting rows whose
 * accept time has come and moves them to status 0, or to 2 when their payload cannot be parsed.
 * Each store call opens the database lazily and closes it on any exception so the next call
 * reopens it.
 */
package com.jalnovia.android.push.notification;

import android.content.Context;
import android.os.Bundle;

import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.support.Notifier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NotificationManager {
	
	/**
	 * Shared instance; volatile so the double-checked locking in getInstance publishes a fully
	 * built object.
	 */
	private static volatile NotificationManager instance;
	
	private MessageDatabase store;
	private Context context;
	
	public NotificationManager(Context context) {
		this.context = context;
		store = new MessageDatabase(context);
	}

	/**
	 * Only the first caller's context is kept; contexts passed after the instance exists are
	 * ignored.
	 */
	public static NotificationManager getInstance(Context context) {
		if (instance == null) {
			synchronized(NotificationManager.class) {
				if (instance == null) {
					instance = new NotificationManager(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * The nid doubles as the id handed to Notifier.show.
	 */
	private void showNotification(int nid, Bundle message) {
		NotificationFactory builder = new NotificationBuilder(context, nid, message);
		Notifier.show(context, nid, builder.build());
	}
	
	/**
	 * Replaces the raw JSON string under "payload" with a Bundle parsed from it, in place, so
	 * later "payload."-prefixed lookups can read its fields. Returns false and leaves the message
	 * unchanged when the payload is absent or is not valid JSON object text.
	 */
	public static boolean unpackPayload(Bundle message) {
		boolean result = true;
		String payload = MessageParams.getString(message, "payload", "");
		try {
			JSONObject json = new JSONObject(payload);
			Bundle bundle = MessageParams.fromJson(json);
			message.putBundle("payload", bundle);
		} catch (Exception e) {
			result = false;
			Logger.warn("NotificationManager", "Invalid message (payload=%s)", payload);
		}
		return result;
	}
	
	/**
	 * Reads "payload."-prefixed keys, so it expects a message already passed through
	 * unpackPayload; absent fields come back as empty strings or an empty extras Bundle.
	 */
	public static Bundle extractMessageInfo(Bundle message) {
		// extract information about message
		return MessageParams.bundleOf(
				"messageId", MessageParams.getString(message, "messageId", ""),
				"title", MessageParams.getString(message, "payload.title", ""),
				"content", MessageParams.getString(message, "payload.content", ""),
				"extras", MessageParams.getBundle(message, "payload.extras", Bundle.EMPTY));
	}

	/**
	 * Returns the nid of the new row, the nid of an earlier row with the same messageId, or -1
	 * when the payload does not parse.
	 */
	public int saveNotification(Bundle message) {
		int nid = -1, status = 0;
		
		String messageId = MessageParams.getString(message, "messageId", "");
		// Captured before unpackPayload, which overwrites this same key with a Bundle, so the row
		// stores the original JSON text.
		String oldPayload = MessageParams.getString(message, "payload", "");
		if (!unpackPayload(message)) {
			return nid;
		}
		String acceptTime = MessageParams.getString(message, "payload.acceptTime", "");
		try {
			// check persistent store status
			if (!store.isOpen()) {
				store.open();
			}
			// A non-negative nid means this messageId was saved before; it is returned without
			// showing again, so a redelivered message yields one notification.
			nid = store.findNidByMessageId(messageId);
			if (nid >= 0) {
				Logger.info("NotificationManager", 
						"Received notification existed and ignore it (nid=%d,messageId=%s)", nid, messageId);
				return nid;
			}
			// 1 marks a notification held back until its accept time
			status = QuietHours.isOutsideAcceptTime(acceptTime) ? 1 : 0;
			// insertMessage's long row id is narrowed to int and used as the nid.
			nid = (int) store.insertMessage(MessageParams.getString(message, "messageId", ""),
					MessageParams.getInt(message, "type", -1),
					MessageParams.getString(message, "appKey", ""),
					MessageParams.getString(message, "clientId", ""), status,
					MessageParams.getString(message, "payload.acceptTime", ""), oldPayload);
		} catch (Exception e) {
			Logger.error("NotificationManager", e, "Add notification failed");
			// Closing here lets the isOpen check reopen the store on the next call.
			store.close();
		}
		if (status != 1) {
			showNotification(nid, message);
		} else {
			Logger.debug("NotificationManager", 
					"Received a pending notification (nid=%d,acceptTime=%s)", nid, acceptTime);
		}
		return nid;
	}
	
	/**
	 * Returns the stored row for nid, or null when the lookup throws.
	 */
	public Bundle queryNotification(int nid) {
		Bundle payload = null;
		try {
			if (!store.isOpen()) {
				store.open();
			}
			payload = store.getMessage(nid);
		} catch (Exception e) {
			Logger.warn("NotificationManager", "Query notification exception (nid=%d)", nid);
			store.close();
		}
		return payload;
	}
	
	public List<Bundle> handlePendingNotifications() {
		List<Bundle> pending = new ArrayList<>();
		try {
			if (!store.isOpen()) {
				store.open();
			}
			
			// remove expired notification
			store.deleteExpired(PushConfig.getNotificationTimeout());
			
			// Rows already removed by deleteExpired above are not visited here.
			for (Bundle msg : store.queryPending()) {
				String acceptTime = MessageParams.getString(msg, "acceptTime", "");
				// Rows still outside their accept time keep status 1 and wait for a later call.
				if (QuietHours.isOutsideAcceptTime(acceptTime)) {
					continue;
				}
				int nid = MessageParams.getInt(msg, "nid", 0);
				// Status 2 marks a row whose stored payload cannot be parsed, so it is never
				// shown.
				if (!unpackPayload(msg)) {
					Logger.debug("NotificationManager", 
							"Unpack pending notification failed and discard it (nid=%d)", nid);
					// discard this notification
					store.updateStatus(nid, 2);
					continue;
				}
				// Shown before the status change; if updateStatus then throws, the loop ends and
				// the returned list omits this already shown row.
				showNotification(nid, msg);
				// set pending message as normal message
				store.updateStatus(nid, 0);
				// The list holds only rows shown during this call, with their payload already
				// unpacked.
				pending.add(msg);
				Logger.debug("NotificationManager", 
						"Handle pending notification, (nid=%d,acceptTime=%s)", nid, acceptTime);
			}
		} catch (Exception e) {
			Logger.error("NotificationManager", e, "Check pending notification failed");
			store.close();
		}
		return pending;
	}
	
	/**
	 * Any exception yields false after closing the store.
	 */
	public boolean isPending(int nid) {
		boolean pending = false;
		try {
			if (!store.isOpen()) {
				store.open();
			}
			// get notification status
			pending = (store.getMessageStatus(nid) == 0);
		} catch (Exception e) {
			Logger.error("NotificationManager", e, "Query notification status exception (nid=%d)", nid);
			store.close();
		}
		return pending;
	}
	
}
