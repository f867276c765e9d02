/*
 * Text form of 1.06, the same value Push.getSdkVersion returns.
 */
package com.jalnovia.android.push;

public class PushVersion {

    public static final String VERSION = String.format("%.02f", 1.06D);

}
