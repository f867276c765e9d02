/*
 * Fires one-shot HTTP POSTs to the push center. Each public method packs its arguments into a JSON
 * body with json and goes through post. For ResultCallback users, post wraps the callback in a
 * ResponseCallback adapter. The final post opens a new thread per call, writes the body, reads the
 * answer as JSON and reports it on that same thread. Nothing is retried, and with a null callback
 * a failure is only logged.
 */
package com.jalnovia.android.push.net;

import android.content.Context;

import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.support.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP calls to the push center (PushConfig's push center address). Each call posts one JSON
 * object to "address/call" on a thread of its own; the center answers {"code": 0, "message": ""}
 * with code 0 for success.
 */
public class PushReporter {

    /**
     * code is the center's code (-1 when it could not be reached); result is its whole answer, or
     * the failure's message.
     */
    public interface ResultCallback {
        /**
         * Runs on the call's own worker thread, not on the caller's thread.
         */
        void onCompleted(int code, String result);
    }

    public static void register(Context context, String appKey, String appSecret, String clientId, ResultCallback callback) {
        post("register", callback, "appKey", appKey, "appSecret", appSecret, "clientId", clientId);
    }

    public static void registerWithType(Context context, String cid, int flag, String appKey, String appSecret, String clientId, int type, ResultCallback callback) {
        post("registerWithType", callback, "cid", cid, "flag", flag, "appKey", appKey, "appSecret", appSecret, "clientId", clientId, "type", type);
    }

    public static void bindAlias(Context context, String appKey, String appSecret, String clientId, String alias, ResultCallback callback) {
        post("bindAlias", callback, "appKey", appKey, "appSecret", appSecret, "clientId", clientId, "alias", alias);
    }

    public static void unbindAlias(Context context, String appKey, String appSecret, String clientId, String alias, ResultCallback callback) {
        post("unbindAlias", callback, "appKey", appKey, "appSecret", appSecret, "clientId", clientId, "alias", alias);
    }

    public static void setAlias(Context context, String appKey, String appSecret, String clientId, String alias, ResultCallback callback) {
        post("setAlias", callback, "appKey", appKey, "appSecret", appSecret, "clientId", clientId, "alias", alias);
    }

    /**
     * A message's status: 1 received, 2 clicked, 3 notification canceled.
     */
    public static void report(Context context, String messageId, int type, String appKey, String appSecret, String clientId, int status) {
        // Same as the callback form with no callback: the status is sent and any answer is
        // discarded.
        report(context, messageId, type, appKey, appSecret, clientId, status, null);
    }

    public static void report(Context context, String messageId, int type, String appKey, String appSecret, String clientId, int status, ResultCallback callback) {
        post("status", callback, "messageId", messageId, "type", type, "appKey", appKey, "appSecret", appSecret, "clientId", clientId, "status", status);
    }

    /**
     * A crash dump or diagnostic log.
     */
    public static void report(Context context, String appKey, String appSecret, String clientId, String content, ResponseCallback callback) {
        // Unlike the other calls, this one builds its body directly and passes a ResponseCallback,
        // which selects the JSONObject overload of post.
        post("diagnostic", callback, json("appKey", appKey, "appSecret", appSecret, "clientId", clientId, "content", content));
    }

    private static void post(String call, final ResultCallback callback, Object... fields) {
        // A null ResultCallback stays null, so the worker skips both callbacks.
        post(call, callback == null ? null : new ResponseCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // Transport, HTTP-body and JSON failures all map to code -1 with the exception's
                // message.
                callback.onCompleted(-1, throwable.getMessage());
            }

            @Override
            public void onResponse(JSONObject result, int errorCode, String errorMessage) {
                // errorCode is the answer's code, or -1 when absent, and result is the whole
                // answer as text; for example, {"code":0,"message":""} gives 0 and that string.
                callback.onCompleted(errorCode, result.toString());
            }
        }, json(fields));
    }

    /**
     * Keys and values alternate; null values become JSON null.
     */
    static JSONObject json(Object... fields) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < fields.length; i += 2) {
                // JSONObject.NULL keeps the key present, whereas putting a plain null would remove
                // it; keys must be Strings or the cast throws ClassCastException.
                json.put((String) fields[i], fields[i + 1] == null ? JSONObject.NULL : fields[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static void post(final String call, final ResponseCallback callback, final JSONObject body) {
        // Each call gets a new thread, so requests do not block the caller and their completions
        // may arrive in any order.
        new Thread("PushReporter-" + call) {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    // Example: call "status" posts to the center address followed by "/status".
                    HttpURLConnection connection = (HttpURLConnection) new URL(PushConfig.getPushCenterAddress() + "/" + call).openConnection();
                    connection.setConnectTimeout(PushConfig.getSocketTimeout() * 1000);
                    connection.setReadTimeout(PushConfig.getSocketTimeout() * 1000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // For 4xx and 5xx statuses the body comes from the error stream, so an HTTP
                    // error with a JSON body still reaches onResponse with its code.
                    try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                        byte[] buffer = new byte[4096];
                        // getErrorStream can return null when there is no body; the in != null
                        // check then skips reading, and the empty text fails JSON parsing.
                        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                            bytes.write(buffer, 0, n);
                        }
                    }
                    // A body that is not a JSON object fails here and is reported through
                    // onFailure.
                    answer = new JSONObject(bytes.toString("UTF-8"));
                } catch (Exception e) {
                    Logger.warn("PushReporter", "Push center call failed (call=%s), %s", call, e.getMessage());
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onResponse(answer, answer.optInt("code", -1), answer.optString("message", ""));
                }
            }
        }.start();
    }
}
