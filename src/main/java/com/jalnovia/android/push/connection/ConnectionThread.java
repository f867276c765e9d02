/*
 * Keeps one push connection open in a background loop, reconnecting through a cached route table,
 * and passes each received message to a listener. Each pass of run sleeps one second and takes the
 * lock. If the connection is down, it notifies the listener, waits out the minimum connection
 * lifetime and calls connectToServer, which gets servers through refreshRouteTable and the lazily
 * connected RouteClient from getRouter. A failed reconnect waits on the condition with a growing
 * interval, and wakeUp can end that wait early. Once connected, the loop runs the diagnostics
 * check and blocks in receive, closing the connection on any receive error so the next pass
 * reconnects.
 */
package com.jalnovia.android.push.connection;

import android.content.Context;

import com.jalnovia.android.common.support.DeviceInfo;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.common.support.NetworkUtils;
import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.push.PushVersion;
import com.jalnovia.android.push.net.PushConnection;
import com.jalnovia.android.push.net.PushMessage;
import com.jalnovia.android.push.net.PushRequestException;
import com.jalnovia.android.push.net.RouteClient;
import com.jalnovia.android.push.net.RouteTable;
import com.jalnovia.android.push.store.ConnectionEvents;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionThread extends Thread {
    /**
     * refreshRouteTable appends the network type, so the route query key has the form
     * platform:osVersion:networkType.
     */
    private static final String CLIENT_ID = DeviceInfo.getPlatform() + ":"
            + DeviceInfo.getOsVersion();
    /**
     * Wall-clock millis of the last fetch that returned servers; it starts at zero, so the first
     * TTL check finds the table expired and queries.
     */
    private long lastRouteTime;
    private RouteTable routeTable;
    /**
     * The lock is held across the whole reconnect stage of run; the condition is what the failure
     * backoff waits on and what wakeUp signals.
     */
    private Lock lock;
    private Condition condition;
    private volatile boolean stopped;
    private Context context;
    private PushConnListener listener;
    private RouteClient router;
    private PushConnection connection;
    private DiagnosticReporter diagnostics;

    public ConnectionThread(Context context, DiagnosticReporter diagnosticReporter, PushConnection connection,
                            PushConnListener listener) {
        this.lock = new ReentrantLock();
        this.condition = this.lock.newCondition();
        this.stopped = false;
        this.context = context;
        this.connection = connection;
        this.listener = listener;
        this.diagnostics = diagnosticReporter;
    }

    public void requestStop() {
        this.stopped = true;
    }

    /**
     * Returns true only when a fresh, non-empty table replaced the cached one. It returns false
     * when the cached table is still within its TTL, or when the query failed but an older table
     * with servers can still be used. It throws only when there is no usable table at all. The
     * table's own TTL is used when positive, otherwise the configured default.
     */
    protected boolean refreshRouteTable(boolean neverRefreshFirst) throws Exception {
        Exception err;
        int effectiveRouteTtl;
        if (this.routeTable != null && this.routeTable.getTtl() > 0) {
            effectiveRouteTtl = this.routeTable.getTtl();
        } else {
            effectiveRouteTtl = PushConfig.getDefaultRouteResultTTL();
        }
        // Passing true skips the TTL check and always queries; e.g. with a 300 s TTL and the last
        // fetch 100 s ago, false returns here without any network call.
        if (!neverRefreshFirst && System.currentTimeMillis() - this.lastRouteTime < effectiveRouteTtl * 1000) {
            return false;
        }
        try {
            RouteTable route = this.getRouter().queryRoute(CLIENT_ID + ":" + NetworkUtils.getNetworkType(this.context),
                    PushVersion.VERSION);
            ConnectionEvents.record(ConnectionEvents.SIR_QUERY);
            if (!route.getServers().isEmpty()) {
                this.routeTable = route;
                this.lastRouteTime = System.currentTimeMillis();
                return true;
            } else {
                err = new PushRequestException(-1, "Empty route table");
            }
        } catch (Exception ex) {
            err = ex;
            ConnectionEvents.record(ConnectionEvents.SIR_QUERY_EXCEPTION);
        }
        // A failed or empty query keeps the older table if it still has servers, so the error
        // reaches the caller only when there is nothing to fall back on.
        if (this.routeTable == null || this.routeTable.getServers().isEmpty()) {
            throw err;
        }
        return false;
    }

    /**
     * tryLock keeps callers from blocking. While run waits in condition.await the lock is
     * released, so the signal gets through. While run holds the lock, for example during a connect
     * attempt, nothing is signalled.
     */
    public void wakeUp() {
        if (this.lock.tryLock()) {
            try {
                this.condition.signal();
            } catch (Exception e) {
            } finally {
                this.lock.unlock();
            }
        }
    }

    /**
     * Built and connected on first use, then reused. The field is set only after connect succeeds,
     * so a failed connect leaves it null and the next call tries again.
     */
    public RouteClient getRouter() throws IOException {
        if (this.router == null) {
            RouteClient r = new RouteClient();
            r.init();
            r.connect(PushConfig.getServerIpRouterHost(),
                    PushConfig.getServerIpRouterPort());
            this.router = r;
        }
        return this.router;
    }

    /**
     * Makes at most two passes over the server list and returns on the first server that both
     * connects and completes the handshake. The second pass happens only when a forced refresh
     * yields a list that differs from the one just tried. It throws SocketException when no server
     * is reached.
     */
    protected void connectToServer() throws Exception {
        boolean routeRefreshed = this.refreshRouteTable(false);
        for (int retry = 0; retry < 2; ++retry) {
            List<RouteTable.Server> servers = this.routeTable.getServers();
            for (RouteTable.Server server : servers) {
                try {
                    this.connection.connect(server.getHost(), server.getPort());
                    this.connection.handshake(server.getToken());
                    ConnectionEvents.record(ConnectionEvents.OPEN);
                    // Moving the working server to the front makes the next reconnect try it
                    // first; this is safe only because the method returns immediately after
                    // changing the list.
                    servers.remove(server);
                    servers.add(0, server);
                    Logger.info("PushConnProcessor", "Connect remote server success, (host=%s,port=%d)",
                            server.getHost(), server.getPort());
                    return;
                } catch (Exception ex) {
                    ConnectionEvents.record(ConnectionEvents.OPEN_EXCEPTION);
                    Logger.error("PushConnProcessor", ex, "Try to connect remote server failed, (host=%s,port=%d)",
                            server.getHost(), server.getPort());
                }
            }
            // A second pass is skipped if this call already fetched a fresh table, if the forced
            // refresh brought nothing new, or if the new list equals the list that just failed.
            if (routeRefreshed || !this.refreshRouteTable(true) || servers.equals(this.routeTable.getServers())) {
                break;
            }
        }

        throw new SocketException("Server is not available");
    }

    @Override
    public void run() {
        // failCount counts consecutive failed reconnects, and reconnectInterval is the backoff in
        // seconds; both reset only after a successful connect.
        int failCount = 0;
        int reconnectInterval = PushConfig.getReconnectInterval();
        long lastConnectionTime = 0L;

        while (!this.stopped) {
            PushMessage msg;
            ConnectionEvents.record(ConnectionEvents.PROCESSOR_LOOP);

            try {
                try {
                    Thread.sleep(1000L);
                } catch (Exception ex) {
                }

                this.lock.lock();
                if (!this.connection.isConnected()) {
                    this.listener.onDisconnected(this.connection);
                    // Reconnect adjusting
                    long millis = PushConfig.getConnectionMinTimeToLive() * 1000 - (System.currentTimeMillis() - lastConnectionTime);
                    if (millis > 0) {
                        ConnectionEvents.record(ConnectionEvents.REOPEN_WAITING);
                        try {
                            Thread.sleep(millis + 1000);
                        } catch (Exception ex) {
                        }
                    }

                    this.connectToServer();
                    lastConnectionTime = System.currentTimeMillis();
                    this.listener.onConnected(this.connection);
                    // Reset counters
                    reconnectInterval = PushConfig.getReconnectInterval();
                    failCount = 0;
                }
            } catch (Throwable err) {
                if (err instanceof SecurityException) {
                    // Security exception
                    Logger.error("PushConnProcessor", err, "Permission denied");
                }

                // Example with a configured 10 s interval: failures one and two wait 10 s, the
                // third 20 s, the fourth 40 s. If doubling overflows to zero or below, the
                // interval falls back to the configured value.
                ++failCount;
                if (failCount > 2) {
                    // Increase reconnect interval
                    reconnectInterval = reconnectInterval * 2;
                    if (reconnectInterval <= 0) {
                        reconnectInterval = PushConfig.getReconnectInterval();
                    }
                }

                try {
                    // await releases the lock while waiting, which lets wakeUp signal it; the loop
                    // goes around again when signalled or on timeout.
                    this.condition.await(reconnectInterval, TimeUnit.SECONDS);
                } catch (Exception ex) {
                }

                // The finally block still runs on this continue, so the lock is released before
                // the next pass.
                continue;
            } finally {
                this.lock.unlock();
            }

            try {
                this.diagnostics.reportIfDue();
            } catch (Throwable ex) {
            }

            try {
                // Blocks with the largest timeout. The lock is no longer held here, so a wakeUp
                // during receive signals no one and does not interrupt the read.
                msg = this.connection.receive(Integer.MAX_VALUE);
                ConnectionEvents.record(ConnectionEvents.RECEIVE);
            } catch (SocketTimeoutException ste) {
                ConnectionEvents.record(ConnectionEvents.RECEIVE_TIMEOUT);
                this.connection.close();
                continue;
            } catch (Throwable err) {
                ConnectionEvents.record(ConnectionEvents.RECEIVE_EXCEPTION);
                Logger.warn("PushConnProcessor", "Receive push message failed, %s", err.getMessage());
                this.connection.close();
                continue;
            }

            try {
                // A listener exception is only logged, so a bad message handler cannot stop the
                // loop.
                this.listener.onMessage(msg);
                continue;
            } catch (Throwable ex) {
                Logger.error("PushConnProcessor", ex, "Listener handler exception");
                continue;
            }
        }
    }
}
