package com.jalnovia.android.push.net;

import android.os.Bundle;

/**
 * A message the push server delivered for one app: messageId, type, appKey, clientId, syncTime
 * and the payload as a JSON string.
 */
public class PushMessage {

    private final String appKey;
    private final Bundle message;
    private String packageName;

    public PushMessage(String appKey, Bundle message) {
        this.appKey = appKey;
        this.message = message;
    }

    public String getAppKey() {
        return appKey;
    }

    public Bundle getMessage() {
        return message;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
