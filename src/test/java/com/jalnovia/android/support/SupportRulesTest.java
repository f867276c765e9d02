/*
 * Tests three support rules: QuietHours accept-time windows, Profiler counters, and ThreadRunner's
 * default instance and its posting to the main thread. The accept-time strings are built by hhmm
 * relative to the present time, so each window lies where the test needs it at whatever time of
 * day it runs.
 */
package com.jalnovia.android.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.jalnovia.android.push.notification.QuietHours;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SupportRulesTest {

    /** HHmm of the present time moved by the given minutes, wrapping at midnight. */
    public static String hhmm(int minutes) {
        Calendar now = Calendar.getInstance();
        // Java's % keeps the sign, so the second modulo keeps the result within 0 to 1439: at
        // 00:00, minus 1 gives -1, then 1439, which is 2359; at 23:59, plus 2 gives 1441, which is
        // 1, and so 0001.
        int total = ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes) % 1440 + 1440) % 1440;
        return String.format("%02d%02d", total / 60, total % 60);
    }

    @Test
    public void acceptTimeWindows() {
        // An entry is a start HHmm followed by an end HHmm; now lies within one minute ago to one
        // minute ahead, but not within two to three minutes ahead.
        assertFalse(QuietHours.isOutsideAcceptTime(hhmm(-1) + hhmm(1)));
        assertTrue(QuietHours.isOutsideAcceptTime(hhmm(2) + hhmm(3)));
        // a start after the end spans midnight
        assertFalse(QuietHours.isOutsideAcceptTime(hhmm(-1) + hhmm(-2)));
        // Running from one minute ahead round to one minute ago covers the whole day except the
        // present, so now is outside.
        assertTrue(QuietHours.isOutsideAcceptTime(hhmm(1) + hhmm(-1)));
        // every entry is checked
        assertFalse(QuietHours.isOutsideAcceptTime(hhmm(2) + hhmm(3) + "," + hhmm(-1) + hhmm(1)));
        // Entries are comma separated, and now is outside only when no entry contains it.
        assertTrue(QuietHours.isOutsideAcceptTime(hhmm(2) + hhmm(3) + "," + hhmm(5) + hhmm(6)));
    }

    @Test
    public void malformedOrEmptyAcceptTimesAreNeverOutside() {
        assertFalse(QuietHours.isOutsideAcceptTime(""));
        assertFalse(QuietHours.isOutsideAcceptTime(null));
        // A short trailing entry makes the whole string count as not outside, even though its
        // first entry alone would be.
        assertFalse(QuietHours.isOutsideAcceptTime(hhmm(2) + hhmm(3) + ",0800"));
    }

    @Test
    public void profilerCountsMeasuredCallsOnlyWhileEnabled() {
        // Nothing measured or recorded while disabled shows up: the count is 0 right after
        // enabling.
        Profiler.setEnabled(false);
        Profiler.measure("task", () -> { });
        Profiler.record("call");
        Profiler.setEnabled(true);
        assertEquals(0, Profiler.get("task"));

        Profiler.measure("task", () -> { });
        try {
            // A task that throws is still counted and its exception reaches the caller, so the
            // task has 2 calls, also given under calls in the stats bundle.
            Profiler.measure("task", () -> { throw new IllegalStateException(); });
            fail();
        } catch (IllegalStateException expected) {
        }
        Profiler.record("call");
        assertEquals(2, Profiler.get("task"));
        assertEquals(2, Profiler.getStatsBundle().getBundle("task").getLong("calls"));
        assertEquals(1, Profiler.get("call"));

        // Enabling again while already enabled sets the counts back to 0.
        Profiler.setEnabled(true);
        assertEquals(0, Profiler.get("task"));
        Profiler.setEnabled(false);
    }

    @Test
    public void threadRunnerRunsPostedTasksOnTheMainThreadInOrder() {
        // With the instance cleared, getDefault throws until initDefault runs; a later init(4)
        // keeps the same default.
        Statics.clear(ThreadRunner.class, "instance");
        try {
            ThreadRunner.getDefault();
            fail();
        } catch (IllegalStateException expected) {
        }
        ThreadRunner.initDefault();
        ThreadRunner runner = ThreadRunner.getDefault();
        ThreadRunner.init(4);
        assertSame(runner, ThreadRunner.getDefault());

        List<String> ran = new ArrayList<>();
        runner.post(() -> ran.add("first on " + Thread.currentThread().getName()));
        runner.post(() -> { throw new IllegalStateException("logged, not fatal"); });
        runner.post(() -> ran.add("third"));
        // Posted tasks wait for the main looper; the throwing task does not stop the third, and
        // the first runs on the main looper's thread.
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ran.size());
        assertEquals("first on " + Looper.getMainLooper().getThread().getName(), ran.get(0));
        assertEquals("third", ran.get(1));
    }
}
