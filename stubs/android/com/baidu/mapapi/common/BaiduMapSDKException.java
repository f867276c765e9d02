package com.baidu.mapapi.common;

/** Stand-in for the Baidu map SDK's exception (the SDK can't be had). */
public class BaiduMapSDKException extends RuntimeException {

    public BaiduMapSDKException(String message) {
        super(message);
    }
}
