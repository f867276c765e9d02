/*
 * Runs the app under Robolectric beside stub push and backend servers and records where its start
 * flow ends. After the push service is started so that binds reach it, each activity named by the
 * current intent is built and set up, the main looper runs two seconds of clock, and then it is
 * polled for up to about 10 s until the push client id is stored; the activity that screen started
 * next becomes the following step, until none is started. The last screen, or its showing dialog,
 * is drawn into a bitmap and written out as a PNG, and the client id is printed.
 */
package com.jalnovia.report;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jalnovia.android.push.PushTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import stub.backend.BackendServer;
import stub.push.PushServer;

/**
 * Not a test: the README's start command. Robolectric plays the phone: the stub servers run
 * beside it, the app is opened from its launcher activity, the main looper runs the start flow,
 * and the screen it reaches is printed and saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void open() throws Exception {
        // Both servers are opened in the try, so they are closed when the run ends, even when it
        // fails.
        try (PushServer push = new PushServer(600, PushTestHost.APPS).start();
             BackendServer backend = new BackendServer(BackendServer.PORT, "stubs/backend-key.p12").start()) {
            PushTestHost.startService(RuntimeEnvironment.getApplication());
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jalnovia.report");
            Activity screen = null;
            while (intent != null) {
                // The class comes from the intent's component name and must be an Activity
                // subclass.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                // the push service's register and login run on other threads meanwhile
                for (int i = 0; i < 100 && com.jalnovia.report.util.PreferenceUtil.getWoPushClientId(screen).isEmpty(); i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // Null when this screen started no activity, which ends the loop.
                intent = shadowOf(screen).getNextStartedActivity();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("On screen: " + screen.getClass().getName()
                    + (dialog != null && dialog.isShowing() ? " with a dialog" : ""));
            View window = (dialog != null && dialog.isShowing() ? dialog.getWindow() : screen.getWindow()).getDecorView();
            // Math.max(1, ...) keeps the size above zero, since Bitmap.createBitmap rejects a zero
            // width or height for a view not yet laid out.
            Bitmap shot = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shot));
            // The path is relative to the working directory, whose target folder must already
            // exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
            System.out.println("Push client id: " + com.jalnovia.report.util.PreferenceUtil.getWoPushClientId(screen));
        }
    }
}
