/*
 * Runs the report records list and the chat on a case, with LoginTest's backend and, in the push
 * test, a PushServer. report() posts a case through HttpRequest with the app's SignUtil signature
 * instead of going through the form, and AccountTest uses it too. rows and row read list adapters
 * with header and footer rows left out. scrollToEnd and pullDown copy the gestures that load the
 * next or the earlier page, and answer passes a screen's result back to the one that started it.
 * The chat tests sleep 1.1 s between sends because messages less than a second apart count as one.
 */
package com.jalnovia.report.activity;

import static com.jalnovia.android.push.PushTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.hankkin.WeiXinSelectImgs.activity.AlbumActivity;
import com.hankkin.WeiXinSelectImgs.utils.Bimp;
import com.jalnovia.android.push.PushTestHost;
import com.jalnovia.android.push.connection.PushConnService;
import com.jalnovia.report.R;
import com.jalnovia.report.activity.mp4.ImgFileListActivity;
import com.jalnovia.report.application.NetworkApplication;
import com.jalnovia.report.bean.ChatMsgEntity;
import com.jalnovia.report.bean.ReportRecord;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.util.PreferenceUtil;
import com.jalnovia.report.view.LoadListView;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.backend.BackendServer;
import stub.push.PushServer;

/**
 * My report records and the chat with the police on a case, against the backend and push server
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CaseChatTest {

    /**
     * The extra under which a case id travels to ChatActivity. The push test matches it against
     * the intent in the notification.
     */
    static final String CASE_ID = "reportrecord_activity_2_chat_activity_caseid";

    @ClassRule
    public static final ExternalResource BACKEND = LoginTest.BACKEND;

    /** A case reported by the logged-in user, as the report form sends it; returns its id. */
    static String report(String mdn, String description) {
        Map<String, String> params = new HashMap<>();
        // The access token comes from the stored author, so a user must be logged in before
        // report() is called.
        params.put("access_token", PreferenceUtil.getAuthor(RuntimeEnvironment.getApplication()).access_token);
        params.put("description", description);
        params.put("timeOfCase", "2026-12-01 10:00");
        params.put("address", "北京市东城区东长安街");
        // The signature headers and the signed URL are both built from the same params map, as the
        // app builds them.
        Map<String, String> headers = SignUtil.getHeaderMap(params);
        // Posting to the case endpoint directly skips the report form and its pickers.
        assertEquals(200, HttpRequest.post(SignUtil.getUrl("https://report.example/ApiServer/api/alarm/reportedCase.n", params))
                .header("timestamp", headers.get("timestamp")).header("Authorization", headers.get("Authorization")).code());
        // The backend lists a user's cases newest first (the records test sees the last report at
        // position 0), so get(0) is the case just made.
        return LoginTest.backend.cases(mdn).get(0).caseId;
    }

    static int rows(ListView list) {
        // Returns -1 while no adapter is set, which tells "not loaded yet" apart from an empty
        // list. Header rows and footer rows, such as a loading footer, are not counted.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static ChatMsgEntity row(ListView list, int index) {
        // Shifted past the header rows, so index 0 is the first message.
        return (ChatMsgEntity) list.getItemAtPosition(list.getHeaderViewsCount() + index);
    }

    /** A list scrolled to its last row and come to rest there, which loads its next page. */
    public static void scrollToEnd(ListView list) {
        // getCount includes footer rows, so the selection lands on the very last row.
        list.setSelection(list.getCount() - 1);
        // The cast works because the list itself listens to its scrolling. The idle state is what
        // starts loading the next page.
        shadowOf(Looper.getMainLooper()).idle();
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The result of a screen started for one, handed back to the one that started it. */
    private static void answer(Activity from, Intent started, Activity answering) {
        shadowOf(from).receiveResult(started, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger pulling the list down from its top, far enough to refresh. */
    private static void pullDown(ListView list) {
        // The list must be at its top, or the drag is taken as an ordinary scroll rather than a
        // refresh.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        // A press at y 10, moves to 400 and then 900, and a release at 900 makes a drag of 890 px
        // down the list.
        int[] ys = {10, 400, 900, 900};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // Every event uses the same down time and event time, and x stays at 50.
            list.onTouchEvent(MotionEvent.obtain(now, now, actions[i], 50, ys[i], 0));
        }
    }

    @Test
    public void theRecordsComePageByPageAndACaseThatAllowsRepliesOpensItsChat() {
        LoginTest.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13500135000");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Twelve cases with pages of ten: the first page shows 10 rows, and scrolling to the end
        // adds the last 2.
        for (int i = 0; i < 12; i++) {
            report("13500135000", "案件" + i);
        }
        List<BackendServer.Case> cases = LoginTest.backend.cases("13500135000");
        // cases.get(1) is the second newest case, shown at position 1. With replies turned off,
        // clicking it must start nothing.
        cases.get(1).isAllowReply = 0;
        ReportRecordActivity records = Robolectric.buildActivity(ReportRecordActivity.class).setup().get();
        LoadListView list = records.findViewById(R.id.lv_report_record);
        await(() -> rows(list) == 10, 10);
        assertEquals("案件11", ((ReportRecord) list.getItemAtPosition(0)).getDescription());

        // scrolled to the bottom: the next page comes
        scrollToEnd(list);
        await(() -> rows(list) == 12, 10);
        assertEquals("案件0", ((ReportRecord) list.getItemAtPosition(11)).getDescription());

        // performItemClick passes no view, then the position, then the id.
        list.performItemClick(null, 1, 1);
        assertNull(shadowOf(records).getNextStartedActivityForResult());
        list.performItemClick(null, 0, 0);
        Intent chat = shadowOf(records).getNextStartedActivityForResult().intent;
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(cases.get(0).caseId, chat.getStringExtra(CASE_ID));

        // back from the chat: the list starts again from its first page
        shadowOf(records).receiveResult(chat, Activity.RESULT_OK, null);
        await(() -> rows(list) == 10, 10);
        // page 1 again, as after a token refresh: its cases are not shown twice
        ListAdapter shown = list.getAdapter();
        // A new adapter that still has 10 rows shows the reload replaced page 1 and did not append
        // it a second time.
        records.onTokenRefreshed();
        await(() -> list.getAdapter() != shown, 10);
        assertEquals(10, rows(list));
    }

    @Test
    public void withoutANetworkTheRecordsShowAnError() throws Exception {
        LoginTest.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13500135009");
        // Eleven cases leave one row for a second page, so scrolling to the end makes a request.
        for (int i = 0; i < 11; i++) {
            report("13500135009", "案件" + i);
        }
        LoadListView list = Robolectric.buildActivity(ReportRecordActivity.class).setup().get().findViewById(R.id.lv_report_record);
        await(() -> rows(list) == 10, 10);
        // Every request inside this block fails, so both the page request and the first-page load
        // end in errors.
        LoginTest.offline(() -> {
            // the next page
            scrollToEnd(list);
            // Exactly one toast, with the network error text, is shown for the failed next page.
            await(() -> ShadowToast.shownToastCount() == 1 && "网络异常,请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 10);
            // the first page, with its spinner
            Robolectric.buildActivity(ReportRecordActivity.class).setup();
            await(() -> ShadowToast.shownToastCount() == 2, 10);
            // The first page's spinner dialog must be closed when its request fails, not left
            // showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        });
    }

    @Test
    public void theChatSendsTextAPhotoAVideoAndThePlaceAndPagesItsHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginTest.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13600136000");
        String caseId = report("13600136000", "电动车被盗");
        List<JSONObject> replies = LoginTest.backend.cases("13600136000").get(0).replies;
        ((NetworkApplication) app).initThird();
        // Granted up front, so no permission prompt comes between the chat and the pickers.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent open = new Intent(app, ChatActivity.class).putExtra(CASE_ID, caseId);
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, open).setup();
        ChatActivity chat = screen.get();
        ListView list = chat.findViewById(R.id.listview);
        EditText input = chat.findViewById(R.id.et_sendmessage);

        // A message of spaces only is not sent: the checks below find one row and one reply, both
        // from the second message.
        input.setText("   ");
        chat.findViewById(R.id.btn_send).performClick();
        input.setText("车是蓝色的");
        chat.findViewById(R.id.btn_send).performClick();
        await(() -> rows(list) == 1, 10);
        assertEquals("车是蓝色的", row(list, 0).getComments());
        assertEquals(1, replies.size());
        // The input is cleared once a message is sent.
        assertEquals("", input.getText().toString());
        // messages less than a second apart count as one
        Thread.sleep(1100);

        // a photo from the album; coming back to the chat later does not send it again
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "bike.jpg");
        ReportFormTest.image(photo);
        chat.findViewById(R.id.iv_add).performClick();
        chat.findViewById(R.id.ll_img).performClick();
        // Chooses by index from the option dialog the click opened. The index picks the album
        // here, the file list at the video step, and the camera in the recording test.
        ReportFormTest.choose(1);
        Intent pickPhoto = shadowOf(chat).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), pickPhoto.getComponent().getClassName());
        // The chat is paused and stopped while the album is in front, as it would be on a phone.
        // The photo arrives without an activity result, so the chat must pick up the selection
        // when it resumes.
        screen.pause().stop();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, pickPhoto).setup().get();
        // Children are reached by position because they are not looked up by id: child 1 of the
        // album's root is the grid, and child 0 is clicked to finish the choice.
        ViewGroup albumScreen = (ViewGroup) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) albumScreen.getChildAt(1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        albumScreen.getChildAt(0).performClick();
        screen.restart().start().resume();
        await(() -> rows(list) == 2, 10);
        assertEquals("IMAGE", row(list, 1).getReplyTypeId());
        assertEquals(photo.getPath(), row(list, 1).getPath());
        // The server puts the stored image's id in the reply's comments. It is used below to find
        // the uploaded file.
        String photoId = replies.get(1).getString("comments");
        // One more pause and resume cycle. The count of two replies after the sleep shows that the
        // same selection was not sent again.
        screen.pause().stop().restart().start().resume();
        Thread.sleep(1100);
        assertEquals(2, replies.size());

        // a video from the phone's files
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "street.mp4");
        video.getParentFile().mkdirs();
        // Eight bytes that start an MP4 file, so the file list treats it as a video.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        chat.findViewById(R.id.iv_add).performClick();
        chat.findViewById(R.id.ll_video).performClick();
        ReportFormTest.choose(1);
        Intent pickVideo = shadowOf(chat).getNextStartedActivityForResult().intent;
        ImgFileListActivity files = Robolectric.buildActivity(ImgFileListActivity.class, pickVideo).setup().get();
        ListView videos = files.findViewById(R.id.listView1);
        videos.performItemClick(null, 0, 0);
        answer(chat, pickVideo, files);
        await(() -> rows(list) == 3, 10);
        assertEquals("VIDEO", row(list, 2).getReplyTypeId());
        Thread.sleep(1100);

        // the place, from a fix and the phone's geocoder
        chat.findViewById(R.id.iv_add).performClick();
        chat.findViewById(R.id.ll_point).performClick();
        Intent pickPlace = shadowOf(chat).getNextStartedActivityForResult().intent;
        // GPS is turned on before the map screen starts, so it has a provider to ask for a fix.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, pickPlace).setup().get();
        ReportFormTest.fixAt(map, "北京市西城区西单北大街", 39.9130, 116.3740);
        await(() -> "北京市西城区西单北大街".equals(((android.widget.TextView) map.findViewById(R.id.tv_your_location)).getText().toString()), 10);
        map.findViewById(R.id.tv_confirm).performClick();
        answer(chat, pickPlace, map);
        await(() -> rows(list) == 4, 10);
        assertEquals("北京市西城区西单北大街", row(list, 3).getComments());

        // The server keeps the replies in the order they were sent, with one type for each kind of
        // message.
        assertEquals("TEXT", replies.get(0).getString("replyTypeId"));
        assertEquals("IMAGE", replies.get(1).getString("replyTypeId"));
        assertEquals("VIDEO", replies.get(2).getString("replyTypeId"));
        assertEquals("POSITION", replies.get(3).getString("replyTypeId"));
        assertTrue(new File("target/backend-files/" + caseId + "/" + photoId + "-bike.jpg").isFile());

        // seven answers from the police: eleven messages, two pages of history
        for (int i = 1; i <= 7; i++) {
            Thread.sleep(1100);
            LoginTest.backend.policeReply(caseId, "第" + i + "条回复");
        }
        screen.pause().stop().destroy();
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ListView history = again.findViewById(R.id.listview);
        await(() -> rows(history) == 10, 10);
        assertEquals("IMAGE", row(history, 0).getReplyTypeId());
        // sent from this phone: shown from its own file
        assertEquals(photo.getPath(), row(history, 0).getPath());
        assertEquals(video.getPath(), row(history, 1).getPath());
        // isComMeg marks an incoming message from the police.
        assertTrue(row(history, 9).isComMeg());
        assertEquals("第7条回复", row(history, 9).getComments());
        pullDown(history);
        await(() -> rows(history) == 11, 10);
        assertEquals("车是蓝色的", row(history, 0).getComments());
        assertFalse(row(history, 0).isComMeg());
    }

    /**
     * The phone's media store, as far as a camera started with a file address needs it: the app
     * targets an old SDK, so Android has the file scanned first; the file keeps its address.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            // Returning the path unchanged as a file Uri keeps the camera's EXTRA_OUTPUT a plain
            // file path that the test can write to.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aVideoRecordedAfterTheFirstGrantIsSentAndOnlyBackClosesTheChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginTest.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13600136009");
        String caseId = report("13600136009", "车窗被砸");
        ((NetworkApplication) app).initThird();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a new process: no pictures picked on an earlier screen
        Bimp.tempSelectBitmap.clear();
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra(CASE_ID, caseId)).setup();
        ChatActivity chat = screen.get();
        ListView list = chat.findViewById(R.id.listview);
        // the permissions the chat asks for at its start, granted in the prompt, which pauses it
        screen.pause();
        ReportFormTest.grantAsked(chat);
        screen.resume();

        chat.findViewById(R.id.iv_add).performClick();
        chat.findViewById(R.id.ll_video).performClick();
        ReportFormTest.choose(0);
        Intent record = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The output Uri is a file path because of the MediaScanner registered above. The test
        // writes the video there as the recorder would.
        Uri output = record.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // the recorder wrote the file it was given and hands back no data
        shadowOf(chat).receiveResult(record, Activity.RESULT_OK, null);
        await(() -> rows(list) == 1, 10);
        assertEquals("VIDEO", row(list, 0).getReplyTypeId());

        // Volume up must leave the chat open, and only back closes it.
        chat.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(chat.isFinishing());
        chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void messagesOfOneTimeKeepTheirOrder() {
        // Two messages with the same time: compareTo returns 0, and Collections.sort is stable, so
        // the order they were added in is kept.
        ChatMsgEntity first = new ChatMsgEntity("police", 1000L, "first", "TEXT", true, null);
        ChatMsgEntity second = new ChatMsgEntity("police", 1000L, "second", "TEXT", true, null);
        List<ChatMsgEntity> messages = new java.util.ArrayList<>(java.util.Arrays.asList(first, second));
        Collections.sort(messages);
        assertEquals(0, second.compareTo(first));
        assertEquals("first", messages.get(0).getComments());
    }

    @Test
    public void aPoliceReplyComesByPushIntoTheOpenChatOrAsANotificationThatOpensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources stops the push server even if an assertion fails.
        try (PushServer push = new PushServer(600, PushTestHost.APPS).start()) {
            // the SDK's singletons of the tests before, as a new process would have none
            PushTestHost.reset();
            PushTestHost.startService(app);
            // the service drops a register that comes before its connection, and the app ignores
            // its next one (the connection's) for 30 s: connected first, as a running service is.
            // The main looper waits meanwhile, so the connection's broadcast finds Home's session.
            for (int i = 0; i < 100 && !PushConnService.getInstance().isConnected(); i++) {
                Thread.sleep(100);
            }
            // Home starts the app's push session
            Robolectric.buildActivity(HomeActivity.class).setup();
            // The wait ends once the push server has given the app a client id and the id has been
            // saved.
            await(() -> !PreferenceUtil.getWoPushClientId(app).isEmpty(), 20);
            LoginTest.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13700137000");
            // The login sends the client id to the backend, which stores it on the user and later
            // pushes replies to it.
            await(() -> PreferenceUtil.getWoPushClientId(app).equals(LoginTest.backend.user("13700137000").pushClientId), 10);
            String caseId = report("13700137000", "家门口有可疑人员");

            ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                    new Intent(app, ChatActivity.class).putExtra(CASE_ID, caseId)).setup();
            ListView list = screen.get().findViewById(R.id.listview);
            // the chat's own (empty) history has come, so the reply comes only by push
            await(() -> "没有更多了".equals(((TextView) list.findViewById(R.id.pull_up_loading_text)).getText().toString()), 10);
            // A task list with ChatActivity on top, because the reply's delivery depends on the
            // top activity.
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(app, ChatActivity.class);
            shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
            LoginTest.backend.policeReply(caseId, "民警已出发");
            await(() -> rows(list) == 1, 10);
            assertEquals("民警已出发", row(list, 0).getComments());
            assertTrue(row(list, 0).isComMeg());

            // the chat closed: a notification that opens it on the case
            screen.pause().stop().destroy();
            // With no tasks listed, the next reply has no open chat to go to, so it becomes a
            // notification.
            shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
            LoginTest.backend.policeReply(caseId, "请保持电话畅通");
            ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
            await(() -> notifications.size() == 1, 10);
            // The notification is looked up by the id under which the app posts it.
            Notification shown = notifications.getNotification(2);
            assertEquals("请保持电话畅通", shown.extras.getString(Notification.EXTRA_TEXT));
            // getSavedIntent returns the intent inside the PendingIntent, which must open
            // ChatActivity on this case.
            Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(ChatActivity.class.getName(), opens.getComponent().getClassName());
            assertEquals(caseId, opens.getStringExtra(CASE_ID));
        } finally {
            // Reset again afterwards, so later tests do not see this test's push SDK singletons.
            PushTestHost.reset();
        }
    }
}
