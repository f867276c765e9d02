package com.jalnovia.android.push.net;

/**
 * A request the push server answered with a non-zero code.
 */
public class PushRequestException extends Exception {

    private final int code;

    public PushRequestException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
