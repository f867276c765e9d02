/*
 * Collects per-name call counts and elapsed time in a concurrent map, only while enabled. record
 * adds a call without time, measure times a Runnable, get returns the count and getStatsBundle
 * exports every entry. setEnabled clears the data on each switch.
 */
package com.jalnovia.android.support;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class Profiler {

    private static final ConcurrentMap<String, Stats> statsByName = new ConcurrentHashMap<>();
    private static boolean enabled;

    /**
     * Counters are atomic so concurrent callers can update one entry without locking.
     */
    static class Stats  {
        final AtomicLong callCount = new AtomicLong(0);
        final AtomicLong totalTime = new AtomicLong(0);
    }

    public static void record(String methodName) {
        if (!enabled) {
            return;
        }
        recordStats(methodName, 1, 0);
    }

    // Time is given in nanoseconds and accumulated in microseconds.
    private static void recordStats(String methodName, int count, long time) {
        ConcurrentMap<String, Stats> statsMap = statsByName;
        Stats stats = statsMap.get(methodName);
        // The lock is taken only when the name is missing, and the second get inside it keeps two
        // threads from each installing a Stats and losing counts.
        if (stats == null) {
            synchronized (statsMap) {
                stats = statsMap.get(methodName);
                if (stats == null) {
                    stats = new Stats();
                    statsMap.put(methodName, stats);
                }
            }
        }
        stats.callCount.addAndGet(count);
        // Integer division truncates per call: 2,500,000 ns adds 2500, while 999 ns adds 0.
        stats.totalTime.addAndGet(time / 1000);
    }

    public static void measure(String methodName, Runnable task) {
        if (!enabled) {
            task.run();
            return;
        }

        long start = System.nanoTime();
        try {
            task.run();
        } finally {
            recordStats(methodName, 1, System.nanoTime() - start);
        }
    }

    public static void setEnabled(boolean enabled) {
        Profiler.enabled = enabled;
        // Clears on both enabling and disabling, so a new session starts from zero.
        statsByName.clear();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static long get(String methodName) {
        Stats stats = getStats(methodName);
        return stats == null ? 0 : stats.callCount.get();
    }

    public static Bundle getStatsBundle() {
        Bundle val = new Bundle();
        for (Map.Entry<String, Stats> entry : statsByName.entrySet()) {
            Bundle group = new Bundle();
            group.putLong("calls", entry.getValue().callCount.longValue());
            group.putLong("time", entry.getValue().totalTime.longValue());
            val.putBundle(entry.getKey(), group);
        }
        return val;
    }

    private static Stats getStats(String methodName) {
        // Returns null while disabled, so get reports 0 then.
        return !enabled ? null : statsByName.get(methodName);
    }
}
