/*
 * Callbacks ConnectionThread makes from its loop: onDisconnected before each reconnect attempt,
 * onConnected after success, onMessage for each received message.
 */
package com.jalnovia.android.push.connection;

import com.jalnovia.android.push.net.PushConnection;
import com.jalnovia.android.push.net.PushMessage;

public interface PushConnListener {
    void onDisconnected(PushConnection connImpl);

    void onMessage(PushMessage msg);

    void onConnected(PushConnection connImpl);
}
