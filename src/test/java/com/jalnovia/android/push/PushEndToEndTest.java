/*
 * Each test gets a new PushServer started before the SDK, a fresh Push init and service start, and
 * begins only once the connection is up. login() then forces a register and login and waits for
 * the client id to reach PreferenceUtil. Messages are pushed from the server side and checked
 * where they land: Robolectric's notification manager, toasts that name the receiver callback,
 * broadcasts, the download manager and the message database. The server's own logins, aliases and
 * center calls are checked too. tearDown resets the host before closing the server.
 */
package com.jalnovia.android.push;

import static com.jalnovia.android.push.PushTestHost.await;
import static com.jalnovia.android.support.SupportRulesTest.hhmm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.jalnovia.android.push.client.AppPreferences;
import com.jalnovia.android.push.connection.PushConnService;
import com.jalnovia.android.push.notification.MessageDatabase;
import com.jalnovia.report.WoPushReceiver;
import com.jalnovia.report.activity.ChatActivity;
import com.jalnovia.report.bean.Author;
import com.jalnovia.report.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.push.PushServer;

/**
 * The push SDK end to end: the app's pipeline, the push service and its connection, against the
 * push server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.jalnovia.android")
public class PushEndToEndTest {

    private PushServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started before the service, so its first connection finds a server.
        server = new PushServer(600, PushTestHost.APPS).start();
        PushTestHost.useRealTime();
        app = RuntimeEnvironment.getApplication();
        Push.init(app);
        PushTestHost.startService(app);
        // Every test starts from a live connection.
        await(() -> PushConnService.getInstance().isConnected(), 10);
    }

    @After
    public void tearDown() throws Exception {
        PushTestHost.reset();
        server.close();
    }

    private String login() {
        // Forces the register and login; a non-empty stored id means the result reached the app.
        Push.setForceUpdate(app, true);
        await(() -> !PreferenceUtil.getWoPushClientId(app).isEmpty(), 20);
        return PreferenceUtil.getWoPushClientId(app);
    }

    private static String payload(String json) {
        // Lets the JSON be written with single quotes inside Java strings; the values therefore
        // cannot contain an apostrophe.
        return json.replace('\'', '"');
    }

    private static String latestToast() {
        // valueOf turns a missing toast into "null", so startsWith never meets null.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers a notification's PendingIntent to the receiver, as the system would on a tap. */
    private void deliver(android.app.PendingIntent pendingIntent) {
        // Takes the intent the PendingIntent wraps and hands it straight to a new receiver instead
        // of going through system dispatch.
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        new WoPushReceiver().onReceive(app, intent);
    }

    @Test
    public void registersAndLogsInAndTheAppGetsItsClientId() {
        String clientId = login();
        assertTrue(clientId.length() >= 24);
        assertEquals(clientId, AppPreferences.getInstance(app).getClientId());
        assertTrue(server.isLoggedIn(clientId));
    }

    @Test
    public void aNotificationIsStoredAndShownOnce() throws Exception {
        String clientId = login();
        // Type 0 is shown by the SDK itself, as the checks below expect; type 1 is handed to the
        // app.
        server.send(clientId, 0, payload("{'title':'Case 7','content':'The police replied'}"));
        await(() -> notifications().size() == 1, 10);
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("Case 7", shown.extras.getString(Notification.EXTRA_TITLE));
        // Exactly one toast: onNotificationShowed ran once for the one message.
        await(() -> ShadowToast.shownToastCount() == 1, 5);
        assertTrue(latestToast().startsWith("onNotificationShowed("));

        // the same message again is not shown again
        JSONObject kept = new JSONObject().put("title", "Case 7");
        // A message bundle built by hand: an id, type 0 and the payload as a JSON string.
        Bundle again = new Bundle();
        again.putString("messageId", "m-again");
        again.putInt("type", 0);
        again.putString("payload", kept.toString());
        // Written by the callback while await polls it from the test thread.
        List<Integer> heard = new CopyOnWriteArrayList<>();
        WoPushReceiver callback = new WoPushReceiver() {
            @Override
            public void onNotificationShowed(Context context, int id, Bundle bundle) {
                heard.add(id);
            }
        };
        // copied first: the pipeline unpacks the payload of the bundle it is given
        Bundle copy = again.deepCopy();
        // sendMessageType9 is the path a pushed message takes in PushBaseReceiver (what 3); each
        // copy goes in under "message".
        Push.sendMessageType9(com.jalnovia.android.support.MessageParams.bundleOf("message", again), callback);
        Push.sendMessageType9(com.jalnovia.android.support.MessageParams.bundleOf("message", copy), callback);
        // both copies are handled (the callback hears of each), one notification is added
        await(() -> heard.size() == 2, 10);
        // Both deliveries report the same notification id.
        assertEquals(heard.get(0), heard.get(1));
        // Two in all: the server's message plus a single one for m-again.
        assertEquals(2, notifications().size());
    }

    @Test
    public void aForwardedMessageReachesTheApp() throws Exception {
        String clientId = login();
        // a logged-in user, with the chat not in front: the app shows the message itself
        PreferenceUtil.saveAuthor(app, new Author("token-1", "refresh-1", "PARTY_ENABLED", 7200, "user-1"));
        server.send(clientId, 1, payload("{'title':'Reply','content':'We are on our way','extras':{'caseId':'c-1'}}"));
        await(() -> notifications().size() == 1, 10);
        // The app posts its own notification under id 2.
        Notification shown = notifications().getNotification(2);
        assertEquals("Reply", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("We are on our way", shown.extras.getString(Notification.EXTRA_TEXT));
        // The content intent opens ChatActivity with the payload's caseId as its extra.
        Intent chat = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("c-1", chat.getStringExtra("reportrecord_activity_2_chat_activity_caseid"));
    }

    @Test
    public void clickingAndDismissingRunTheActionAndTheCallbacks() throws Exception {
        String clientId = login();
        // On a click this action broadcasts the given intent action, as the check below shows.
        server.send(clientId, 0, payload("{'title':'T','content':'C','action':{'actionType':4,'intent':'com.jalnovia.OPENED'}}"));
        await(() -> notifications().size() == 1, 10);
        Notification shown = notifications().getAllNotifications().get(0);

        deliver(shown.contentIntent);
        // Each delivery is awaited through the toast its callback shows.
        await(() -> latestToast().startsWith("onNotificationClicked("), 5);
        // The broadcast carries the notification's data under the NOTIFICATION extra, title
        // included.
        Intent opened = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.jalnovia.OPENED".equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(opened);
        assertEquals("T", opened.getBundleExtra("com.jalnovia.android.push.NOTIFICATION").getString("title"));

        deliver(shown.deleteIntent);
        await(() -> latestToast().startsWith("onNotificationCanceled("), 5);
        // Only "status" calls are counted, so other center calls do not change the three.
        await(() -> server.centerCalls.stream().filter(c -> "status".equals(c.optString("call"))).count() == 3, 5);
    }

    @Test
    public void aButtonOnTheOlderOfTwoNotificationsDownloadsItsFileAndClosesIt() throws Exception {
        String clientId = login();
        // Storage reads as mounted for the download below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : new String[] {"a", "b"}) {
            // Each message names one button, "get", whose settings sit under "button_get": its
            // label and the file URL.
            server.send(clientId, 0, payload("{'title':'" + name + "','buttons':['get'],'button_get':{'type':1,'title':'Get "
                    + name + "','url':'https://files.jalnovia.test/" + name + ".pdf'}}"));
        }
        await(() -> notifications().size() == 2, 10);
        // Found by title rather than position, so the order of active notifications does not
        // matter.
        StatusBarNotification older = Arrays.stream(notifications().getActiveNotifications())
                .filter(n -> "a".equals(n.getNotification().extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        Notification.Action button = older.getNotification().actions[0];
        assertEquals("Get a", button.title.toString());

        deliver(button.actionIntent);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // One request is queued with the download manager.
        await(() -> shadowOf(downloads).getRequestCount() == 1, 5);
        File target = new File(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath());
        // The file is named after the last segment of the URL.
        assertEquals("a.pdf", target.getName());
        // the name is free for the download manager, which does not overwrite a file
        assertFalse(target.exists());
        // Afterwards only the other notification is left.
        await(() -> notifications().size() == 1, 5);
        assertEquals("b", notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aNotificationOutsideItsAcceptTimeWaitsForALaterLogin() throws Exception {
        String clientId = login();
        // accepted from the next minute on, for nearly a day
        server.send(clientId, 0, payload("{'title':'Later','acceptTime':'" + hhmm(1) + hhmm(-1) + "'}"));
        MessageDatabase db = new MessageDatabase(app);
        db.open();
        // Outside its window the message is kept as pending and not shown.
        await(() -> db.queryPending().size() == 1, 10);
        assertEquals(0, notifications().size());

        // Real time must reach the next minute for the window to open; this loop waits up to a
        // minute in 200 ms steps.
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        while (Calendar.getInstance().get(Calendar.MINUTE) == minute) {
            Thread.sleep(200);
        }
        // A new login is what brings the pending message out.
        Push.setForceUpdate(app, true);
        await(() -> notifications().size() == 1, 10);
        assertEquals("Later", notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // shown first, then marked as shown
        await(() -> db.queryPending().isEmpty(), 5);
    }

    @Test
    public void disablePushLogsOut() {
        String clientId = login();
        Push.disablePush(app);
        // Disabling logs the client out and clears the enabled flag.
        await(() -> !server.isLoggedIn(clientId), 10);
        assertFalse(AppPreferences.getInstance(app).isEnablePushService());
    }

    @Test
    public void aliasCallsReachThePushCenter() {
        String clientId = login();
        List<Integer> codes = new CopyOnWriteArrayList<>();
        // Each call reports through its callback, and the list gathers the codes.
        Push.bindAlias(app, "user-1", (code, result) -> codes.add(code));
        await(() -> codes.size() == 1, 5);
        // After binding, the alias maps to this client only.
        assertEquals(Collections.singleton(clientId), server.aliases.get("user-1"));
        Push.setAlias(app, "user-2", (code, result) -> codes.add(code));
        await(() -> codes.size() == 2, 5);
        // setAlias moves the client to the new alias and leaves the old one empty.
        assertEquals(Collections.emptySet(), server.aliases.get("user-1"));
        Push.unbindAlias(app, "user-2", (code, result) -> codes.add(code));
        // Unbind and register are awaited together: four callbacks in all, each with code 0.
        Push.register(app, (code, result) -> codes.add(code));
        await(() -> codes.size() == 4, 5);
        assertEquals(Collections.emptySet(), server.aliases.get("user-2"));
        assertEquals(Arrays.asList(0, 0, 0, 0), codes);
    }

    @Test
    public void theHeartbeatAlarmSendsHeartbeats() throws Exception {
        login();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // 600 * 1000 ms, the same 600 the server was constructed with.
        assertEquals(600 * 1000L, alarm.getIntervalMs());
        int received = PushConnService.getInstance().getReceivedCount();
        // Firing the alarm by hand sends a heartbeat, and the server's answer raises the received
        // count.
        alarm.operation.send();
        await(() -> PushConnService.getInstance().getReceivedCount() > received, 5);
        assertTrue(PushConnService.getInstance().isConnected());
    }

    @Test
    public void theAppLogsInAgainAfterTheServerDropsTheConnection() throws Exception {
        String clientId = login();
        // With no minimum lifetime, nothing holds back the reconnect after the drop.
        PushConfig.setConnectionMinTimeToLive(0);
        // past the app's 30-second request window
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        server.dropConnections();
        await(() -> !server.isLoggedIn(clientId), 5);
        // Logged out by the drop, then logged in again by the app itself.
        await(() -> server.isLoggedIn(clientId), 20);
    }

    @Test
    public void missingCredentialsStopEveryMessage() throws Exception {
        // the set-up's session registers first, so that nothing of it is under way after the reset
        login();
        // Resets the host, then clears the app's and the SDK's stored ids and removes the app key
        // from the metadata before initialising again.
        PushTestHost.reset();
        PreferenceUtil.saveWoPushClientId(app, "");
        AppPreferences.getInstance(app).reset();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("PUSH_APP_KEY");
        Push.init(app);
        PushTestHost.startService(app);
        await(() -> PushConnService.getInstance().isConnected(), 10);
        Push.setForceUpdate(app, true);
        // Gives a register attempt two seconds to happen before the stores are checked.
        Thread.sleep(2000);
        await(() -> true, 1);
        // With no app key, neither the app nor the SDK has stored a client id.
        assertEquals("", PreferenceUtil.getWoPushClientId(app));
        assertNull(AppPreferences.getInstance(app).getClientId());
    }
}
