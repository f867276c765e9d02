/*
 * Wraps a single shared PushConnection. start builds the diagnostics reporter, initialises the
 * connection once and launches a ConnectionThread whose callbacks pass through ForwardingListener.
 * register, login and logout then send requests over that same connection. Per-connection login
 * state is kept in loggedInApps, which ForwardingListener clears on every connect and disconnect
 * so apps log in again on a new link. start sets preferenceStore and context, so register and
 * login depend on it having run. The synchronized methods never run at the same time as each
 * other.
 */
package com.jalnovia.android.push.connection;

import android.content.Context;

import com.jalnovia.android.common.support.AppUtils;
import com.jalnovia.android.common.support.DeviceInfo;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.common.support.MapUtils;
import com.jalnovia.android.common.support.NetworkUtils;
import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.push.PushVersion;
import com.jalnovia.android.push.net.PushConnection;
import com.jalnovia.android.push.net.PushMessage;
import com.jalnovia.android.push.net.PushRequestException;
import com.jalnovia.android.push.net.RegisterResult;
import com.jalnovia.android.push.store.ConnectionEvents;
import com.jalnovia.android.push.store.PreferenceStore;

import java.io.IOException;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide instance that owns one PushConnection and at most one live ConnectionThread.
 */
public class PushConnService {

    private ConnectionThread connectionThread;
    private PushConnection connection;
    private AtomicInteger loginCount;
    private AtomicInteger sessionCount;
    private ConcurrentSkipListSet<String> loggedInApps;
    private static PushConnService instance;
    private PreferenceStore preferenceStore;
    private Context context;

    static {
        instance = new PushConnService();
    }

    public PushConnService() {
        this.connection = new PushConnection();
        this.loginCount = new AtomicInteger(0);
        this.sessionCount = new AtomicInteger(0);
        this.loggedInApps = new ConcurrentSkipListSet<>();
    }

    public static PushConnService getInstance() {
        return instance;
    }

    /**
     * Requires start to have run, since it sets preferenceStore. A stored client id of at least 24
     * characters is reused; otherwise the app registers and the new id is stored.
     */
    public synchronized RegisterResult register(String pkgName, String appKey, String appSecret, String alias) throws IOException, PushRequestException {
        // Looks up the client id first and, failing that, the plain stored value for the app key.
        String clientId = this.preferenceStore.getClientId(appKey, null);
        if (clientId == null) {
            clientId = this.preferenceStore.getValueOrDefault(appKey, null);
        }

        RegisterResult result;
        if (clientId != null && clientId.length() >= 24) {
            result = new RegisterResult(clientId);
        } else {
            ConnectionEvents.record(ConnectionEvents.REGISTER);
            result = this.connection.register( // register to get clientId
                    pkgName,
                    appKey,
                    appSecret,
                    PushVersion.VERSION,
                    alias,
                    DeviceInfo.getOsVersion(),
                    AppUtils.getDeviceId(context),
                    null,
                    DeviceInfo.getPlatform(),
                    NetworkUtils.getOperator(context),
                    DeviceInfo.getDeviceName(context));
            ConnectionEvents.record(ConnectionEvents.REGISTER_SUCCESS);
            // The key, client id and package name are stored together; ForwardingListener later
            // reads the package name back by app key.
            this.preferenceStore.addAppKey(appKey);
            this.preferenceStore.putClientId(appKey, result.getClientId());
            this.preferenceStore.putPackageName(appKey, pkgName);
        }

        return result;
    }

    /**
     * Does nothing while a live thread exists, so a second call with a different listener leaves
     * the first listener in place.
     */
    public synchronized void start(Context context, PushConnListener listener) {
        if (this.connectionThread == null || !this.connectionThread.isAlive()) {
            // Constructing the reporter may already upload a pending crash dump and an existing
            // diagnostic file.
            DiagnosticReporter diagnosticReporter = new DiagnosticReporter(context, this);

            if (!this.connection.isInitialized()) {
                this.connection.init(
                        MapUtils.asMap(
                                "debug",
                                PushConfig.isDevelopmentMode() ? "true" : "false",
                                "crash_file_path",
                                PushConfig.getCrashDumpFilePath()));
            }

            this.context = context;
            this.preferenceStore = PreferenceStore.getInstance(context);
            this.connectionThread =
                    new ConnectionThread(
                            context, diagnosticReporter, this.connection,
                            new PushConnService.ForwardingListener(listener));
            this.connectionThread.start();
        }
    }

