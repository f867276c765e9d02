package com.jalnovia.android.push;

import android.content.Context;
import android.os.Bundle;

/**
 * The app's side of the push pipeline: messages travel with it, and its methods run on the
 * ThreadRunner's main thread.
 */
public interface MessageCallback {

    /**
     * A forwarded (type 1) message: messageId, title, content and the payload's keys.
     */
    void onMessageReceived(Context context, Bundle message);

    void onNotificationShowed(Context context, int notificationId, Bundle extras);

    void onNotificationClicked(Context context, int notificationId, Bundle extras);

    void onNotificationCanceled(Context context, int notificationId, Bundle extras);

    /**
     * resultCode 0 is a successful login.
     */
    void onLoginCompleted(Context context, int resultCode, String clientId);
}
