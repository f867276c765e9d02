package stub.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push server, which can't be had: the route query (router port), the long
 * connection (connection port: handshake, register, login, logout, heartbeat, pushed messages) and
 * the push center's HTTP calls (center port, under /push/). One JSON object per line on the TCP
 * ports. Messages go out with POST /push/send {"clientId", "type", "payload"}; those for a client
 * that is not logged in are kept and sent when it logs in.
 */
public class PushServer implements Closeable {

    public static final int ROUTER_PORT = 18600;
    public static final int CONNECTION_PORT = 18601;
    public static final int CENTER_PORT = 18602;
    /** seconds a route answer and its token hold */
    public static final int ROUTE_TTL = 600;

    private final int heartbeatInterval;
    private final List<Closeable> listeners = new ArrayList<>();
    /** router tokens and when they expire (ms) */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private ServerSocket router;
    /** how many route queries were answered */
    public volatile int routeQueries;
    private final Map<String, String> appSecrets;
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, String> deviceClients = new ConcurrentHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private long lastSyncTime;
    /** What the push center was told: each call with its JSON body ("call" is its name). */
    public final List<JSONObject> centerCalls = new CopyOnWriteArrayList<>();
    /** alias to the client ids bound to it */
    public final Map<String, Set<String>> aliases = new ConcurrentHashMap<>();

    private static class Client {
        final String id;
        final String appKey;
        final List<JSONObject> kept = new ArrayList<>();
        volatile Session session;

        Client(String id, String appKey) {
            this.id = id;
            this.appKey = appKey;
        }
    }

    private class Session {
        final Socket socket;
        final Set<String> loggedIn = ConcurrentHashMap.newKeySet();

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void write(JSONObject line) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /**
     * heartbeatInterval: the seconds between a client's heartbeats, told at the handshake; apps:
     * the app keys this server serves, with their secrets.
     */
    public PushServer(int heartbeatInterval, Map<String, String> apps) {
        this.heartbeatInterval = heartbeatInterval;
        this.appSecrets = apps;
    }

