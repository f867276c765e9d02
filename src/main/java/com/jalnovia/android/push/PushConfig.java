/*
 * Process-wide static settings for the push client: identity, component classes, server endpoints
 * and numeric defaults. Push.init fills the identity, the classes and the production endpoints.
 * The host, port and center address getters return the separate development values whenever
 * developmentMode is on, and those are filled only through their own setters. Names for actions,
 * keys and external files all start from the organization identifier, which therefore has to be
 * set before any of them is built.
 */
package com.jalnovia.android.push;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;

public class PushConfig {

    /**
     * Subdirectory name passed to getExternalFilesDir for the crash and diagnostic logs.
     */
    public static final String DIRECTORY_DOCUMENTS = "Documents";
    private static boolean debugMode;
    private static boolean developmentMode;
    /**
     * The numeric defaults below are returned exactly as last set; their setters accept any int.
     */
    private static int socketTimeout = 30;
    private static int reconnectInterval = 10;
    private static int connectionMinTimeToLive = 120;
    private static int defaultHeartbeatInterval = 600;
    private static int defaultRouteResultTTL = 600;
    private static int notificationTimeout = 172800;
    private static int minRefreshInterval = 10;
    private static Class serviceClass;
    private static Class receiverClass;
    private static String organizationIdentifier;
    private static String serverIpRouterHost;
    private static int serverIpRouterPort;
    private static String serverIpRouterDevelopmentHost;
    private static int serverIpRouterDevelopmentPort;
    private static String pushCenterAddress;
    private static String pushCenterDevelopmentAddress;

    // Joins the organization identifier and the parts with dots.
    private static String buildName(Object... params) {
        // new StringBuilder throws NullPointerException while the identifier is still null, and
        // each part must be non-null for toString. Identifier "a.b" with parts ("x", 3) gives
        // "a.b.x.3".
        StringBuilder builder = new StringBuilder(getOrganizationIdentifier());
        for (Object param : params) {
            builder.append(".");
            builder.append(param.toString());
        }
        return builder.toString();
    }

    public static void enableDebugMode(boolean enable) {
        debugMode = enable;
    }

    public static void enableDevelopmentMode(boolean enable) {
        developmentMode = enable;
    }

    public static String formatAction(Object... parts) {
        return buildName(parts);
    }

    /**
     * Identical to formatAction; both go through buildName.
     */
    public static String formatKey(Object... parts) {
        return buildName(parts);
    }

    public static int getConnectionMinTimeToLive() {
        return connectionMinTimeToLive;
    }

    public static String getCrashDumpFilePath() {
        try {
            // Any failure, including a directory that cannot be created, yields "" instead of a
            // path; on success the name ends in "crash_1_6.log" inside the Documents directory
            // from getExternalFilesDir.
            return String.format("%s/crash_%d_%d.log", getExternalFilesDir(DIRECTORY_DOCUMENTS).getAbsolutePath(), 1, 6);
        } catch (Throwable ex) {
            return "";
        }
    }

    public static int getDefaultHeartbeatInterval() {
        return defaultHeartbeatInterval;
    }

    public static int getDefaultRouteResultTTL() {
        return defaultRouteResultTTL;
    }

    public static String getDiagnosticLogFilePath() {
        try {
            // Same scheme as the crash path, ending in "diagnostic_1_6.log", and also "" on any
            // failure.
            return String.format("%s/diagnostic_%d_%d.log", getExternalFilesDir(DIRECTORY_DOCUMENTS).getAbsolutePath(), 1, 6);
        } catch (Throwable ex) {
            return "";
        }
    }

    public static File getExternalFilesDir(String type) throws FileNotFoundException {
        // Identifier "a.b" and type "Documents" give <external
        // storage>/Android/data/a.b.push/Documents/.
        File dir = new File(String.format("%s/Android/data/%s.push/%s/", Environment.getExternalStorageDirectory(), getOrganizationIdentifier(), type));
        // mkdirs also creates missing parents; FileNotFoundException is thrown only when the
        // directory is absent and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new FileNotFoundException(dir.getAbsolutePath());
        }
        return dir;
    }

    public static int getMinRefreshInterval() {
        return minRefreshInterval;
    }

    public static int getNotificationTimeout() {
        return notificationTimeout;
    }

    public static String getOrganizationIdentifier() {
        return organizationIdentifier;
    }

    public static Class getReceiverClass() {
        return receiverClass;
    }

    public static int getReconnectInterval() {
        return reconnectInterval;
    }

    public static String getServerIpRouterHost() {
        // Chooses on each call, so switching enableDevelopmentMode takes effect at the next
        // lookup.
        return isDevelopmentMode() ? serverIpRouterDevelopmentHost : serverIpRouterHost;
    }

    public static int getServerIpRouterPort() {
        return isDevelopmentMode() ? serverIpRouterDevelopmentPort : serverIpRouterPort;
    }

    public static Class getServiceClass() {
        return serviceClass;
    }

    public static int getSocketTimeout() {
        return socketTimeout;
    }

    public static String getPushCenterAddress() {
        // Returns null in development mode unless setPushCenterDevelopmentAddress was called.
        return isDevelopmentMode() ? pushCenterDevelopmentAddress : pushCenterAddress;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isDevelopmentMode() {
        return developmentMode;
    }

    public static void setConnectionMinTimeToLive(int timeToLive) {
        connectionMinTimeToLive = timeToLive;
    }

    public static void setDefaultHeartbeatInterval(int interval) {
        defaultHeartbeatInterval = interval;
    }

    public static void setDefaultRouteResultTTL(int routeResultTTL) {
        defaultRouteResultTTL = routeResultTTL;
    }

    public static void setMinRefreshInterval(int minInterval) {
        minRefreshInterval = minInterval;
    }

    public static void setNotificationTimeout(int timeout) {
        notificationTimeout = timeout;
    }

    public static void setOrganizationIdentifier(String identifier) {
        organizationIdentifier = identifier;
    }

    public static void setPushCenterAddress(String pushCenterAddress) {
        PushConfig.pushCenterAddress = pushCenterAddress;
    }

    public static void setPushCenterDevelopmentAddress(String pushCenterDevelopmentAddress) {
        PushConfig.pushCenterDevelopmentAddress = pushCenterDevelopmentAddress;
    }

    public static void setReceiverClass(Class cls) {
        receiverClass = cls;
    }

    public static void setReconnectInterval(int interval) {
        reconnectInterval = interval;
    }

    /**
     * Host and port are stored together, as are the production pair below.
     */
    public static void setServerIpRouterDevelopmentHost(String serverIpRouterDevelopmentHost, int serverIpRouterDevelopmentPort) {
        PushConfig.serverIpRouterDevelopmentHost = serverIpRouterDevelopmentHost;
        PushConfig.serverIpRouterDevelopmentPort = serverIpRouterDevelopmentPort;
    }

    public static void setServerIpRouterHost(String serverIpRouterHost, int serverIpRouterPort) {
        PushConfig.serverIpRouterHost = serverIpRouterHost;
        PushConfig.serverIpRouterPort = serverIpRouterPort;
    }

    public static void setServiceClass(Class cls) {
        serviceClass = cls;
    }

    public static void setSocketTimeout(int timeout) {
        socketTimeout = timeout;
    }
}
