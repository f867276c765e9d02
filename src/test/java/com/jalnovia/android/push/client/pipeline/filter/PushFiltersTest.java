/*
 * Tests the client pipeline's filters on a MessageProcessor that has handlers for messages 5, 6
 * and 9, the app-preferences check on every message and a request control on 5 and 6 only. Each
 * test sends its messages and then a 99 marker, and waits for the processor's first filter to
 * count down a latch on that marker; the tests rely on the processor running messages in the order
 * they were sent, so by then every earlier message has passed or been dropped. Handlers record
 * each message's what, and the assertions compare that record. Idling the main looper for a
 * duration moves the clock that the request control sees.
 */
package com.jalnovia.android.push.client.pipeline.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.push.PushConfig;
import com.jalnovia.android.push.client.AppPreferences;
import com.jalnovia.android.support.MessageParams;
import com.jalnovia.android.support.Statics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The client pipeline's filters, run by a MessageProcessor as PushMessageProcessor registers them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.jalnovia.android")
public class PushFiltersTest {

    private Context context;
    private MessageProcessor processor;
    /**
     * Synchronized because handlers add to it on the processor's thread while the test thread
     * reads it.
     */
    private final List<Object> handled = Collections.synchronizedList(new ArrayList<>());
    /**
     * A new latch for each send; the marker filter counts it down once.
     */
    private CountDownLatch done;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PushConfig.setOrganizationIdentifier("com.jalnovia");
        PushConfig.setServiceClass(Object.class);
        PushConfig.setReceiverClass(Object.class);
        // Cleared so that the app key and secret are looked up afresh in each test, as after a
        // process restart, which lets the manifest-credentials test change what the check finds.
        Statics.clear(AppPreferences.class, "appKey", "appSecret");
        processor = newProcessor("test");
        // Message 9 gets no request control, so it passes whenever the app-preferences check does.
        for (int what : new int[]{5, 6, 9}) {
            processor.addHandler((p, m) -> handled.add(m.what), what);
        }
        // A filter registered without types runs for every message, ahead of the typed filters
        // registered after it.
        processor.addFilter(new CheckAppPreferencesFilter());
        processor.addFilter(new RequestControlFilter(), 5);
        processor.addFilter(new RequestControlFilter(), 6);
        // Started only after all handlers and filters are registered.
        processor.start();
    }

    @After
    public void tearDown() {
        processor.stop();
    }

    /** A processor whose first filter takes message 99 as the sign that all before it were handled. */
    private MessageProcessor newProcessor(String name) {
        MessageProcessor created = new MessageProcessor(name, context);
        // A message type with no handler never reaches the filters (message 8 in the ordering test
        // shows this), so the marker needs this empty handler to get to the filter below.
        created.addHandler((p, m) -> { }, 99);
        created.addFilter((chain, p, m) -> {
            if (m.what == 99) {
                done.countDown();
            } else {
                chain.proceed(p, m);
            }
        });
        return created;
    }

    private void send(int... whats) throws InterruptedException {
        done = new CountDownLatch(1);
        for (int what : whats) {
            processor.sendMessage(what);
        }
        processor.sendMessage(99);
        // Fails the test if the marker is not reached within 5 s.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void requestControlLetsOneRequestPerTypeThroughIn30Seconds() throws Exception {
        // Only the first 5 and the first 6 pass, because the second of each comes within 30 s of
        // the first; both 9s pass, giving 5, 6, 9, 9.
        send(5, 5, 6, 6, 9, 9);
        assertEquals(Arrays.asList(5, 6, 9, 9), handled);

        // At 29 s the next 5 is still inside the window and is dropped; after 2 more seconds (31
        // s) it passes, so exactly one 5 is added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        send(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send(5);
        assertEquals(Arrays.asList(5, 6, 9, 9, 5), handled);
    }

    @Test
    public void flagForcePassesRequestControl() throws Exception {
        send(5);
        // The flag_force parameter lets this second 5 through inside the window; the empty send
        // that follows only waits for it.
        processor.sendMessageWithParams(5, MessageParams.bundleOf("flag_force", true));
        send();
        assertEquals(Arrays.asList(5, 5), handled);
    }

    @Test
    public void filtersRunInRegistrationOrderBeforeTheHandler() throws Exception {
        MessageProcessor ordered = newProcessor("ordered");
        ordered.addFilter((chain, p, m) -> { handled.add("all"); chain.proceed(p, m); });
        // This filter never calls proceed, so 7 stops here and its handler never runs.
        ordered.addFilter((chain, p, m) -> handled.add("dropped 7"), 7);
        ordered.addFilter((chain, p, m) -> { handled.add("typed"); chain.proceed(p, m); }, 6, 5);
        ordered.addHandler((p, m) -> handled.add("handler " + m.what), 5, 7);
        ordered.start();
        // The old processor is stopped before it is replaced, so that tearDown stops the new one.
        processor.stop();
        processor = ordered;
        // Trace: 5 gives all, typed, handler 5; 7 gives all, dropped 7; 8 has no handler and so
        // adds nothing, not even all.
        send(5, 7, 8);
        // 8 has no handler
        assertEquals(Arrays.asList("all", "typed", "handler 5", "all", "dropped 7"), handled);
    }

    @Test
    public void appPreferencesGateNeedsServiceAndReceiverClasses() throws Exception {
        // A missing receiver class, and then a missing service class, each makes the check drop
        // message 9.
        PushConfig.setReceiverClass(null);
        send(9);
        PushConfig.setReceiverClass(Object.class);
        PushConfig.setServiceClass(null);
        send(9);
        assertEquals(Collections.emptyList(), handled);
    }

    @Test
    public void appPreferencesGateNeedsManifestCredentials() throws Exception {
        // Removes the secret from the app's package metadata; 5 is dropped as well because the
        // app-preferences check runs before the request control.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.applicationInfo.metaData.remove("PUSH_APP_SECRET");
        send(9, 5);
        assertEquals(Collections.emptyList(), handled);
    }

    @Test
    public void anotherAppKeyResetsTheStoredClientId() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance(context);
        prefs.setClientId("client-1");
        // The first pass stores the manifest's app key and keeps the client id.
        send(9);
        assertEquals("client-1", prefs.getClientId());
        assertEquals("jr91a1f94e7c100fd3558679", prefs.getUdf("appKey"));

        // A different stored key makes the next 9 clear the client id and sync time and store the
        // current key; both 9s still reach the handler.
        prefs.setUdf("appKey", "an-earlier-app-key-00000");
        prefs.setSyncTime(42);
        send(9);
        assertNull(prefs.getClientId());
        assertEquals(0, prefs.getSyncTime());
        assertEquals("jr91a1f94e7c100fd3558679", prefs.getUdf("appKey"));
        assertEquals(Arrays.asList(9, 9), handled);
    }
}
