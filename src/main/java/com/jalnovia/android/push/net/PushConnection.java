/*
 * Keeps one socket to a push server and speaks line-delimited JSON over it. The expected order is
 * connect, then handshake, then a dedicated thread looping on receive. Request-style calls
 * (register, login, logout) only send and then wait on a per-seq queue, which receive fills when
 * the matching reply arrives. close wakes every waiter with an empty object, which request turns
 * into an EOFException. send and read update the counters and the last send and receive times, in
 * epoch seconds, for callers watching connection health.
 */
package com.jalnovia.android.push.net;

import android.os.Bundle;

import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.support.Logger;
import com.jalnovia.android.support.MessageParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The long connection to a push server: one JSON object per line each way. Requests carry a
 * "seq" that their reply repeats; the thread in receive() reads the replies and hands them to the
 * waiting requests, and returns the pushed messages ({"op": "message", ...}).
 */
public class PushConnection {

    private Map<String, String> options;
    private Socket socket;
    private BufferedReader reader;
    /**
     * Set only after a successful handshake; cleared by close and when read reaches the end of the
     * stream.
     */
    private volatile boolean connected;
    private String host;
    private int port;
    private String token;
    /**
     * Replaced by the server's value in handshake; the default stays when the answer has none.
     */
    private int heartbeatInterval = PushConfig.getDefaultHeartbeatInterval();
    private volatile long lastSendTime;
    private volatile long lastReceiveTime;
    private final AtomicInteger sentCount = new AtomicInteger();
    private final AtomicInteger receivedCount = new AtomicInteger();
    private final AtomicInteger seq = new AtomicInteger();
    /**
     * Maps a request id to a one-slot queue that the caller waits on; receive offers the matching
     * reply there.
     */
    private final Map<Integer, BlockingQueue<JSONObject>> pending = new ConcurrentHashMap<>();

    /**
     * Options: "debug" ("true" logs every line) and "crash_file_path".
     */
    public void init(Map<String, String> options) {
        this.options = options;
    }

    public boolean isInitialized() {
        return options != null;
    }

