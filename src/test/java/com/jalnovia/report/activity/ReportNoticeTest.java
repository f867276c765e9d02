/*
 * Drives the home tab's report notice under Robolectric. Each test builds HomeActivity, clicks an
 * entry, and builds the next screen from the intent that click started. It then checks the loaded
 * page, the next started activity, or whether the screen finishes. The go-on button leads to login
 * until PreferenceUtil records a verified ID, and to the permission screen after that. The call
 * button first asks for the phone permission, and a report-success broadcast closes the notice.
 */
package com.jalnovia.report.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnovia.report.R;
import com.jalnovia.report.fragment.IHaveToReportFragment;
import com.jalnovia.report.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The report notice and the right way to report, opened from the home tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportNoticeTest {

    /** The home tab's entry to the report notice. */
    private static Intent noticeFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the tasks that setup left on the main looper before the entry is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.ll_i_will_report).performClick();
        // The home screen is not run further; only the intent it started is handed back, so each
        // test can build the notice itself.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void theNoticeShowsItsPageAndGoesOnToLoginOrTheForm() {
        Intent notice = noticeFromHome();
        ReportNoticeActivity screen = Robolectric.buildActivity(ReportNoticeActivity.class, notice).setup().get();
        // The notice's web view is checked by the last URL it was asked to load, an asset page
        // bundled with the app.
        assertEquals("file:///android_asset/report_note.html", shadowOf((WebView) screen.findViewById(R.id.web)).getLastLoadedUrl());
        screen.findViewById(R.id.tv_go_on).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A second notice is built from the same intent after the verified flag is saved, so the
        // only difference between the two clicks is that stored flag.
        PreferenceUtil.saveIsIdVerified(screen, true);
        ReportNoticeActivity verified = Robolectric.buildActivity(ReportNoticeActivity.class, notice).setup().get();
        verified.findViewById(R.id.tv_go_on).performClick();
        assertEquals(IWillReportPermistionActivity.class.getName(), shadowOf(verified).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callNowDialsOnceThePhonePermissionIsGranted() {
        ReportNoticeActivity screen = Robolectric.buildActivity(ReportNoticeActivity.class, noticeFromHome()).setup().get();
        screen.findViewById(R.id.tv_call_110_now).performClick();
        // Robolectric records the permission request and also starts the system's permission
        // activity, which is why both are checked here.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // the system's permission screen
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());

        // granted there, the call is placed at once, and so it is at the next tap
        ReportFormTest.grantAsked(screen);
        // grantAsked answers the pending request as granted; the dial intent is then the next
        // activity the notice started.
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:010-110", call.getDataString());
        screen.findViewById(R.id.tv_call_110_now).performClick();
        assertEquals(Intent.ACTION_CALL, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void theNoticeClosesWhenAReportSucceeds() {
        ReportNoticeActivity screen = Robolectric.buildActivity(ReportNoticeActivity.class, noticeFromHome()).setup().get();
        // The action string has to match the one the notice listens for; idle then delivers the
        // broadcast on the main looper before isFinishing is read.
        screen.sendBroadcast(new Intent("com.jalnovia.reportaction_report_success_message"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theRightWayToReportShowsItsText() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A different home entry, tv_call_110, leads to the right-way screen; its body text and
        // its header title are both checked.
        home.findViewById(R.id.tv_call_110).performClick();
        CallReportNoticeActivity screen = Robolectric.buildActivity(CallReportNoticeActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.tv_call_110_notice)).getText().toString().startsWith("正确报警方式"));
        assertEquals(screen.getString(R.string.right_way_4_report), ((TextView) screen.findViewById(R.id.tv_header)).getText().toString());
    }
}
