/*
 * Opens the local SQLite database file at schema version 1. When the file is first created, it
 * builds the single table that maps a file id to a local file path and a video thumbnail path.
 */
package com.jalnovia.report.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "bj110.db";
	private static final int VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table img_video_path(pid integer primary key autoincrement, file_id varchar(64), file_path varchar(100), mp4_thumbnail_path varchar(100))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
	}
	@Override
 	public void onOpen(SQLiteDatabase db) 
	{
 		super.onOpen(db);
	}

}
