/*
 * Keeps string preferences in a single-table SQLite file under the external documents directory,
 * with an in-memory map in front of it. readValue and writeValue, both synchronized on the
 * instance, carry every read and write: reads try the map, then the table, and cache any value
 * found; writes update the map and touch the table only when the value changed. Client ids and
 * package names are stored per app key under "<appKey>-clientId" and "<appKey>-packageName",
 * encoded with CodecUtils, and the app key set lives encoded under "__APP_KEY_LIST". If the
 * database never opens, the store works from the map alone.
 */
package com.jalnovia.android.push.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.push.util.CodecUtils;
import com.jalnovia.android.support.CloseUtils;
import com.jalnovia.android.support.Defaults;
import com.jalnovia.android.support.KeyEncoder;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Preferences store in sqlite database
 *
 */
public class PreferenceStore {

	/**
	 * Lazily created singleton; the first caller's context opens the database.
	 */
	private static volatile PreferenceStore instance;
	
	/**
	 * Cache of values read or written in this process; keys missing from the table are not cached,
	 * so each lookup of them queries the database again.
	 */
	private Map<String, String> values = new HashMap<>();
	private Set<String> appKeys = new HashSet<>();
	
	private String dbPath;
	private SQLiteDatabase database;
	
	private PreferenceStore(Context context) {
		try {
			// dbPath must be set before the helper is built, since PreferenceDbHelper passes it to
			// SQLiteOpenHelper as the database name.
			this.dbPath = PushConfig.getExternalFilesDir(PushConfig.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/wopush.db";
			PreferenceDbHelper helper = new PreferenceDbHelper(context);
			database = helper.getWritableDatabase();
			// Runs after the database is open so the stored key list can be read from the table.
			loadAppKeys(appKeys);
		} catch (Throwable e) {
			// On a failure before the database opens, database stays null and later reads and
			// writes use the map only, so nothing reaches the file.
			Logger.warn("ServicePreferences", "Open preferences file failed, %s", e.getMessage());
		}
	}
	
	public static PreferenceStore getInstance(Context context) {
		if (instance == null) {
			synchronized (PreferenceStore.class) {
				if (instance == null) {
					instance = new PreferenceStore(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Each '|'-separated entry is kept only if it is exactly 24 characters long; split drops the
	 * trailing empty piece left by saveAppKeys.
	 */
	private void loadAppKeys(Set<String> appKeys) {
		// split appKeys string and add each one in set
		String storedAppKeys = CodecUtils.decode(getValueOrDefault("__APP_KEY_LIST", ""));
		for (String key : storedAppKeys.split("\\|")) {
			if (!StringUtils.isNullOrEmpty(key) && key.length() == 24) {
				appKeys.add(key);
			}
		}
	}
	
	/**
	 * Appends every non-empty key followed by '|', e.g. {a, b} becomes "a|b|" in HashSet order,
	 * then stores the result encoded.
	 */
	private void saveAppKeys(Set<String> appKeys) {
		StringBuilder keys = new StringBuilder();
		for (String key : appKeys) {
			if (StringUtils.isNullOrEmpty(key)) {
				continue;
			}
			keys.append(key).append("|");
		}
		putValue("__APP_KEY_LIST", CodecUtils.encode(keys.toString()));
	}
	
	
	private synchronized String readValue(String key) {
		String value = values.get(key);
		if (value != null) {
			return value;
		}
		if (database != null) {
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(String.format("SELECT value from %s WHERE key='%s'", "preferences", KeyEncoder.encode(key)), null);
				cursor.moveToFirst();
				// moveToFirst on an empty result leaves the cursor past the end, so value stays
				// null for a missing key.
				if (!cursor.isAfterLast()) {
					value = cursor.getString(0);
				}
			} catch (Exception e) {
				Logger.warn("ServicePreferences", "Get preference from persistent file failed, (key=%s)", key);
			} finally {
				CloseUtils.close(cursor);
			}
		}
		if (value != null) {
			values.put(key, value);
		}
		return value;
	}
	
	private synchronized void writeValue(String key, String value) {
		// The map is updated first, even if the table write below fails, so this process keeps
		// seeing the new value.
		String old = values.put(key, value);
		// An equal cached value skips the table write; a key not yet cached always reaches the
		// table because old is null.
		if (old != null && old.equals(value)) {		// no change
			return;
		}
		if (database != null) {
			try {
				// The primary key on key makes INSERT OR REPLACE overwrite an existing row; the
				// value is bound as a parameter.
				database.execSQL(String.format("INSERT OR REPLACE INTO %s(key, value) VALUES('%s', ?)", "preferences", KeyEncoder.encode(key)), new Object[] { value });
			} catch (Exception e) {
				Logger.warn("ServicePreferences", "Put preference to persistent file failed, (key=%s)", key);
			}
		}
	}
	
	/**
	 * A stored value that is not a decimal integer makes Integer.parseInt throw
	 * NumberFormatException to the caller.
	 */
	public int getInt(String key, int defaultValue) {
		int value = defaultValue;
		String v = readValue(key);
		if (v != null) {
			value = Integer.parseInt(v);
		}
		return value;
	}
	
	/**
	 * The stored text is decoded; the default is returned as passed, without decoding.
	 */
	public String getClientId(String appKey, String defaultClientId) {
		String clientId = getValueOrDefault(appKey + "-clientId", null);
		if (clientId != null) {
			return CodecUtils.decode(clientId);
		}
		return defaultClientId;
	}
	
	/**
	 * Returns the live set, so caller changes alter it directly but reach the table only when a
	 * later addAppKey saves the whole set.
	 */
	public Set<String> getAppKeys() {
		return appKeys;
	}
	
	public void removeClientId(String appKey) {
		removeValue(appKey + "-clientId");
	}
	
	public void removePackageName(String appKey) {
		removeValue(appKey + "-packageName");
	}
	
	public void putInt(String key, int value) {
		writeValue(key, String.valueOf(value));
	}
	
	public void putClientId(String appKey, String clientId) {
		putValue(appKey + "-clientId", CodecUtils.encode(clientId));
	}
	
	public String getPackageName(String appKey, String defaultPackageName) {
		String packageName = getValueOrDefault(appKey + "-packageName", null);
		if (packageName != null) {
			return CodecUtils.decode(packageName);
		}
		return defaultPackageName;
	}
	
	/**
	 * Does not apply the 24-character rule, so a key of another length is kept and saved here but
	 * dropped when a new instance runs loadAppKeys.
	 */
	public void addAppKey(String appKey) {
		if (!appKeys.contains(appKey)) {
			appKeys.add(appKey);
			saveAppKeys(appKeys);
		}
	}
	
	public synchronized void removeValue(String key) {
		values.remove(key);
		if (database != null) {
			try {
				database.execSQL(String.format("DELETE FROM %s WHERE key='%s'", "preferences", KeyEncoder.encode(key)));
			} catch (Exception e) {
				Logger.warn("ServicePreferences", "Remove preference from persistent file failed, (key=%s)", key);
			}
		}
	}
	
	public void putPackageName(String appKey, String packageName) {
		// Null or empty names are ignored, leaving any stored name in place.
		if (!StringUtils.isNullOrEmpty(packageName)) {
			putValue(appKey + "-packageName", CodecUtils.encode(packageName));
		}
	}
	
	public String getValueOrDefault(String key, String defaultValue) {
		return Defaults.valueOrDefault(readValue(key), defaultValue);
	}
	
	public void putValue(String key, String value) {
		writeValue(key, value);
	}
	
	class PreferenceDbHelper extends SQLiteOpenHelper {
		
		PreferenceDbHelper(Context context) {
			// The database file is the absolute dbPath, at schema version 1.
			super(context, dbPath, null, 1);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the file holds no database yet; "if not exists" also tolerates an
			// existing table.
			db.execSQL("create table if not exists preferences(key VARCHAR(255) PRIMARY KEY, value TEXT)");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}
		
	}
	
}
