/*
 * Static helpers over the img_video_path table; each one opens its own DBManager connection, runs
 * one statement and releases the connection. A chat message's comments text serves as the file_id
 * key. insertChatMsgEntity stores the message's path and thumbnail path under that key, and
 * convert2LocalChatMsgEntity copies them back onto the message. hasRecord reports whether any row
 * matched.
 */
package com.jalnovia.report.db;

import android.content.Context;

import com.jalnovia.report.bean.ChatMsgEntity;

import java.util.Map;

public class DBUtil {
	
	/**
	 * 数据库表文件初始化
	 * @param context
	 */
	public static void initTable(Context context)
	{
		DBHelper dbHelper = new DBHelper(context);
		// Opening the database makes DBHelper.onCreate build the table when the file doesn't exist
		// yet; the returned handle itself isn't needed.
		dbHelper.getReadableDatabase();
		dbHelper.close();
	}
	/**
	 * 保存图片或者视频的唯一标识符，图片或者视频的地址，以及对应的MP4图片地址。
	 * @param context
	 * @param chatMsgEntity
	 */
	public static void insertChatMsgEntity(Context context, ChatMsgEntity chatMsgEntity)
	{
		Object[] args = {chatMsgEntity.getComments(), chatMsgEntity.getPath(), chatMsgEntity.getMp4ImagePath()};
		DBManager dbManager = new DBManager(context);
		dbManager.getDataBaseConn();
		dbManager.updateBySQL("insert into img_video_path(file_id, file_path, mp4_thumbnail_path) values(?, ?, ?)", args);
		dbManager.releaseConn();
	}
	/**
	 * 返回填入本地图片地址和mp4地址的ChatMsgEntity对象
	 * @param context
	 * @param chatMsgEntity
	 * @return
	 */
	public static ChatMsgEntity convert2LocalChatMsgEntity(Context context, ChatMsgEntity chatMsgEntity)
	{		
		Map<String, String> rstInfo = null;
		DBManager dbManager = new DBManager(context);
		dbManager.getDataBaseConn();
		rstInfo = dbManager.querySingleResultBySQL("select * from img_video_path where file_id = ?", new String[]{chatMsgEntity.getComments()});
		chatMsgEntity.setPath(rstInfo.get("file_path"));
		chatMsgEntity.setMp4ImagePath(rstInfo.get("mp4_thumbnail_path"));
		dbManager.releaseConn();		
		return chatMsgEntity;
	}
	
	public static boolean hasRecord(Context context, ChatMsgEntity chatMsgEntity)
	{   boolean isSuccess = false;
		Map<String , String> rstInfo = null;
		DBManager dbManager = new DBManager(context);
		dbManager.getDataBaseConn();
		rstInfo = dbManager.querySingleResultBySQL("select * from img_video_path where file_id = ?", new String[]{chatMsgEntity.getComments()});
		// Any key in the returned map counts as a match.
		if(rstInfo.keySet().size() > 0){
			isSuccess = true;
		}	
		dbManager.releaseConn();
		return isSuccess;
		
	}
	
}
