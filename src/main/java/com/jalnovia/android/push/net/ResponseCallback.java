package com.jalnovia.android.push.net;

import org.json.JSONObject;

/**
 * The outcome of one push center call: its JSON answer, or the failure that kept it from arriving.
 */
public abstract class ResponseCallback {

    public abstract void onFailure(Throwable throwable);

    public abstract void onResponse(JSONObject result, int errorCode, String errorMessage);
}
