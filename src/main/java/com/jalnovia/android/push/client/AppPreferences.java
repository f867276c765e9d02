/*
 * Stores the push client's per-app state in a named shared-preferences file and reads the app key
 * and secret from manifest meta-data. Each getInstance call builds a fresh object, but the key and
 * secret are cached in static fields, so the first successful lookup serves every later instance
 * in the process. The register and login flows write the client id and sync time, and reset clears
 * both together, so the next register message performs a fresh registration. Custom values live
 * under keys prefixed with "udf.".
 */
package com.jalnovia.android.push.client;

import android.content.Context;

import com.jalnovia.android.common.support.AppUtils;
import com.jalnovia.android.support.PreferencesUtils;
import com.jalnovia.android.push.PushConfig;

public class AppPreferences {

	/**
	 * Shared by every instance and filled lazily from meta-data; while the lookup yields null the
	 * field stays null, so each call repeats the lookup.
	 */
	private static String appKey = null;
	private static String appSecret = null;

	private String prefsName;

	private Context context;

	/**
	 * 构造方法
	 */
	private AppPreferences(Context context) {
		this.context = context;
		// The file name comes from PushConfig's organization identifier, so every instance in the
		// process reads and writes the same file as long as that identifier stays the same.
		this.prefsName = PushConfig.getOrganizationIdentifier() + ".android.push.sdk.preferences.app";
	}

	public static AppPreferences getInstance(Context context) {
		return new AppPreferences(context);
	}

	public String getAppKey() {
		if (appKey == null) {
			appKey = AppUtils.getMetaData(context, "PUSH_APP_KEY", null);
		}
		return appKey;
	}

	public String getAppSecret() {
		if (appSecret == null) {
			appSecret = AppUtils.getMetaData(context, "PUSH_APP_SECRET", null);
		}
		return appSecret;
	}

	/**
	 * 检查AppKey和AppSecret是否存在
	 */
	public void checkCredentials() {
		// Throws AssertionError rather than an Exception, which is why CheckAppPreferencesFilter
		// catches Throwable to turn it into a log line.
		if (getAppKey() == null || getAppSecret() == null) {
			throw new AssertionError("PUSH_APP_KEY or PUSH_APP_SECRET required");
		}
	}

	/**
	 * 获取平台端的用户clientId
	 */
	public String getClientId() {
		return PreferencesUtils.getStringPref(context, prefsName, "clientId", null);
	}

	/**
	 * 获取同步时间
	 */
	public long getSyncTime() {
		return PreferencesUtils.getLongPref(context, prefsName, "syncTime", 0L);
	}

	public void setSyncTime(long syncTime) {
		PreferencesUtils.putLongPref(context, prefsName, "syncTime", syncTime);
	}

	public void setClientId(String clientId) {
		PreferencesUtils.putStringPref(context, prefsName, "clientId", clientId);
	}

	/**
	 * 保存和获取用户自定义键值
	 */
	public String getUdf(String key) {
		// A missing key reads as the empty string from the default, so callers can call equals on
		// the result directly.
		return PreferencesUtils.getStringPref(context, prefsName, "udf." + key, "");
	}

	public void setUdf(String key, String value) {
		PreferencesUtils.putStringPref(context, prefsName, "udf." + key, value);
	}

	/**
	 * 是否开启推送服务
	 */
	public void setEnablePushService(boolean enablePushService) {
		PreferencesUtils.putBooleanPref(context, prefsName, "enablePushService", enablePushService);
	}
	public boolean isEnablePushService() {
		// Defaults to true, so push stays enabled until false has been stored.
		return PreferencesUtils.getBooleanPref(context, prefsName, "enablePushService", true);
	}
	/**
	 * 设置是否打开调试模式
	 */
	public void setEnableDebugMode(boolean enableDebugMode) {
		PreferencesUtils.putBooleanPref(context, prefsName, "enableDebugMode", enableDebugMode);
	}
	public boolean isEnableDebugMode() {
		return PreferencesUtils.getBooleanPref(context, prefsName, "enableDebugMode", false);
	}
	/**
	 * 是否为开发模式
	 */
	public boolean isEnableDevelopmentMode() {
		return PreferencesUtils.getBooleanPref(context, prefsName, "enableDevelopmentMode", false);
	}

	/**
	 * 重置clientId和同步时间
	 */
	public void reset() {
		// With the client id cleared, AppRegisterHandler registers again instead of forwarding to
		// login, and AppLoginHandler ignores login requests.
		setClientId(null);
		setSyncTime(0);
	}

}