    public synchronized void logout(String clientId) throws IOException, PushRequestException {
        ConnectionEvents.record(ConnectionEvents.LOGOUT);
        this.connection.logout(clientId);
        ConnectionEvents.record(ConnectionEvents.LOGOUT_SUCCESS);
        this.loggedInApps.remove(clientId);
    }

    public synchronized void login(String pkgName, String appKey, String appSecret, String clientId, String alias, long lastMessageTime) throws IOException, PushRequestException {
        // A client id already logged in on the current connection is not sent again; the set is
        // emptied on each reconnect.
        if (!this.loggedInApps.contains(clientId)) {
            try {
                ConnectionEvents.record(ConnectionEvents.LOGIN);
                this.connection.login(appKey, appSecret, clientId, PushVersion.VERSION, alias, lastMessageTime);
                ConnectionEvents.record(ConnectionEvents.LOGIN_SUCCESS);
                this.preferenceStore.addAppKey(appKey);
                this.preferenceStore.putClientId(appKey, clientId);
                this.preferenceStore.putPackageName(appKey, pkgName);
                this.loggedInApps.add(clientId);
                // sessionCount counts successful logins and never goes down here.
                this.sessionCount.incrementAndGet();
            } catch (PushRequestException pre) {
                // Only a server rejection removes the stored entries for the app key, including
                // the ones register looks up; an IOException leaves them in place.
                this.preferenceStore.removeValue(appKey);
                this.preferenceStore.removeClientId(appKey);
                this.preferenceStore.removePackageName(appKey);
                throw pre;
            }
        } else {
            Logger.info("PushConnService", "App login session existed, (appKey=%s)", appKey);
        }
    }

    /**
     * Closing first makes the thread's blocked receive fail. requestStop ends the loop, and wakeUp
     * cuts short a backoff wait. Clearing the field lets a later start create a new thread without
     * waiting for this one to exit.
     */
    public synchronized void disconnect() {
        if (this.connectionThread != null) {
            this.connection.close();
            this.connectionThread.requestStop();
            this.connectionThread.wakeUp();
            this.connectionThread = null;
        }
    }

    public boolean isRunning() {
        // The field is read once, so a disconnect clearing it between the null check and isAlive
        // cannot cause a NullPointerException.
        ConnectionThread thread = this.connectionThread;
        return thread != null && thread.isAlive();
    }

    public boolean isConnected() {
        return this.connection.isConnected();
    }

    public void reconnect() throws IOException {
        this.connection.reconnect();
    }

    public int getSentCount() {
        return this.connection.getSentCount();
    }

    public int getReceivedCount() {
        return this.connection.getReceivedCount();
    }

    public void closeConnection() {
        this.connection.close();
    }

    /**
     * In seconds, as the heartbeat handler's read-idle check compares them.
     */
    public long getLastSendTime() {
        return this.connection.getLastSendTime();
    }

    public long getLastReceiveTime() {
        return this.connection.getLastReceiveTime();
    }

    public void sendHeartbeat() throws IOException {
        this.connection.heartbeat();
    }

    public void wakeConnection() {
        this.connectionThread.wakeUp();
    }

    /**
     * Clears per-connection login state and fills in message details before passing each callback
     * to the listener given to start.
     */
    public class ForwardingListener implements PushConnListener {
        private PushConnListener listener;

        public ForwardingListener(PushConnListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDisconnected(PushConnection connImpl) {
            PushConnService.this.loggedInApps.clear();
            this.listener.onDisconnected(connImpl);
        }

        @Override
        public void onMessage(PushMessage msg) {
            // The package name is looked up by the message's app key as stored during register or
            // login; an unknown key gives an empty string.
            msg.setPackageName(PushConnService.this.preferenceStore.getPackageName(msg.getAppKey(), ""));
            this.listener.onMessage(msg);
        }

        @Override
        public void onConnected(PushConnection connImpl) {
            PushConnService.this.loggedInApps.clear();
            this.listener.onConnected(connImpl);
        }
    }
}
