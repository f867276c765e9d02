/*
 * Static entry point to the push client. init copies manifest meta-data into PushConfig, creates
 * the default ThreadRunner and keeps the PushMessageProcessor in the static session field.
 * disablePush, reset, setForceUpdate and the sendMessageType methods forward numeric message codes
 * to that session, so they need init to have run first or session is null. The register, alias and
 * click-report methods read credentials from AppPreferences and call checkCredentials, then hand
 * the credentials to PushReporter with the caller's callback.
 */
package com.jalnovia.android.push;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.jalnovia.android.common.support.AppUtils;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.support.ThreadRunner;
import com.jalnovia.android.push.client.AppPreferences;
import com.jalnovia.android.push.client.pipeline.PushMessageProcessor;
import com.jalnovia.android.push.net.PushReporter;

public class Push {

    private static PushMessageProcessor session;

    /**
     * Same 1.06 literal that PushVersion.VERSION formats; keep the two in step.
     */
    public static double getSdkVersion() {
        return 1.06D;
    }

    public static Bundle getNotificationExtras(Activity activity) {
        if(activity == null || activity.getIntent() == null) {
            return null;
        }
        // The key is built from the organization identifier, so init must have set it: with
        // identifier "a.b" this reads the bundle extra "a.b.android.push.NOTIFICATION".
        return activity.getIntent().getBundleExtra(PushConfig.formatKey("android.push.NOTIFICATION"));
    }

    /**
     * Takes the settings from the app's manifest meta-data (PUSH_ORGANIZATION, PUSH_SERVICE_CLASS,
     * PUSH_RECEIVER_CLASS, PUSH_ROUTER_HOST, PUSH_ROUTER_PORT, PUSH_CENTER_ADDRESS), then starts
     * register and login (5). Runs on the main thread, which the ThreadRunner's callbacks use.
     */
    public static void init(Context context) {
        // The package name is passed as the fallback organization identifier; every later key and
        // action name is prefixed with it.
        PushConfig.setOrganizationIdentifier(AppUtils.getMetaData(context, "PUSH_ORGANIZATION", context.getPackageName()));
        // loadClass yields null for a missing entry or an unknown class name, leaving the
        // PushConfig class unset.
        PushConfig.setServiceClass(loadClass(AppUtils.getMetaData(context, "PUSH_SERVICE_CLASS", null)));
        PushConfig.setReceiverClass(loadClass(AppUtils.getMetaData(context, "PUSH_RECEIVER_CLASS", null)));
        // The port default is the text "0" because Integer.parseInt runs on the meta-data string;
        // a non-numeric value throws NumberFormatException and stops init before session is set.
        PushConfig.setServerIpRouterHost(AppUtils.getMetaData(context, "PUSH_ROUTER_HOST", null),
                Integer.parseInt(AppUtils.getMetaData(context, "PUSH_ROUTER_PORT", "0")));
        PushConfig.setPushCenterAddress(AppUtils.getMetaData(context, "PUSH_CENTER_ADDRESS", null));
        // ThreadRunner.init keeps any instance that already exists, so this zero-worker runner is
        // created only on the first call.
        ThreadRunner.initDefault();
        session = PushMessageProcessor.getInstance(context);
        session.sendMessage(5);
    }

    private static Class loadClass(String name) {
        try {
            // A null name skips the lookup; a name with no matching class is logged and also gives
            // null.
            return name == null ? null : Class.forName(name);
        } catch (ClassNotFoundException e) {
            Logger.warn("Push", "Class not found (name=%s)", name);
            return null;
        }
    }

    /**
     * The notification extras the activity was started with, or null.
     */
    public static Bundle onActivityStarted(Activity activity) {
        return getNotificationExtras(activity);
    }

    public static void onActivityStoped(Activity activity) {
    }

