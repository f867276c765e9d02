package com.jalnovia.android.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.jalnovia.android.common.pipeline.MessageProcessor;
import com.jalnovia.android.push.client.AppPreferences;
import com.jalnovia.android.push.client.ServiceBinder;
import com.jalnovia.android.push.client.pipeline.PushMessageProcessor;
import com.jalnovia.android.push.connection.ConnectionThread;
import com.jalnovia.android.push.connection.PushConnService;
import com.jalnovia.android.push.notification.NotificationManager;
import com.jalnovia.android.push.processor.ServiceMessageProcessor;
import com.jalnovia.android.push.service.PushService;
import com.jalnovia.android.push.store.PreferenceStore;
import com.jalnovia.android.support.Statics;
import com.jalnovia.android.support.ThreadRunner;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part for push tests: Robolectric neither starts services nor keeps processes
 * apart, so this starts the push service as Android would on bindService, and clears the SDK's
 * process-wide singletons between tests as a new process would.
 */
public class PushTestHost {

    /** the app's key and secret, as its manifest gives them */
    public static final Map<String, String> APPS = Collections.singletonMap("jr5f3a9c1e7b2d4a6c8e0f1a", "d41c7e2a90b35f68");

    /** Creates the push service and hands its binder to whoever binds it. */
    public static PushService startService(Application app) {
        Intent intent = new Intent().setClassName(app, PushService.class.getName()).putExtra("packageName", app.getPackageName());
        PushService service = Robolectric.buildService(PushService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), service.onBind(intent));
        return service;
    }

    /**
     * Sets the clock that the SDK's classes read (Robolectric's, where they are instrumented) to
     * the real time, as a device's clock is.
     */
    public static void useRealTime() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    /** Runs the main looper until the condition holds; other threads go on meanwhile. */
    public static void await(BooleanSupplier condition, int seconds) {
        long end = Instant.now().toEpochMilli() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", Instant.now().toEpochMilli() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void reset() {
        PushConfig.setConnectionMinTimeToLive(120);
        PushConfig.setReconnectInterval(10);
        ServiceMessageProcessor.destroyInstance();
        try {
            // the connection thread checks its stop flag once a round: wait until it is gone
            Field thread = PushConnService.class.getDeclaredField("connectionThread");
            thread.setAccessible(true);
            ConnectionThread running = (ConnectionThread) thread.get(PushConnService.getInstance());
            PushConnService.getInstance().disconnect();
            for (int i = 0; running != null && running.isAlive() && i < 400; i++) {
                running.wakeUp();
                running.join(50);
            }
            Field client = PushMessageProcessor.class.getDeclaredField("instance");
            client.setAccessible(true);
            if (client.get(null) != null) {
                // the earlier app's pipeline: its queued messages are dropped, as with its process,
                // and the one it runs (a bind that waits up to 9 s, holding the ServiceBinder) is
                // cut short, so it can no longer hold up or unset this test's binding
                Field looperThread = MessageProcessor.class.getDeclaredField("thread");
                looperThread.setAccessible(true);
                HandlerThread pipeline = (HandlerThread) looperThread.get(client.get(null));
                if (pipeline != null) {
                    pipeline.quit();
                }
                ((PushMessageProcessor) client.get(null)).stop();
                for (int i = 0; pipeline != null && pipeline.isAlive() && i < 400; i++) {
                    pipeline.interrupt();
                    pipeline.join(50);
                }
                // its bind calls' answers
                shadowOf(Looper.getMainLooper()).idle();
            }
            Field instance = PushConnService.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, new PushConnService());
            Field service = ServiceBinder.class.getDeclaredField("service");
            service.setAccessible(true);
            service.set(ServiceBinder.getInstance(), null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        Statics.clear(PushMessageProcessor.class, "instance");
        Statics.clear(NotificationManager.class, "instance");
        Statics.clear(PreferenceStore.class, "instance");
        Statics.clear(ThreadRunner.class, "instance");
        Statics.clear(AppPreferences.class, "appKey", "appSecret");
        Statics.clear(Push.class, "session");
    }
}
