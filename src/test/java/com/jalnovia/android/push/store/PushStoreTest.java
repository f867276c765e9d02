/*
 * Tests the push service's PreferenceStore and the client's MessageDatabase. Preference tests
 * write values, then reopen the store by clearing its singleton, so getInstance builds a new store
 * that must read back what was persisted, as after a process restart. Each database test opens its
 * own MessageDatabase; where the order or age of rows matters, the main looper is idled to move
 * the clock between inserts.
 */
package com.jalnovia.android.push.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.push.notification.MessageDatabase;
import com.jalnovia.android.support.Statics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * The push SDK's two stores: the service's PreferenceStore and the client's MessageDatabase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.jalnovia.android")
public class PushStoreTest {

    private static final String APP_KEY = "jr91a1f94e7c100fd3558679";
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PushConfig.setOrganizationIdentifier("com.jalnovia");
        // Cleared before each test so that no store from an earlier test, with its cached values,
        // is reused.
        Statics.clear(PreferenceStore.class, "instance");
    }

    /** As after a restart of the push service's process. */
    private PreferenceStore reopen() {
        Statics.clear(PreferenceStore.class, "instance");
        return PreferenceStore.getInstance(context);
    }

    @Test
    public void preferencesOutliveTheProcess() {
        PreferenceStore store = PreferenceStore.getInstance(context);
        store.putClientId(APP_KEY, "client-0123456789abcdefghij");
        store.putPackageName(APP_KEY, "com.jalnovia.report");
        // An empty package name does not replace the stored one: the earlier name is still read
        // back after reopening.
        store.putPackageName(APP_KEY, "");
        store.putInt("retries", 2);
        // A key containing a quote is stored, read back and removed like any other.
        store.putValue("it's quoted", "yes");

        store = reopen();
        assertEquals("client-0123456789abcdefghij", store.getClientId(APP_KEY, null));
        assertEquals("com.jalnovia.report", store.getPackageName(APP_KEY, ""));
        assertEquals(2, store.getInt("retries", 0));
        assertEquals("yes", store.getValueOrDefault("it's quoted", null));

        store.removeClientId(APP_KEY);
        store.removeValue("it's quoted");
        store = reopen();
        assertNull(store.getClientId(APP_KEY, null));
        // After removal the given default comes back.
        assertEquals("gone", store.getValueOrDefault("it's quoted", "gone"));
    }

    @Test
    public void onlyTwentyFourCharacterAppKeysAreLoaded() {
        PreferenceStore store = PreferenceStore.getInstance(context);
        store.addAppKey(APP_KEY);
        store.addAppKey("too-short");
        // Both keys are in memory until the reopen; only the key of exactly 24 characters is
        // loaded again, and the 9-character one is lost.
        assertEquals(2, store.getAppKeys().size());

        assertEquals(Collections.singleton(APP_KEY), reopen().getAppKeys());
    }

    @Test
    public void messageDatabaseKeepsOneRowPerMessageId() {
        MessageDatabase db = new MessageDatabase(context);
        db.open();
        // An insert gives a positive nid; a second insert with the same message id gives -1 and
        // keeps the first row's payload.
        long nid = db.insertMessage("m-1", 0, APP_KEY, "c", 0, "", "{\"title\":\"t\"}");
        assertTrue(nid > 0);
        assertEquals(-1, db.insertMessage("m-1", 0, APP_KEY, "c", 0, "", "{}"));
        assertEquals(nid, db.findNidByMessageId("m-1"));
        // An id containing quotes is matched only as literal text, so it finds no row.
        assertEquals(-1, db.findNidByMessageId("m-1' OR '1'='1"));

        Bundle row = db.getMessage((int) nid);
        assertEquals("{\"title\":\"t\"}", row.getString("payload"));
        assertEquals(0, row.getInt("type"));
        // An unknown nid gives null rather than an empty bundle.
        assertNull(db.getMessage(999));
        db.close();
    }

    @Test
    public void pendingRowsComeOldestFirstUntilTheirStatusChanges() {
        MessageDatabase db = new MessageDatabase(context);
        db.open();
        // Status 1 rows are the pending ones; the clock moves 1 s after the first insert, so it is
        // older than m-3 and comes first, while m-2 with status 0 is left out.
        long first = db.insertMessage("m-1", 0, APP_KEY, "c", 1, "08002200", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long shown = db.insertMessage("m-2", 0, APP_KEY, "c", 0, "", "{}");
        long second = db.insertMessage("m-3", 0, APP_KEY, "c", 1, "", "{}");

        List<Bundle> pending = db.queryPending();
        assertEquals(2, pending.size());
        assertEquals(first, pending.get(0).getInt("nid"));
        assertEquals("08002200", pending.get(0).getString("acceptTime"));
        assertEquals(second, pending.get(1).getInt("nid"));

        // Setting the first row's status to 0 leaves one pending row; an unknown nid reports
        // status -1.
        db.updateStatus((int) first, 0);
        assertEquals(0, db.getMessageStatus((int) first));
        assertEquals(1, db.queryPending().size());
        assertEquals(-1, db.getMessageStatus(999));
        assertEquals(0, db.getMessageStatus((int) shown));
    }

    @Test
    public void expiredRowsAreDeleted() {
        MessageDatabase db = new MessageDatabase(context);
        db.open();
        long old = db.insertMessage("old", 0, APP_KEY, "c", 1, "", "{}");
        // After 61 s the first row is older than the 60 passed to deleteExpired and is removed,
        // while the row just inserted stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        long recent = db.insertMessage("recent", 0, APP_KEY, "c", 1, "", "{}");

        db.deleteExpired(60);
        assertNull(db.getMessage((int) old));
        assertEquals(recent, db.findNidByMessageId("recent"));
    }
}
