/*
 * Carries the client id from the push server's register reply.
 */
package com.jalnovia.android.push.net;

public class RegisterResult {

    private final String clientId;

    public RegisterResult(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
