package com.jalnovia.android.support;

import android.os.Process;
import android.util.Log;

import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs through android.util.Log with String.format messages. While a capture runs for this
 * process, each line is also written to the capture's stream.
 */
public class Logger {

    private static final Map<Integer, OutputStream> captures = new ConcurrentHashMap<>();

    public static void debug(String tag, String format, Object... args) {
        log(Log.DEBUG, tag, null, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        log(Log.INFO, tag, null, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        log(Log.WARN, tag, null, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        log(Log.ERROR, tag, null, format, args);
    }

    public static void error(String tag, Throwable throwable, String format, Object... args) {
        log(Log.ERROR, tag, throwable, format, args);
    }

    public static int getPid() {
        return Process.myPid();
    }

    /**
     * Copies this process's log lines into the stream for the given time, then runs onEnd, which
     * is expected to call stopCapture.
     */
    public static void captureTo(OutputStream stream, long millis, final Runnable onEnd) {
        captures.put(getPid(), stream);
        new Timer("Logger-capture", true).schedule(new TimerTask() {
            @Override
            public void run() {
                onEnd.run();
            }
        }, millis);
    }

    public static void stopCapture(int pid) {
        captures.remove(pid);
    }

    private static void log(int priority, String tag, Throwable throwable, String format, Object... args) {
        String message = format;
        if (args != null && args.length > 0) {
            try {
                message = String.format(format, args);
            } catch (RuntimeException e) {
                // a message that does not match its arguments is logged as written
            }
        }
        if (throwable != null) {
            message = message + "\n" + Log.getStackTraceString(throwable);
        }
        Log.println(priority, tag, message);
        OutputStream stream = captures.get(getPid());
        if (stream != null) {
            try {
                synchronized (stream) {
                    stream.write(String.format("%tF %<tT %s/%s: %s%n", new Date(), "VDIWE".charAt(priority - Log.VERBOSE), tag, message).getBytes("UTF-8"));
                }
            } catch (Exception e) {
                Log.w("Logger", "Capture write failed, " + e.getMessage());
            }
        }
    }
}
