/*
 * Keeps login, verification, push-id and profile state in four SharedPreferences files, named by
 * the constants below. Every write uses commit, which saves to disk before it returns. Every
 * getter returns a default ("", 0 or false) for a missing key. The AUTHOR_KEY file holds the token
 * fields and also the account JSON, alarm count, head image path and guide flag, so deleteAuthor
 * and exit clear all of them together. exit also clears the VERIFY_KEY file, but it leaves the
 * client id and the create time.
 */
package com.jalnovia.report.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.jalnovia.report.bean.AccountInfoResponse;
import com.jalnovia.report.bean.Author;
import com.google.gson.Gson;

public class PreferenceUtil {

    /**
     * These strings serve as file names; VERIFY_KEY is also the key of the verification flag.
     */
    private static final String VERIFY_KEY = "verify_key";
    private static final String CLIENT_ID = "client_id";
    private static final String AUTHOR_KEY = "author_key";
    private static final String CREATE_TIME_KEY = "create_time_key";

    public static void saveIsIdVerified(Context context, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences(VERIFY_KEY, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // The flag shares its file with the IdVerified string written by saveIdVerified.
        editor.putBoolean(VERIFY_KEY, flag);
        editor.commit();
    }

    public static boolean isIdVerified(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(VERIFY_KEY, Context.MODE_PRIVATE);
        boolean flag = preferences.getBoolean(VERIFY_KEY, false);
        return flag;
    }

    /**
     * Clearing the whole file removes both the verified flag and the saved IdVerified string.
     */
    private static void deleteIsIdVerified(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(VERIFY_KEY, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    public static void deleteAuthor(Context context) {
        // Clearing this file also removes the account info, alarm count, head image path and
        // is_guided flag, because they are all stored here.
        SharedPreferences preferences = context.getSharedPreferences(AUTHOR_KEY, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * author must be non-null. Its five fields go under separate keys, which getAuthor reads back.
     */
    public static void saveAuthor(Context context, Author author) {
        SharedPreferences preferences = context.getSharedPreferences(AUTHOR_KEY, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("access_token", author.access_token);
        editor.putString("refresh_token", author.refresh_token);
        editor.putString("statusId", author.statusId);
        editor.putLong("expires_in", author.expires_in);
        editor.putString("userId", author.userId);
        editor.commit();
    }

    public static Author getAuthor(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AUTHOR_KEY, Context.MODE_PRIVATE);
        String access_token = preferences.getString("access_token", "");
        String refresh_token = preferences.getString("refresh_token", "");
        String statusId = preferences.getString("statusId", "");
        long expires_in = preferences.getLong("expires_in", 0);
        String userId = preferences.getString("userId", "");
        // getAuthor never returns null. With nothing saved, the Author holds empty strings and
        // expires_in 0, so callers detect a missing login by those values.
        Author author = new Author(access_token, refresh_token, statusId, expires_in, userId);
        return author;
    }

    public static void saveCreateTime(Context context, long createTime) {
        SharedPreferences preferences = context.getSharedPreferences(CREATE_TIME_KEY, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putLong("createTime", createTime);
        editor.commit();
    }

    public static long getCreateTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(CREATE_TIME_KEY, Context.MODE_PRIVATE);
        long createTime = preferences.getLong("createTime", 0);
        return createTime;
    }

    public static void saveIdVerified(Context context, String newId) {
        SharedPreferences preferences = context.getSharedPreferences(VERIFY_KEY, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // This string lives in the same file as the boolean verification flag, under a different
        // key.
        editor.putString("IdVerified", newId);
        editor.commit();
    }

    public static String getIdVerified(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(VERIFY_KEY, Context.MODE_PRIVATE);
        String idverified = preferences.getString("IdVerified", "");
        return idverified;
    }

    public static void saveAccountInfo(Context context, AccountInfoResponse accountInfo) {
        SharedPreferences preferences = context.getSharedPreferences(AUTHOR_KEY, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // Gson writes a null accountInfo as the text "null", which getAccountInfo later reads back
        // as null.
        String accountJson = new Gson().toJson(accountInfo);
        editor.putString("accountInfo", accountJson);
        editor.commit();
    }

    public static AccountInfoResponse getAccountInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AUTHOR_KEY, Context.MODE_PRIVATE);
        String accountJson = preferences.getString("accountInfo", "");
        // When nothing is saved, Gson returns null for the empty default string, so callers must
        // handle null.
        return new Gson().fromJson(accountJson, AccountInfoResponse.class);
    }

    public static void saveAlarmRecordNum(Context context, int num) {
        SharedPreferences preferences = context.getSharedPreferences(AUTHOR_KEY, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // The key spelling must match the one read in getAlarmRecordNum exactly.
        editor.putInt("alarmRecoreNum", num);
        editor.commit();
    }

    public static int getAlarmRecordNum(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AUTHOR_KEY, Context.MODE_PRIVATE);
        int num = preferences.getInt("alarmRecoreNum", 0);
        return num;
    }

    public static void saveWoPushClientId(Context context, String newId) {
        // The client id has its own file, so exit and deleteAuthor leave it in place.
        SharedPreferences preferences = context.getSharedPreferences(CLIENT_ID, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("clientId", newId);
        editor.commit();
    }

    public static String getWoPushClientId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(CLIENT_ID, Context.MODE_PRIVATE);
        String clientid = preferences.getString("clientId", "");
        return clientid;
    }

    // 退出关于缓存的处理
    public static void exit(Context context) {
        deleteAuthor(context);
        // The two files are independent, so the order of these deletes does not matter.
        deleteIsIdVerified(context);
    }

    /**
     * 保存头像所在本地的图片文件路径
     * 
     * @param context
     *            上下文件
     * @param path
     *            头像图片的本地存储路径
     */
    public static void saveHeadImageFilePath(Context context, String path) {
        SharedPreferences preferences = context.getSharedPreferences(AUTHOR_KEY, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("head_image_file_path", path);
        editor.commit();
    }

    /**
     * 获取头像文件所在的本地图片文件路径
     * 
     * @param context
     *            上下文对象
     * 
     * @return 头像图片的本地存储路径
     */
    public static String getHeadImageFilePath(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AUTHOR_KEY, Context.MODE_PRIVATE);
        return preferences.getString("head_image_file_path", "");
    }

    /**
     * 保存是否已指导用户
     * 
     * @param context
     *            上下文对象
     *            
     * @param isGuided true为已引导，false为未引导
     */
    public static void saveIsGuided(Context context, boolean isGuided) {
        SharedPreferences preferences = context.getSharedPreferences(AUTHOR_KEY, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean("is_guided", isGuided);
        editor.commit();
    }
    
    /**
     * 获取是否已引导用户
     * 
     * @param context
     *            上下文的对象
     * @return 已引导返回ture,未引导或引导状态未知时返回false
     */
    public static boolean getIsGuided(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AUTHOR_KEY, Context.MODE_PRIVATE);
        // Being in the AUTHOR_KEY file, this flag falls back to false after exit.
        return preferences.getBoolean("is_guided", false);
    }
}