    public synchronized void connect(String host, int port) throws IOException {
        // Closing first releases any old socket and wakes the waiters of the old connection.
        close();
        this.host = host;
        this.port = port;
        Socket opened = new Socket();
        // The timeout is configured in seconds and connect wants milliseconds, so 10 becomes
        // 10000.
        opened.connect(new InetSocketAddress(host, port), PushConfig.getSocketTimeout() * 1000);
        socket = opened;
        reader = new BufferedReader(new InputStreamReader(opened.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Presents the router's token; the server answers with the heartbeat interval in seconds.
     */
    public void handshake(String token) throws IOException, PushRequestException {
        this.token = token;
        send(PushReporter.json("op", "handshake", "token", token));
        // Set after the send but before the read, so the handshake answer is awaited for at most
        // the socket timeout.
        socket.setSoTimeout(PushConfig.getSocketTimeout() * 1000);
        JSONObject answer = read();
        // A missing code counts as failure (-1), and the socket is closed before throwing.
        if (answer.optInt("code", -1) != 0) {
            close();
            throw new PushRequestException(answer.optInt("code", -1), answer.optString("message"));
        }
        heartbeatInterval = answer.optInt("heartbeat", PushConfig.getDefaultHeartbeatInterval());
        connected = true;
    }

    /**
     * Depends on the host, port and token from an earlier connect and handshake; a refused
     * handshake surfaces as an IOException.
     */
    public void reconnect() throws IOException {
        connect(host, port);
        try {
            handshake(token);
        } catch (PushRequestException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public RegisterResult register(String packageName, String appKey, String appSecret, String version, String alias,
                                   String osVersion, String deviceId, String deviceToken, String platform,
                                   String operator, String deviceName) throws IOException, PushRequestException {
        JSONObject answer = request(PushReporter.json("op", "register", "packageName", packageName, "appKey", appKey,
                "appSecret", appSecret, "version", version, "alias", alias, "osVersion", osVersion, "deviceId", deviceId,
                "deviceToken", deviceToken, "platform", platform, "operator", operator, "deviceName", deviceName));
        return new RegisterResult(answer.optString("clientId"));
    }

    /**
     * syncTime: the newest message the app has; the server then sends those it kept since.
     */
    public void login(String appKey, String appSecret, String clientId, String version, String alias, long syncTime)
            throws IOException, PushRequestException {
        request(PushReporter.json("op", "login", "appKey", appKey, "appSecret", appSecret, "clientId", clientId, "version", version,
                "alias", alias, "syncTime", syncTime));
    }

    public void logout(String clientId) throws IOException, PushRequestException {
        request(PushReporter.json("op", "logout", "clientId", clientId));
    }

    /**
     * Sends a heartbeat without waiting: its answer shows in the last receive time.
     */
    public void heartbeat() throws IOException {
        send(PushReporter.json("op", "heartbeat"));
    }

    /**
     * Blocks until the server pushes a message, answering requests meanwhile.
     */
    public PushMessage receive(int timeoutMillis) throws IOException {
        // This timeout applies to each read; when it passes without a line, readLine throws
        // SocketTimeoutException.
        socket.setSoTimeout(timeoutMillis);
        while (true) {
            JSONObject line = read();
            // A line whose op is neither reply nor message is read and skipped; read has already
            // counted it.
            String op = line.optString("op");
            if ("reply".equals(op)) {
                // A reply whose request already timed out or finished has no waiter and is
                // dropped.
                BlockingQueue<JSONObject> waiting = pending.get(line.optInt("seq"));
                if (waiting != null) {
                    // offer never blocks; a second reply for the same seq finds the one slot full
                    // and is discarded.
                    waiting.offer(line);
                }
            } else if ("message".equals(op)) {
                JSONObject message = line.optJSONObject("message");
                Bundle bundle = MessageParams.fromJson(message);
                // the payload stays a JSON string, as the app side stores it
                bundle.putString("payload", message.optString("payload"));
                return new PushMessage(line.optString("appKey"), bundle);
            }
        }
    }

    public synchronized void close() {
        // Cleared first, so isConnected reports false as soon as closing starts.
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }
        // An empty object has no code, so each waiting request fails with EOFException instead of
        // waiting out its timeout.
        for (BlockingQueue<JSONObject> waiting : pending.values()) {
            waiting.offer(new JSONObject());
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public int getSentCount() {
        return sentCount.get();
    }

    public int getReceivedCount() {
        return receivedCount.get();
    }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public long getLastSendTime() {
        return lastSendTime;
    }

    public long getLastReceiveTime() {
        return lastReceiveTime;
    }

    private JSONObject request(JSONObject body) throws IOException, PushRequestException {
        // Ids keep rising across reconnects; for example, the third request made carries seq 3,
        // and its reply must echo 3.
        int id = seq.incrementAndGet();
        BlockingQueue<JSONObject> answer = new ArrayBlockingQueue<>(1);
        // Registered before sending, so a fast reply cannot arrive with no waiter.
        pending.put(id, answer);
        try {
            body.put("seq", id);
            send(body);
            // Waits up to the socket timeout, in seconds, for receive to deliver the reply; with
            // no receive thread running, every request times out.
            JSONObject reply = answer.poll(PushConfig.getSocketTimeout(), TimeUnit.SECONDS);
            if (reply == null) {
                throw new SocketTimeoutException("No reply (op=" + body.optString("op") + ")");
            }
            if (!reply.has("code")) {
                throw new EOFException("Connection closed");
            }
            if (reply.optInt("code") != 0) {
                throw new PushRequestException(reply.optInt("code"), reply.optString("message"));
            }
            return reply;
        } catch (JSONException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            // Removed on success and on every failure, so late replies for this id are dropped.
            pending.remove(id);
        }
    }

    private void send(JSONObject body) throws IOException {
        // Read once, so a concurrent close cannot null the socket between the check and the write.
        Socket current = socket;
        if (current == null) {
            throw new IOException("Not connected");
        }
        debug("send", body);
        OutputStream out = current.getOutputStream();
        // Writing under the object's lock keeps lines from different threads from interleaving,
        // and serializes the write with connect and close.
        synchronized (this) {
            out.write((body + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        sentCount.incrementAndGet();
        lastSendTime = System.currentTimeMillis() / 1000;
    }

    private JSONObject read() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            connected = false;
            throw new EOFException("Server closed the connection");
        }
        // Counted before parsing, so malformed lines still count as received.
        receivedCount.incrementAndGet();
        lastReceiveTime = System.currentTimeMillis() / 1000;
        try {
            JSONObject json = new JSONObject(line);
            debug("receive", json);
            return json;
        } catch (JSONException e) {
            throw new IOException("Invalid line from server", e);
        }
    }

    private void debug(String direction, JSONObject line) {
        // Logs only after init, and only when the option is exactly "true".
        if (options != null && "true".equals(options.get("debug"))) {
            Logger.debug("PushConnection", "%s %s", direction, line);
        }
    }
}
