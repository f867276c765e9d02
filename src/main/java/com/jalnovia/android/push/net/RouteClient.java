/*
 * Keeps one TCP connection to the router and trades one JSON line each way per query. connect
 * stores the address and opens a socket; queryRoute writes the request line, reads one answer line
 * and parses it into a RouteTable. Any IO or JSON failure in a query closes the socket, so the
 * next query reconnects to the address stored by connect. Both public calls lock the instance,
 * which guards the shared socket and reader.
 */
package com.jalnovia.android.push.net;

import com.jalnovia.android.push.PushConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Asks the server-ip router which connection servers to use. One JSON object per line each way
 * over a TCP connection that is opened again when it was lost.
 */
public class RouteClient {

    private String host;
    private int port;
    private Socket socket;
    private BufferedReader reader;

    public void init() {
        close();
    }

    /**
     * The address is stored before the socket opens, so a failed open still leaves it for the
     * reconnect in queryRoute; any earlier socket is closed first.
     */
    public synchronized void connect(String host, int port) throws IOException {
        this.host = host;
        this.port = port;
        close();
        Socket opened = new Socket();
        // PushConfig gives seconds, hence the times 1000: 30 becomes 30000 ms, used for the
        // connect wait and for each read.
        opened.connect(new InetSocketAddress(host, port), PushConfig.getSocketTimeout() * 1000);
        opened.setSoTimeout(PushConfig.getSocketTimeout() * 1000);
        socket = opened;
        reader = new BufferedReader(new InputStreamReader(opened.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * client describes this device ("android:15:WIFI"), version the SDK's.
     */
    public synchronized RouteTable queryRoute(String client, String version) throws IOException {
        if (socket == null) {
            connect(host, port);
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write((new JSONObject().put("client", client).put("version", version) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String line = reader.readLine();
            if (line == null) {
                throw new EOFException("Router closed the connection");
            }
            return new RouteTable(new JSONObject(line));
        } catch (IOException | JSONException e) {
            close();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }
    }
}
