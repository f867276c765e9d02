/*
 * Stores push notifications in the "notification" table of a SQLite file and looks them up by row
 * id or message id. open must run before any query, insert, update or delete, because those use
 * the database field, which is null until open and again after close. Reads go through
 * queryMessages, which turns each row into a Bundle keyed by column name. Reads and writes
 * synchronize on this instance, so threads share one connection in turn.
 */
package com.jalnovia.android.push.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.jalnovia.android.support.MessageParams;

import java.util.ArrayList;
import java.util.List;

public class MessageDatabase {
	class MessageDatabaseHelper extends SQLiteOpenHelper {
		MessageDatabaseHelper(Context context) {
			super(context, "wopush.db", null, 1);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists notification(_id INTEGER PRIMARY KEY AUTOINCREMENT,messageId VARCHAR, type INTEGER, appKey VARCHAR, clientId VARCHAR, acceptTime VARCHAR,receive_time BIGINT, status INTEGER, payload TEXT)");
			// The unique index makes a second insert with the same messageId fail.
			// SQLiteDatabase.insert then returns -1 instead of throwing.
			db.execSQL("create unique index if not exists index_message_id on notification (messageId)");
			// These indexes serve queryPending's status filter, its receive_time ordering and
			// deleteExpired's time cutoff.
			db.execSQL("create index if not exists index_status on notification (status)");
			db.execSQL("create index if not exists index_receive_time on notification (receive_time)");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}
	}
	
	private Context context;
	private SQLiteDatabase database;
	
	public MessageDatabase(Context context) {
		this.context = context;
	}
	
	/**
	 * Only float, integer and string columns are copied, so NULL or BLOB values, such as a NULL
	 * payload, come back as missing keys. The lock covers only running the query and walking the
	 * cursor.
	 */
	private List<Bundle> queryMessages(String sql) {
		synchronized (this) {
			List<Bundle> msgs = new ArrayList<>();
			Cursor cursor = database.rawQuery(sql, null);
			try {
				// On an empty result the cursor is already after the last row, so the loop never
				// runs and an empty list is returned.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Bundle row = new Bundle();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						switch (cursor.getType(i)) {
							case Cursor.FIELD_TYPE_FLOAT:
								row.putFloat(cursor.getColumnName(i),
								        cursor.getFloat(i));
								break;
							case Cursor.FIELD_TYPE_INTEGER:
								row.putInt(cursor.getColumnName(i),
								        cursor.getInt(i));
								break;
							case Cursor.FIELD_TYPE_STRING:
								row.putString(cursor.getColumnName(i),
								        cursor.getString(i));
								break;
						}
					}
					
					msgs.add(row);
					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
			
			return msgs;
		}
	}
	
	/**
	 * Single quotes are doubled so the id stays inside the SQL string literal, and String.valueOf
	 * turns a null id into the text "null". The method returns the row's _id, aliased as "nid", or
	 * -1 when no row matches.
	 */
	public int findNidByMessageId(String messageId) {
		List<Bundle> results = queryMessages(String.format(
		        "SELECT _id as nid FROM %s WHERE %s='%s'",
		        "notification",
		        "messageId",
		        String.valueOf(messageId).replace("'", "''")));
		
		if (!results.isEmpty()) {
			Bundle result = results.get(0);
			return MessageParams.getInt(result, "nid", -1);
		}
		
		return -1;
	}
	
	/**
	 * Returns the new row id, or -1 if the insert fails. receive_time is taken from the clock in
	 * milliseconds, and deleteExpired and queryPending compare or order by it.
	 */
	public long insertMessage(String messageId, int type, String appKey,
	        String clientId, int status, String acceptTime, String payload) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("messageId", messageId);
			values.put("type", type);
			values.put("appKey", appKey);
			values.put("clientId", clientId);
			values.put("acceptTime", acceptTime);
			values.put("status", status);
			values.put("receive_time",
			        System.currentTimeMillis());
			values.put("payload", payload);
			return database.insert("notification", null,
			        values);
		}
	}
	
	/**
	 * Returns null when no row has this _id. _id is not selected, so unlike queryPending the
	 * Bundle has no "nid" key.
	 */
	public Bundle getMessage(int nid) {
		List<Bundle> results = queryMessages(String.format(
		        "SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE _id=%d",
		        "messageId",
		        "type",
		        "appKey",
		        "clientId",
		        "acceptTime",
		        "payload",
		        "notification",
		        nid));
		
		return results.isEmpty() ? null : results.get(0);
	}
	
	/**
	 * Any previous connection is closed first, so a second call replaces the handle rather than
	 * opening another beside it.
	 */
	public synchronized void open() {
		close();
		MessageDatabaseHelper databaseHelper = new MessageDatabaseHelper(
		        context);
		
		database = databaseHelper.getWritableDatabase();
	}
	
	/**
	 * An unknown nid updates no rows, and nothing signals it.
	 */
	public void updateStatus(int nid, int status) {
		synchronized (this) {
			database.execSQL(String.format("UPDATE %s SET status=%d WHERE _id=%d",
			        "notification",
			        status,
			        nid));
		}
	}
	
	/**
	 * Returns -1 when the row is missing or its status is NULL.
	 */
	public int getMessageStatus(int nid) {
		List<Bundle> results = queryMessages(String.format("SELECT status FROM %s WHERE _id=%d",
		        "notification",
		        nid));
		
		if (!results.isEmpty()) {
			Bundle result = results.get(0);
			return MessageParams.getInt(result, "status", -1);
		}
		
		return -1;
	}
	
	public boolean isOpen() {
		return database != null;
	}
	
	// Status 1 marks a pending notification
	public List<Bundle> queryPending() {
		// Rows come back oldest first, ordered by receive_time ascending.
		return queryMessages(String.format("SELECT _id as nid, %s, %s, %s, %s, %s, %s FROM %s WHERE status=%d ORDER BY receive_time",
		        "messageId",
		        "type",
		        "appKey",
		        "clientId",
		        "acceptTime",
		        "payload",
		        "notification",
		        1));
	}
	
	public void deleteExpired(int expires) {
		synchronized (this) {
			// expires is in seconds and receive_time is in milliseconds. For example, expires =
			// 86400 deletes rows older than 24 hours. The 1000L keeps the product a long, so large
			// values of expires do not overflow int.
			long timeLimit = System.currentTimeMillis() - expires * 1000L;
			database.execSQL(String.format("DELETE FROM %s WHERE receive_time < %d",
			        "notification",
			        timeLimit));
		}
	}
	
	/**
	 * database is set to null so isOpen turns false and a second close does nothing.
	 */
	public synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}
}
