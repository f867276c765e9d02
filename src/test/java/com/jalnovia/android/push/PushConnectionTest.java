/*
 * Robolectric tests that run the push service against a PushServer or hand-made TCP peers on local
 * ports. They observe it through PushConnService, ConnectionEvents and the server's counters.
 * setUp strips the receiver class, initialises Push, and shrinks the minimum connection lifetime
 * to 0 and the reconnect interval to 1, so drops are followed by reconnects within the tests'
 * waits. tearDown resets the host before closing any server a test started. Waiting is done by
 * polling with await under a limit, and idleFor moves the main looper clock where a test needs
 * time to pass.
 */
package com.jalnovia.android.push;

import static com.jalnovia.android.push.PushTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalnovia.android.push.client.AppPreferences;
import com.jalnovia.android.push.connection.PushConnService;
import com.jalnovia.android.push.net.PushRequestException;
import com.jalnovia.android.push.processor.ServiceMessageProcessor;
import com.jalnovia.android.push.store.ConnectionEvents;
import com.jalnovia.android.push.store.PreferenceStore;
import com.jalnovia.android.support.MessageParams;
import com.wo.android.push.PushBaseReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Function;

import stub.push.PushServer;

/**
 * The rules the push connection rests on: the route's TTL and its fallback, the growing
 * reconnect interval, the read-idle close, and what a rejected login drops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.jalnovia.android")
public class PushConnectionTest {

    /**
     * Used for register, login and the PreferenceStore lookups in the rejected-login test.
     */
    private static final String APP_KEY = "jr91a1f94e7c100fd3558679";
    private Application app;
    private PushServer server;

    @Before
    public void setUp() {
        PushTestHost.useRealTime();
        app = RuntimeEnvironment.getApplication();
        // no receiver class: the app's own register and login stay out of these tests
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("PUSH_RECEIVER_CLASS");
        // Runs after the metadata edit, so initialisation does not see a receiver class.
        Push.init(app);
        PushConfig.setConnectionMinTimeToLive(0);
        // With a base of 1, the growing schedule checked in the interval test fits within its
        // waits.
        PushConfig.setReconnectInterval(1);
    }

    @After
    public void tearDown() throws IOException {
        PushTestHost.reset();
        // Tests that use only peers leave server null.
        if (server != null) {
            server.close();
        }
    }

    private static boolean connected() {
        return PushConnService.getInstance().isConnected();
    }

    /** A TCP peer on a free port that answers each line it reads with reply(line), unless null. */
    private static int peer(Function<String, String> reply) throws IOException {
        // Port 0 lets the system choose a free port; the listener stays open for the rest of the
        // run.
        ServerSocket listener = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            while (true) {
                // Connections are served one at a time: when the client closes one, readLine
                // returns null and the next accept follows.
                try (Socket socket = listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = in.readLine()) != null; ) {
                        String answer = reply.apply(line);
                        if (answer != null) {
                            // Each answer ends with a newline, since the exchange is line by line.
                            socket.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                        }
                    }
                } catch (IOException e) {
                    // A failed accept or read ends the thread, and with it the peer.
                    return;
                }
            }
        });
        // Daemon, so the endless loop never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return listener.getLocalPort();
    }

    @Test
    public void theRouteIsKeptForItsTtlAndUsedWhenTheRouterFails() throws Exception {
        server = new PushServer(600, PushTestHost.APPS).start();
        PushTestHost.startService(app);
        await(PushConnectionTest::connected, 10);
        // The first connection costs one route query.
        assertEquals(1, server.routeQueries);

        server.dropConnections();
        await(() -> !connected(), 5);
        await(PushConnectionTest::connected, 10);
        // A reconnect within the TTL reuses the stored route, so the count is still one.
        assertEquals(1, server.routeQueries);

        // past the TTL the route is asked again; the router fails, the known servers are used
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PushServer.ROUTE_TTL + 1));
        // The router is stopped before the drop, so the reconnect's route query fails.
        server.stopRouter();
        server.dropConnections();
        await(() -> !connected(), 5);
        await(PushConnectionTest::connected, 10);
        // Still one: the stopped router records no query.
        assertEquals(1, server.routeQueries);
    }

    @Test
    public void theReconnectIntervalGrowsAfterTheSecondFailure() throws Exception {
        // Binding a free port and closing it at once leaves a port with no listener, so every
        // router query is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            PushConfig.setServerIpRouterHost("127.0.0.1", closed.getLocalPort());
        }
        // Turned on for this test only and off again in finally, so later tests start with it off.
        com.jalnovia.android.support.Profiler.setEnabled(true);
        try {
            PushTestHost.startService(app);
            // each attempt comes after a 1 s pause and the interval (1, 1, 2, 4): the fourth 3 s
            // after the third and the fifth 5 s after the fourth, where a fixed interval gives 2 s
            await(() -> ConnectionEvents.get(ConnectionEvents.SIR_QUERY_EXCEPTION) == 3, 20);
            long third = System.currentTimeMillis();
            await(() -> ConnectionEvents.get(ConnectionEvents.SIR_QUERY_EXCEPTION) == 4, 20);
            long fourth = System.currentTimeMillis();
            await(() -> ConnectionEvents.get(ConnectionEvents.SIR_QUERY_EXCEPTION) == 5, 20);
            // 2700 and 4700 ms are the 3 s and 5 s gaps less 300 ms of slack, both still above the
            // 2 s a fixed interval would give.
            assertTrue(fourth - third > 2700);
            assertTrue(System.currentTimeMillis() - fourth > 4700);
        } finally {
            com.jalnovia.android.support.Profiler.setEnabled(false);
        }
    }

    @Test
    public void aConnectionThatStopsAnsweringIsClosedByTheHeartbeat() throws Exception {
        // This peer answers only the handshake, with a heartbeat of 600, and stays silent after
        // that, so heartbeats never get a reply.
        int silent = peer(line -> line.contains("handshake") ? "{\"op\":\"handshake\",\"code\":0,\"heartbeat\":600}" : null);
        // Every line sent to the router peer gets a route with a 600 TTL pointing at the silent
        // peer.
        int router = peer(line -> "{\"ttl\":600,\"servers\":[{\"host\":\"127.0.0.1\",\"port\":" + silent + ",\"token\":\"t\"}]}");
        PushConfig.setServerIpRouterHost("127.0.0.1", router);
        PushTestHost.startService(app);
        await(PushConnectionTest::connected, 10);
        ServiceMessageProcessor service = ServiceMessageProcessor.getInstance(app);

        service.sendMessage(4);
        // The count is 1 after connecting, so 2 means this send went out.
        await(() -> PushConnService.getInstance().getSentCount() == 2, 5);
        // Moves the main looper clock 61 s on, past the 60 s of silence that later sends are
        // measured against.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        service.sendMessage(4);
        await(() -> PushConnService.getInstance().getSentCount() == 3, 5);
        // the last heartbeat went out more than 60 s after the last answer
        service.sendMessage(4);
        await(() -> !connected(), 5);
        // Still three: the send that found the connection idle closed it and sent nothing.
        assertEquals(3, PushConnService.getInstance().getSentCount());
    }

    @Test
    public void aCrashDumpIsSentToThePushCenterOnce() throws Exception {
        server = new PushServer(600, PushTestHost.APPS).start();
        // The dump exists before the service starts.
        File dump = new File(PushConfig.getCrashDumpFilePath());
        Files.write(dump.toPath(), "java.lang.IllegalStateException: boom".getBytes(StandardCharsets.UTF_8));
        PushTestHost.startService(app);
        await(() -> !dump.exists(), 10);
        // After the upload the .log dump is gone and a .rep file of the same name stands beside
        // where it was.
        assertTrue(new File(dump.getPath().replace(".log", ".rep")).exists());
        assertEquals(1, server.centerCalls.size());
        assertEquals("diagnostic", server.centerCalls.get(0).getString("call"));
        // The sent content ends with a newline the file did not have.
        assertEquals("java.lang.IllegalStateException: boom\n", server.centerCalls.get(0).getString("content"));
    }

    @Test
    public void aRejectedLoginDropsTheStoredClientIds() throws Exception {
        server = new PushServer(600, PushTestHost.APPS).start();
        PushTestHost.startService(app);
        await(PushConnectionTest::connected, 10);
        PushConnService connection = PushConnService.getInstance();
        // Registers and logs in over the live connection, so the first server knows the client.
        String clientId = connection.register(app.getPackageName(), APP_KEY, "d4bd38fe26f13108", "1.06").getClientId();
        connection.login(app.getPackageName(), APP_KEY, "d4bd38fe26f13108", clientId, "1.06", 0);

        // a new server does not know the client (nor the old route's token)
        server.close();
        server = new PushServer(600, PushTestHost.APPS).start();
        await(() -> !connected(), 5);
        await(PushConnectionTest::connected, 10);
        // The try lets the checks below run whether or not login throws; if it throws, the code
        // must be 1000.
        try {
            connection.login(app.getPackageName(), APP_KEY, "d4bd38fe26f13108", clientId, "1.06", 0);
        } catch (PushRequestException rejected) {
            assertEquals(1000, rejected.getCode());
        }
        // The rejection clears both the client id and the package name stored for APP_KEY; the
        // defaults passed show their absence.
        assertNull(PreferenceStore.getInstance(app).getClientId(APP_KEY, null));
        assertEquals("", PreferenceStore.getInstance(app).getPackageName(APP_KEY, ""));

        // the app hears of it and resets its own client id
        PushConfig.setReceiverClass(PushBaseReceiver.class);
        // Stored first, so that its removal below can be seen.
        AppPreferences.getInstance(app).setClientId(clientId);
        // what 2 is the login result, and 1000 is the same code as the rejection above.
        Intent feedback = new Intent("com.jalnovia.android.push.action.FEEDBACK")
                .putExtras(MessageParams.bundleOf("what", 2, "ret_code", 1000, "ret_message", "unknown client"));
        new PushBaseReceiver().onReceive(app, feedback);
        await(() -> AppPreferences.getInstance(app).getClientId() == null, 5);
        // The client stays logged out on the new server.
        assertFalse(server.isLoggedIn(clientId));
    }
}
