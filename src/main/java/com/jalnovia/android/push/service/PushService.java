/*
 * Runs the push service and turns each client call into a numbered message for the process-wide
 * ServiceMessageProcessor. onCreate fetches the processor and sends 1, onBind sends 3 with the
 * binding package name before returning the binder, and onDestroy sends 2 and then destroys the
 * processor instance. Binder methods that change state only post messages, while isConnected,
 * getVersion and getRuntimeInfo read PushConnService or Push directly and answer at once.
 */
package com.jalnovia.android.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.jalnovia.android.push.Push;
import com.jalnovia.android.push.connection.PushConnService;
import com.jalnovia.android.push.processor.ServiceMessageProcessor;
import com.jalnovia.android.push.store.aidl.IPushServiceBinder;
import com.jalnovia.android.support.MessageParams;

/**
 * The push service (PushConfig's service class): keeps the connection through its
 * ServiceMessageProcessor and serves the apps bound to it. Each binder call becomes a processor
 * message: 3 bind, 5 register, 6 login, 7 logout.
 */
public class PushService extends Service {

    /**
     * Set in onCreate; onBind and every binder method that posts a message use it, so they rely on
     * onCreate having run first.
     */
    private ServiceMessageProcessor processor;

    private final IPushServiceBinder.Stub binder = new IPushServiceBinder.Stub() {

        @Override
        public void register(String packageName, String appKey, String appSecret, String appVersion, String deviceId) {
            processor.sendMessage(5, MessageParams.bundleOf("packageName", packageName, "appKey", appKey,
                    "appSecret", appSecret, "appVersion", appVersion, "deviceId", deviceId));
        }

        @Override
        public void loginV2(String packageName, String appKey, String appSecret, String clientId, String appVersion,
                            String deviceId, long syncTime) {
            // loginV2 and login both post message 6; the shorter login Bundle carries no
            // packageName, appVersion or deviceId keys.
            processor.sendMessage(6, MessageParams.bundleOf("packageName", packageName, "appKey", appKey,
                    "appSecret", appSecret, "clientId", clientId, "appVersion", appVersion, "deviceId", deviceId,
                    "syncTime", syncTime));
        }

        @Override
        public void login(String appKey, String clientId, String appSecret, long syncTime) {
            processor.sendMessage(6, MessageParams.bundleOf("appKey", appKey, "clientId", clientId,
                    "appSecret", appSecret, "syncTime", syncTime));
        }

        @Override
        public void logout(String appKey, String clientId) {
            processor.sendMessage(7, MessageParams.bundleOf("appKey", appKey, "clientId", clientId));
        }

        @Override
        public boolean isConnected() {
            return PushConnService.getInstance().isConnected();
        }

        @Override
        public double getVersion() {
            return Push.getSdkVersion();
        }

        @Override
        public Bundle getRuntimeInfo() {
            PushConnService connection = PushConnService.getInstance();
            // The three values come from separate calls on the connection singleton, not from one
            // snapshot.
            return MessageParams.bundleOf("connected", connection.isConnected(), "sentCount", connection.getSentCount(),
                    "receivedCount", connection.getReceivedCount());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        processor = ServiceMessageProcessor.getInstance(this);
        processor.sendMessage(1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        processor.sendMessage(3, MessageParams.bundleOf("packageName", intent.getStringExtra("packageName")));
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Message 2 is posted before destroyInstance, while the processor still exists to receive
        // it.
        processor.sendMessage(2);
        ServiceMessageProcessor.destroyInstance();
        super.onDestroy();
    }
}
