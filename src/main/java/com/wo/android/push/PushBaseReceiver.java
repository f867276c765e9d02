package com.wo.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalnovia.android.push.MessageCallback;
import com.jalnovia.android.push.Push;
import com.jalnovia.android.push.PushConfig;

/**
 * The push SDK's receiver (PushConfig's receiver class): turns the push service's broadcasts and
 * the notification actions into pipeline messages, with itself as their callback. The app extends
 * it and overrides the callbacks it needs.
 */
public class PushBaseReceiver extends BroadcastReceiver implements MessageCallback {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String action = String.valueOf(intent.getAction());
        if (action.startsWith(PushConfig.formatAction("android.push.notification.action.CLICKED"))) {
            Push.sendMessageType12(extras, this);
        } else if (action.startsWith(PushConfig.formatAction("android.push.notification.action.CANCELED"))) {
            Push.sendMessageType13(extras, this);
        } else if (action.startsWith(PushConfig.formatAction("android.push.notification.action.BUTTON_CLICKED"))) {
            Push.sendMessageType14(extras, this);
        } else {
            // FEEDBACK carries what 1 (register result) or 2 (login result), PUSH_MESSAGE what 3,
            // REFRESH (a new connection) what 100
            switch (extras.getInt("what")) {
                case 1:
                    Push.sendMessageType17(extras, this);
                    break;
                case 2:
                    Push.sendMessageType18(extras, this);
                    break;
                case 3:
                    Push.sendMessageType9(extras, this);
                    break;
                case 100:
                    Push.sendMessageType5(context);
                    break;
            }
        }
    }

    /**
     * A successful login: the client id the app is known by on the push server.
     */
    public void onRegistered(Context context, String clientId) {
    }

    @Override
    public void onLoginCompleted(Context context, int resultCode, String clientId) {
        if (resultCode == 0) {
            onRegistered(context, clientId);
        }
    }

    @Override
    public void onMessageReceived(Context context, Bundle message) {
    }

    @Override
    public void onNotificationShowed(Context context, int notificationId, Bundle extras) {
    }

    @Override
    public void onNotificationClicked(Context context, int notificationId, Bundle extras) {
    }

    @Override
    public void onNotificationCanceled(Context context, int notificationId, Bundle extras) {
    }
}