    public PushServer start() throws IOException {
        router = listen(ROUTER_PORT, this::route);
        listen(CONNECTION_PORT, this::serve);
        HttpServer center = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), CENTER_PORT), 0);
        center.createContext("/push/", this::center);
        center.start();
        listeners.add(() -> center.stop(0));
        return this;
    }

    private interface LineHandler {
        void handle(Socket socket) throws Exception;
    }

    private ServerSocket listen(int port, LineHandler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        listeners.add(server);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (Socket s = socket) {
                            handler.handle(s);
                        } catch (Exception e) {
                            // the peer went away
                        }
                    }, "push-server-" + port).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "push-server-accept-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
        // the port is free again only once the acceptor has left accept()
        listeners.add(() -> {
            try {
                acceptor.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return server;
    }

    private static BufferedReader reader(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    /** The router: each query gets this machine's connection server and a token for it. */
    private void route(Socket socket) throws Exception {
        BufferedReader in = reader(socket);
        for (String line; (line = in.readLine()) != null && !router.isClosed(); ) {
            new JSONObject(line);
            String token = UUID.randomUUID().toString();
            tokens.put(token, System.currentTimeMillis() + ROUTE_TTL * 1000L);
            JSONObject server = new JSONObject().put("host", "127.0.0.1").put("port", CONNECTION_PORT).put("token", token);
            String answer = new JSONObject().put("ttl", ROUTE_TTL).put("servers", new org.json.JSONArray().put(server)) + "\n";
            routeQueries++;
            socket.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One client connection: a handshake with a router token, then requests and pushed messages. */
    private void serve(Socket socket) throws Exception {
        BufferedReader in = reader(socket);
        Session session = new Session(socket);
        JSONObject hello = new JSONObject(in.readLine());
        Long expires = tokens.get(hello.optString("token"));
        if (!"handshake".equals(hello.optString("op")) || expires == null || expires < System.currentTimeMillis()) {
            session.write(new JSONObject().put("op", "handshake").put("code", 1).put("message", "invalid token"));
            return;
        }
        // listed before the answer, so a client that counts itself connected can be dropped
        sessions.add(session);
        try {
            session.write(new JSONObject().put("op", "handshake").put("code", 0).put("heartbeat", heartbeatInterval));
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject request = new JSONObject(line);
                String op = request.optString("op");
                if ("heartbeat".equals(op)) {
                    session.write(new JSONObject().put("op", "heartbeat"));
                    continue;
                }
                JSONObject reply = new JSONObject().put("op", "reply").put("seq", request.optInt("seq")).put("code", 0);
                List<JSONObject> missed = new ArrayList<>();
                synchronized (this) {
                    request(session, op, request, reply, missed);
                }
                session.write(reply);
                for (JSONObject message : missed) {
                    session.write(message);
                }
            }
        } finally {
            sessions.remove(session);
            for (String clientId : session.loggedIn) {
                clients.get(clientId).session = null;
            }
        }
    }

    private void request(Session session, String op, JSONObject request, JSONObject reply, List<JSONObject> missed) throws JSONException {
        String appKey = request.optString("appKey");
        if ("register".equals(op)) {
            if (!request.optString("appSecret").equals(appSecrets.get(appKey))) {
                reply.put("code", 1001).put("message", "invalid app secret");
                return;
            }
            // one client id (24 characters or more, upper case) per app and device
            String id = deviceClients.computeIfAbsent(appKey + "/" + request.optString("deviceId"),
                    k -> UUID.randomUUID().toString().replace("-", "").toUpperCase());
            Client client = clients.computeIfAbsent(id, k -> new Client(id, appKey));
            reply.put("clientId", client.id);
        } else if ("login".equals(op)) {
            Client client = clients.get(request.optString("clientId"));
            if (client == null || !client.appKey.equals(appKey) || !request.optString("appSecret").equals(appSecrets.get(appKey))) {
                reply.put("code", 1000).put("message", "unknown client");
                return;
            }
            client.session = session;
            session.loggedIn.add(client.id);
            long syncTime = request.optLong("syncTime");
            for (JSONObject message : client.kept) {
                if (message.getJSONObject("message").getLong("syncTime") > syncTime) {
                    missed.add(message);
                }
            }
        } else if ("logout".equals(op)) {
            Client client = clients.get(request.optString("clientId"));
            if (client == null) {
                reply.put("code", 1000).put("message", "unknown client");
                return;
            }
            client.session = null;
            session.loggedIn.remove(client.id);
        } else {
            reply.put("code", 1002).put("message", "unknown request " + op);
        }
    }

    /**
     * Sends a message (type 0 notification, 1 forwarded, 2 silent) to a client, or keeps it until
     * the client logs in. Returns its message id, or null for an unknown client.
     */
    public String send(String clientId, int type, String payload) throws IOException {
        JSONObject line;
        Session session;
        try {
            synchronized (this) {
                Client client = clients.get(clientId);
                if (client == null) {
                    return null;
                }
                lastSyncTime = Math.max(lastSyncTime + 1, System.currentTimeMillis() * 1000);
                JSONObject message = new JSONObject().put("messageId", UUID.randomUUID().toString()).put("type", type)
                        .put("appKey", client.appKey).put("clientId", clientId).put("syncTime", lastSyncTime).put("payload", payload);
                line = new JSONObject().put("op", "message").put("appKey", client.appKey).put("message", message);
                client.kept.add(line);
                session = client.session;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (session != null) {
            try {
                session.write(line);
            } catch (IOException e) {
                // sent again at the next login
            }
        }
        return line.optJSONObject("message").optString("messageId");
    }

    /** Stops answering route queries; the connection server goes on. */
    public void stopRouter() throws IOException {
        router.close();
    }

    /** Closes every client connection, as a restart of the connection server would. */
    public void dropConnections() throws IOException {
        for (Session session : sessions) {
            session.socket.close();
        }
    }

    public boolean isLoggedIn(String clientId) {
        Client client = clients.get(clientId);
        return client != null && client.session != null;
    }

    private void center(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            String call = exchange.getRequestURI().getPath().substring("/push/".length());
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer.put("code", 0).put("message", "");
            if ("send".equals(call)) {
                String messageId = send(body.optString("clientId"), body.optInt("type"), body.optString("payload"));
                answer.put("messageId", messageId);
                if (messageId == null) {
                    answer.put("code", 1000).put("message", "unknown client");
                }
            } else if (!body.optString("appSecret").equals(appSecrets.get(body.optString("appKey")))
                    || !"diagnostic".equals(call) && !clients.containsKey(body.optString("clientId"))) {
                answer.put("code", 1001).put("message", "unknown app or client");
            } else {
                centerCalls.add(body.put("call", call));
                String alias = body.optString("alias");
                String clientId = body.optString("clientId");
                if ("bindAlias".equals(call) || "setAlias".equals(call)) {
                    if ("setAlias".equals(call)) {
                        aliases.values().forEach(ids -> ids.remove(clientId));
                    }
                    aliases.computeIfAbsent(alias, a -> ConcurrentHashMap.newKeySet()).add(clientId);
                } else if ("unbindAlias".equals(call) && aliases.containsKey(alias)) {
                    aliases.get(alias).remove(clientId);
                }
            }
        } catch (Exception e) {
            try {
                answer.put("code", 400).put("message", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() throws IOException {
        dropConnections();
        for (Closeable listener : listeners) {
            listener.close();
        }
    }
}
