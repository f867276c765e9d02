/*
 * Checks the chat's local attachment record. insertChatMsgEntity stores a sent message so that
 * hasRecord finds it. convert2LocalChatMsgEntity then fills a message read from history with the
 * stored path and thumbnail.
 */
package com.jalnovia.report.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalnovia.report.bean.ChatMsgEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chat's local record of sent attachments: server attachment id to local file and thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {

    @Test
    public void aSentAttachmentIsFoundByItsServerId() {
        Context context = RuntimeEnvironment.getApplication();
        // initTable runs first so the table exists before any lookup or insert.
        DBUtil.initTable(context);
        ChatMsgEntity sent = new ChatMsgEntity("user-1", 1000L, "att-7", "VIDEO", false, "/sdcard/videos/a.mp4");
        sent.setMp4ImagePath("/sdcard/bj110/a.jpg");
        assertFalse(DBUtil.hasRecord(context, sent));
        DBUtil.insertChatMsgEntity(context, sent);
        assertTrue(DBUtil.hasRecord(context, sent));

        // The history copy has the same user, time, id and type but a null path, so both paths it
        // ends with come from the stored record.
        ChatMsgEntity fromHistory = new ChatMsgEntity("user-1", 1000L, "att-7", "VIDEO", false, null);
        DBUtil.convert2LocalChatMsgEntity(context, fromHistory);
        assertEquals("/sdcard/videos/a.mp4", fromHistory.getPath());
        assertEquals("/sdcard/bj110/a.jpg", fromHistory.getMp4ImagePath());

        // This attachment was never inserted, so conversion leaves the message as it was and its
        // path stays null.
        ChatMsgEntity unknown = new ChatMsgEntity("police", 2000L, "att-8", "IMAGE", true, null);
        assertFalse(DBUtil.hasRecord(context, unknown));
        DBUtil.convert2LocalChatMsgEntity(context, unknown);
        assertNull(unknown.getPath());
    }
}
