package com.jalnovia.report.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * A connection to the app's database (DBHelper) for one piece of work: open it, run statements
 * with their values as parameters, release it.
 */
public class DBManager {

	private final DBHelper helper;
	private SQLiteDatabase database;

	public DBManager(Context context) {
		helper = new DBHelper(context);
	}

	public SQLiteDatabase getDataBaseConn() {
		database = helper.getWritableDatabase();
		return database;
	}

	public void updateBySQL(String sql, Object[] args) {
		database.execSQL(sql, args);
	}

	/**
	 * The first row as column name to value; empty when there is no row.
	 */
	public Map<String, String> querySingleResultBySQL(String sql, String[] args) {
		Map<String, String> row = new HashMap<>();
		try (Cursor cursor = database.rawQuery(sql, args)) {
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
			}
		}
		return row;
	}

	public void releaseConn() {
		if (database != null) {
			database.close();
			database = null;
		}
	}
}
