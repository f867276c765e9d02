/*
 * Builds broadcast Intents flagged FLAG_INCLUDE_STOPPED_PACKAGES, so receivers in stopped apps are
 * not skipped, sends them through the given Context and logs the action. sendBroadcast is the
 * implicit form of sendExplicitBroadcast.
 */
package com.jalnovia.android.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.StringUtils;

public class PushBroadcastSender {

    public static void sendBroadcast(Context context, String action, Bundle extras) {
        sendExplicitBroadcast(context, null, action, extras);
    }

    public static void sendBroadcastWithType(Context context, String action, Integer type, Bundle extras) {
        // The action is prefixed with the organization identifier: identifier "a.b" and action "X"
        // give "a.b.android.push.action.X".
        Intent intent = new Intent(PushConfig.formatAction("android.push.action", action));
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (type != null) {
            intent.putExtra("what", type);
        }
        // Extras are added after "what", so an extras entry with that key replaces the type.
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.sendBroadcast(intent);

        if (type != null) {
            Logger.info("PushBroadcastHelper", "Send broadcast,(action=%s,type=%d)", intent.getAction(), type);
        } else {
            Logger.info("PushBroadcastHelper", "Send broadcast,(action=%s)", intent.getAction());
        }
    }

    public static void sendExplicitBroadcast(Context context, String packageName, String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // With a package name the Intent targets the configured receiver class in that package,
        // which must be set or getName fails on null.
        if (!StringUtils.isNullOrEmpty(packageName)) {
            intent.setClassName(packageName, PushConfig.getReceiverClass().getName());
        }
        context.sendBroadcast(intent);
        Logger.info("PushBroadcastHelper", "Send broadcast,(action=%s)", action);
    }

}