    /**
     * Reports to the push center that the app's user opened a forwarded message.
     */
    public static void onMessageClicked(Context context, Bundle message, OnCompletedListener listener) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        // Called before reading the key, secret and client id, as in each reporting method below.
        preferences.checkCredentials();
        // An absent messageId is reported as the empty string; the fixed 1 and 2 go to
        // PushReporter unchanged.
        PushReporter.report(context, MessageParams.getString(message, "messageId", ""), 1, preferences.getAppKey(),
                preferences.getAppSecret(), preferences.getClientId(), 2, listener);
    }

    public static void register(Context context, RegisterCallback callback) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        preferences.checkCredentials();
        PushReporter.register(context, preferences.getAppKey(), preferences.getAppSecret(), preferences.getClientId(), callback);
    }

    public static void registerWithType(Context context, String cid, int type, RegisterCallback callback) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        preferences.checkCredentials();
        // The cid and type come from the caller, while the argument between them is fixed at 1.
        PushReporter.registerWithType(context, cid, 1, preferences.getAppKey(), preferences.getAppSecret(), preferences.getClientId(), type, callback);
    }

    public static void trackEvent(Context context, String event) {
    }

    public static void onActivityCreated(Activity activity) {
    }

    public static void bindAlias(Context context, String alias, RegisterCallback callback) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        preferences.checkCredentials();

        PushReporter.bindAlias(context, preferences.getAppKey(), preferences.getAppSecret(), preferences.getClientId(), alias, callback);
    }

    public static void removeAlias(Context context, String alias) {
    }

    public static void unbindAlias(Context context, String alias, RegisterCallback callback) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        preferences.checkCredentials();
        PushReporter.unbindAlias(context, preferences.getAppKey(), preferences.getAppSecret(), preferences.getClientId(), alias, callback);
    }

    public static void setAlias(Context context, String alias, RegisterCallback callback) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        preferences.checkCredentials();
        PushReporter.setAlias(context, preferences.getAppKey(), preferences.getAppSecret(), preferences.getClientId(), alias, callback);
    }

    public static void disablePush(Context context) {
        // The disabled flag is stored before code 11 reaches the session.
        AppPreferences.getInstance(context).setEnablePushService(false);
        session.sendMessage(11);
    }

    public static void reset(Context context) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        // Push is re-enabled and the sync time zeroed before code 5, the same code init sends, is
        // sent again.
        preferences.setEnablePushService(true);
        preferences.setSyncTime(0L);
        session.sendMessage(5);
    }

    public static void setForceUpdate(Context context, boolean force) {
        // Sends code 5 like init, but with a bundle whose "flag_force" entry carries the given
        // flag.
        session.sendMessageWithParams(5, MessageParams.bundleOf("flag_force", force));
    }

    public static void sendMessageType5(Context context){
        session.sendMessage(5);
    }

    public static void sendMessageType9(Bundle bundle, MessageCallback callback){
        // Each sendMessageTypeN passes its bundle and callback straight to the session under the
        // fixed code N.
        session.sendMessageWithCallback(9, callback, bundle);
    }

    public static void sendMessageType12(Bundle bundle, MessageCallback callback){
        session.sendMessageWithCallback(12, callback, bundle);
    }

    public static void sendMessageType13(Bundle bundle, MessageCallback callback){
        session.sendMessageWithCallback(13, callback, bundle);
    }

    public static void sendMessageType14(Bundle bundle, MessageCallback callback){
        session.sendMessageWithCallback(14, callback, bundle);
    }

    public static void sendMessageType17(Bundle bundle, MessageCallback callback){
        session.sendMessageWithCallback(17, callback, bundle);
    }

    public static void sendMessageType18(Bundle bundle, MessageCallback callback){
        session.sendMessageWithCallback(18, callback, bundle);
    }

    public static void sendMessageType16(Bundle bundle, MessageCallback callback){
        session.sendMessageWithCallback(16, callback, bundle);
    }

    /**
     * Adds no members to ResultCallback; the separate type only marks which Push methods accept
     * it.
     */
    public interface RegisterCallback extends PushReporter.ResultCallback{

    }

    public interface OnCompletedListener extends PushReporter.ResultCallback {

    }

}
