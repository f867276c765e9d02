/*
 * Turns push-service callbacks into app behaviour: showing chat messages and binding this device's
 * push client id to the logged-in user. onMessageReceived builds a tap intent for ChatActivity
 * carrying the case id from the push's "extras" bundle. If ChatActivity is in the foreground, the
 * message goes to it as an in-package broadcast; otherwise a system notification is posted, but
 * only while a stored access token exists. onRegistered saves the client id and sends it to the
 * bind endpoint on a worker thread, which hands the reply to myHandler. The notification show,
 * click and cancel callbacks each show a toast with the notification id.
 */
package com.jalnovia.report;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.jalnovia.report.activity.ChatActivity;
import com.jalnovia.report.bean.ChatMsgEntity;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.util.ContextUtil;
import com.jalnovia.report.util.PreferenceUtil;
import com.wo.android.push.PushBaseReceiver;
import com.jalnovia.android.push.Push;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class WoPushReceiver extends PushBaseReceiver {
    /**
     * Receives the bind reply that reportRecord posts from its worker thread: what is 10002 on
     * HTTP 200 and -1 otherwise, and obj holds the response body.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };


    @Override
    public void onMessageReceived(Context context, Bundle message) {
        Log.d("onMessageReceived", "onMessageReceived -> " + message);
        // The receiver's context is not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK
        // to start an activity from such a context.
        Intent notificationIntent = new Intent(context, ChatActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        String content = message.getString("content");
        String title = message.getString("title");
        Bundle extras=message.getBundle("extras");
        // Only caseId from the push's extras bundle travels on the tap intent; title and content
        // are used for the notification text.
        notificationIntent.putExtra("reportrecord_activity_2_chat_activity_caseid",extras.getString("caseId"));

        // Request code 0 with FLAG_UPDATE_CURRENT makes each push overwrite the extras of the same
        // pending intent, so a tap opens the latest caseId; FLAG_ONE_SHOT lets it fire once.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder and manager are prepared for every message but are used only in the
        // background branch below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title).setTicker(content).setContentText(content)
                .setContentIntent(intent).setSmallIcon(R.drawable.ic_launcher).setDefaults(NotificationCompat.DEFAULT_SOUND).
                setWhen(System.currentTimeMillis()).setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Called for every received message, before the foreground check; the completion result is
        // ignored.
        Push.onMessageClicked(context, message, new Push.OnCompletedListener() {
            @Override
            public void onCompleted(int code, String result) {
            }

        });

         // When the chat screen is in front, no system notification is shown and the message is
         // delivered in-app instead.
         if(ContextUtil.isForeground(context,"com.jalnovia.report.activity.ChatActivity")) {
             SimpleDateFormat simpleDateFormat;
             // The pattern must match createTime exactly; on ParseException the receipt time set
             // just above is kept as the message time.
             simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
             long timeMillisecond = System.currentTimeMillis();
             try {
                 timeMillisecond = simpleDateFormat.parse(extras.getString("createTime")).getTime();
             } catch (ParseException e) {
                 e.printStackTrace();
             }
             // The sender comes from extras' partyId and the text is the push content.
             ChatMsgEntity receiveEntity = new ChatMsgEntity(extras.getString("partyId"), timeMillisecond, content, "TEXT", true, null);
             sendMessageToActivity(context, receiveEntity);
         }else{
             String access_token= PreferenceUtil.getAuthor(context).access_token;
             // Without a stored access token (logged out), the push is dropped silently.
             if(TextUtils.isEmpty(access_token)){
                 return;
             }else {
                 // The fixed id 2 makes each new push replace the previous notification rather
                 // than stack.
                 manager.notify(2, builder.build());
             }
         }
    }

    @Override
    public void onRegistered(Context context, String clientId) {
        // 绑定的clientId
        PreferenceUtil.saveWoPushClientId(context, clientId);
        // The bind request blocks on the network, and Android forbids network calls on the main
        // thread, so it runs on its own thread.
        startRecordThread(context,clientId);
    }

    @Override
    public void onNotificationShowed(Context context, int id, Bundle bundle) {
        Toast.makeText(context, String.format("onNotificationShowed(%d)", id), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNotificationClicked(Context context, int id, Bundle bundle) {
        Toast.makeText(context, String.format("onNotificationClicked(%d)", id), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNotificationCanceled(Context context, int id, Bundle bundle) {
        Toast.makeText(context, String.format("onNotificationCanceled(%d)", id), Toast.LENGTH_LONG).show();
    }

    private void startRecordThread(Context context,String clientId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    reportRecord(context, clientId);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Skips binding when no access token is stored; otherwise sends the token and client id, with
     * the signed timestamp and Authorization headers derived from the same params map.
     */
    private void reportRecord(Context context,String clientId){
        Map<String,String> params = new HashMap<>();
        String access_token = PreferenceUtil.getAuthor(context).access_token;
        if(TextUtils.isEmpty(access_token)){
            return;
        }
        params.put("access_token",access_token);
        params.put("pushClientId",clientId);
        Map<String,String>headMap = com.jalnovia.report.http.SignUtil.getHeaderMap(params);
        HttpRequest httpRequest = HttpRequest.post(com.jalnovia.report.http.SignUtil.getUrl("https://www.report.example/ApiServer/api/push/bind.n",params))
                .contentType("application/x-www-form-urlencoded")
                .header("timestamp",headMap.get("timestamp"))
                .header("Authorization",headMap.get("Authorization"));
        // code() blocks until the response arrives, so the reply is read synchronously on the
        // worker thread.
        int status = httpRequest.code();
        String result = httpRequest.body();
        Message message = new Message();
        message.obj = result;
        if (status==HttpURLConnection.HTTP_OK){
            message.what  = 10002;
        }else{
            message.what  = -1;
        }
        myHandler.sendMessage(message);
    }
    /**
     * setPackage limits the broadcast to this app's receivers registered for the chat action,
     * which receive the entity under the given extra key.
     */
    private void sendMessageToActivity(Context context, ChatMsgEntity msgEntity) {
        Intent intent = new Intent();
        intent.putExtra("service_2_chat_activity_message",msgEntity);
        intent.setAction("com.jalnovia.reportaction_chat_single_message");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
