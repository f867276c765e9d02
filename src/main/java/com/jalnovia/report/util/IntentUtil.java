package com.jalnovia.report.util;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts within the app.
 */
public class IntentUtil {

    public static final String ACTION_SUBMIT_WO_PUSH_CLIENT_ID = "com.jalnovia.reportaction_submit_wo_push_client_id";

    /**
     * Asks that the push client id be bound to the account again.
     */
    public static void sendSubmitWoPushClientIdBroadCast(Context context) {
        Intent intent = new Intent(ACTION_SUBMIT_WO_PUSH_CLIENT_ID);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
