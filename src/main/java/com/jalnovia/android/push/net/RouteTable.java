/*
 * Parses the router's answer into a ttl and an ordered list of Server entries. A missing ttl reads
 * as 0, a missing servers array gives an empty list, missing host or token fields become empty
 * strings through optString, and a missing port becomes 0. Server values compare by host, port and
 * token together.
 */
package com.jalnovia.android.push.net;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The router's answer: the connection servers to try, in order, and how many seconds it holds.
 */
public class RouteTable {

    private final int ttl;
    /**
     * getServers returns this same list, so callers see and can change the table's own entries.
     */
    private final List<Server> servers = new ArrayList<>();

    /**
     * From {"ttl": 600, "servers": [{"host": "...", "port": 1, "token": "..."}]}.
     */
    public RouteTable(JSONObject json) {
        ttl = json.optInt("ttl", 0);
        JSONArray list = json.optJSONArray("servers");
        // The null check sits in the loop condition, so an absent array simply skips the loop.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject server = list.optJSONObject(i);
            servers.add(new Server(server.optString("host"), server.optInt("port"), server.optString("token")));
        }
    }

    public int getTtl() {
        return ttl;
    }

    public List<Server> getServers() {
        return servers;
    }

    public static class Server {
        private final String host;
        private final int port;
        private final String token;

        public Server(String host, int port, String token) {
            this.host = host;
            this.port = port;
            this.token = token;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getToken() {
            return token;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Server && host.equals(((Server) other).host) && port == ((Server) other).port
                    && token.equals(((Server) other).token);
        }

        @Override
        public int hashCode() {
            return Objects.hash(host, port, token);
        }
    }
}
