/*
 * Exercises the home screen's My center and nearby tabs and the feedback screen against the local
 * backend server shared from LoginTest. Tests that need an account log in through LoginTest.logIn
 * first and then build the screen under test, which reads the stored login; others run logged out
 * on purpose. Picker, photo and permission steps reuse the helpers of ReportFormTest. The nearby
 * test feeds the phone geocoder fixed addresses and a GPS fix before checking the station list.
 * Toasts, dialogs and started screens are read from Robolectric's shadows.
 */
package com.jalnovia.report.activity;

import static com.jalnovia.android.push.PushTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalnovia.report.R;
import com.jalnovia.report.application.NetworkApplication;
import com.jalnovia.report.fragment.IHaveToReportFragment;
import com.jalnovia.report.fragment.NearByPoliceStationFragment;
import com.jalnovia.report.util.PreferenceUtil;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stub.backend.BackendServer;

/**
 * The My center tab with its entries and log out, user feedback, and the nearby police stations
 * tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCenterTest {

    /**
     * The same rule object as LoginTest, so this class starts and stops the one server held in
     * LoginTest.backend.
     */
    @ClassRule
    public static final ExternalResource BACKEND = LoginTest.BACKEND;

    /**
     * Reads a view's text by id; a view that is not a TextView throws a ClassCastException.
     */
    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void myCenterShowsTheAccountOpensEachEntryAndLogsOut() {
        Application app = RuntimeEnvironment.getApplication();
        // Logging in first stores the account that the home screen reads.
        LoginTest.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13800138111");
        // Clears the screen the login started from the queue, so the first check below reads the
        // entry's screen instead.
        shadowOf(app).clearNextStartedActivities();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ll_my_center).performClick();
        // Runs the pending fragment switch and other posted work on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The account name fills in asynchronously, hence the wait.
        await(() -> "13800138111".equals(text(home, R.id.tv_account_name)), 10);

        // Entries and screens are parallel arrays: the entry at each index must open the screen at
        // the same index, so the two change together.
        int[] entries = {R.id.ll_common_address, R.id.ll_contact_method, R.id.ll_contact_info, R.id.ll_report_record,
                R.id.ll_feedback, R.id.tv_pcenter_protocol, R.id.tv_pcenter_service};
        Class<?>[] screens = {ChangeMyInfoActivity.class, ChangeMyInfoActivity.class, ChangeMyInfoActivity.class,
                ReportRecordActivity.class, UserFeedbackActivity.class, WebViewSimpleActivity.class, WebViewSimpleActivity.class};
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            // Each click must start a screen, and reading it removes it from the queue before the
            // next round.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // Logging out shows the exit toast, empties the token and the verified flag, and resets
        // the account label.
        home.findViewById(R.id.ll_exit).performClick();
        assertEquals(home.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceUtil.getAuthor(app).access_token.isEmpty());
        assertFalse(PreferenceUtil.isIdVerified(app));
        assertEquals(home.getString(R.string.login), text(home, R.id.tv_account_name));
        // An entry that needs an account now sends the user to login.
        home.findViewById(R.id.ll_report_record).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aHomeMadeAgainShowsOnlyItsFirstTab() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Switches to the My center tab before the activity is made again.
        home.get().findViewById(R.id.ll_my_center).performClick();
        // recreate() runs the full destroy and create cycle with saved state.
        home.recreate();
        List<Fragment> tabs = home.get().getSupportFragmentManager().getFragments();
        // After recreation only one fragment exists, the report tab, so the My center tab was not
        // brought back.
        assertEquals(1, tabs.size());
        assertTrue(tabs.get(0) instanceof IHaveToReportFragment);
    }

    @Test
    public void feedbackWithAPhotoIsStoredAndTheScreenCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginTest.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13800138222");
        // Marked verified so the confirmed feedback goes to the server and not to login.
        PreferenceUtil.saveIsIdVerified(app, true);
        // Granted in advance, unlike the next test, which answers the prompt itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        UserFeedbackActivity screen = Robolectric.buildActivity(UserFeedbackActivity.class).setup().get();
        // Submitting with no description is refused before any dialog.
        screen.findViewById(R.id.fb_submit).performClick();
        assertEquals(screen.getString(R.string.danger_description_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        File photo = new File(app.getExternalFilesDir(null), "screen.jpg");
        // A readable JPEG placed in the app's external files directory.
        ReportFormTest.image(photo);
        GridView photos = screen.findViewById(R.id.noScrollgridview);
        // While no photo is chosen, position 0 is the add slot; it opens the popup menu that
        // choose() clicks.
        photos.performItemClick(null, 0, 0);
        ReportFormTest.choose(1);
        // Option 1 opens the album, and pick() hands the file back as the picker would.
        ReportFormTest.pick(photo);
        // Two items: the chosen photo and the add slot that stays after it.
        assertEquals(2, photos.getAdapter().getCount());

        ((EditText) screen.findViewById(R.id.feedback_description)).setText("定位不准");
        screen.findViewById(R.id.fb_submit).performClick();
        // Submit asks for confirmation first; btn_pos is the dialog's confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        // The screen closes on success, which is awaited before reading the server.
        await(screen::isFinishing, 10);
        assertEquals("您的问题提交成功，我们会尽快处理，谢谢您的支持", ShadowToast.getTextOfLatestToast());
        // The server keeps feedback per phone number; the first entry is this one.
        BackendServer.Feedback sent = LoginTest.backend.feedback("13800138222").get(0);
        assertEquals("定位不准", sent.description);
        assertEquals("screen.jpg", sent.files.get(0).getName());
    }

    @Test
    public void aPermissionGrantedAtTheFirstFeedbackPhotoOpensOnlyWhatAskedForIt() throws Exception {
        // Storage is reported as mounted, and no permission is granted in advance, so each choice
        // below leads to a prompt that the test answers.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserFeedbackActivity screen = Robolectric.buildActivity(UserFeedbackActivity.class).setup().get();
        GridView photos = screen.findViewById(R.id.noScrollgridview);
        photos.performItemClick(null, 0, 0);
        ReportFormTest.choose(0);
        // The camera choice's permission request, kept to compare by identity later.
        Object camera = shadowOf(screen).getLastRequestedPermission();
        // Answers the prompt as the user would.
        ReportFormTest.grantAsked(screen);
        Intent started;
        // Drains every started screen; none may carry an android.media.action intent, so granting
        // did not launch a capture.
        while ((started = shadowOf(screen).getNextStartedActivity()) != null) {
            assertFalse(String.valueOf(started.getAction()).startsWith("android.media.action"));
        }
        // nothing else asks for permissions
        assertSame(camera, shadowOf(screen).getLastRequestedPermission());

        // Then the album choice, again answering what was asked last.
        photos.performItemClick(null, 0, 0);
        ReportFormTest.choose(1);
        ReportFormTest.grantAsked(screen);
        // The album shows inside the screen's fragment_container, and any screen started after it
        // is an implicit intent without a component.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_container).getVisibility());
        while ((started = shadowOf(screen).getNextStartedActivity()) != null) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void feedbackFromAnUnverifiedUserGoesToLoginAndARefusedOneIsShown() {
        Application app = RuntimeEnvironment.getApplication();
        // Neither logged in nor verified: the confirmed submit goes to login instead of the
        // server.
        UserFeedbackActivity screen = Robolectric.buildActivity(UserFeedbackActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.feedback_description)).setText("无法上传视频");
        screen.findViewById(R.id.fb_submit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // verified once, but the stored login is gone: the server refuses it
        PreferenceUtil.saveIsIdVerified(app, true);
        // The same submit now reaches the server; after the failure toast the screen stays open
        // for another try.
        screen.findViewById(R.id.fb_submit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        await(() -> "问题提交失败!".equals(ShadowToast.getTextOfLatestToast()), 10);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theNearbyTabShowsWhereThePhoneIsAndTheStationsAroundIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((NetworkApplication) app).initThird();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location permission and an enabled GPS provider let the tab receive the fix.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ll_nearby_police_station).performClick();
        // Runs the tab switch so the fragment exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The last fragment of that type wins; if none is shown, tab stays null and the geocoder
        // step throws a NullPointerException.
        NearByPoliceStationFragment tab = null;
        for (Fragment shown : home.getSupportFragmentManager().getFragments()) {
            if (shown instanceof NearByPoliceStationFragment) {
                tab = (NearByPoliceStationFragment) shown;
            }
        }
        // the phone's geocoder knows a station 2 km away, one 300 m away and one well beyond the search radius
        ReportFormTest.geocoder(tab, "mPoiSearch").setFromLocation(Arrays.asList(
                station("朝阳门派出所", 39.9267, "010-65001002"), station("建外派出所", 39.9114, "010-65001001"),
                station("通州派出所", 39.9987, "010-65001003")));
        // Each station shares the fix's longitude, so distances run purely north and south: 0.0027
        // degrees of latitude is about 300 m, 0.018 is about 2 km and 0.09 is about 10 km.
        ReportFormTest.fixAt(tab, "北京市朝阳区建国路", 39.9087, 116.4605);
        await(() -> "北京市朝阳区建国路".equals(text(home, R.id.tv_your_location)), 10);
        // The list adapter is set only once the search results arrive.
        await(() -> ((ListView) home.findViewById(R.id.lv_station)).getAdapter() != null, 10);

        // Only the two stations within the search radius are counted.
        assertEquals("附近共有2个派出所", text(home, R.id.tv_total));
        ListView list = (ListView) home.findViewById(R.id.lv_station);
        // Rows come nearest first, although the geocoder lists the 2 km station first; about 300 m
        // shows as 299米 in whole metres, and about 2 km as 2.0公里 with one decimal.
        String[][] expected = {{"建外派出所", "010-65001001", "299米"}, {"朝阳门派出所", "010-65001002", "2.0公里"}};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            // getView without a recycled view builds each row new, so its text views can be read
            // without a layout pass.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.tv_police_station_name)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.tv_police_station_phone)).getText().toString());
            assertEquals(expected[i][2], ((TextView) row.findViewById(R.id.tv_distance)).getText().toString());
        }
    }

    /**
     * A geocoder result with a name, one address line, a phone and a position; the longitude is
     * fixed to the one the test's fix uses.
     */
    private static Address station(String name, double latitude, String phone) {
        Address station = new Address(Locale.CHINA);
        station.setFeatureName(name);
        station.setAddressLine(0, "北京市朝阳区");
        station.setPhone(phone);
        station.setLatitude(latitude);
        station.setLongitude(116.4605);
        return station;
    }
}
