/*
 * Fills in and sends the report form under Robolectric against the shared local backend server,
 * and holds helpers that the other screen tests reuse. The helpers act as outside parts would:
 * they click the picker's popup menu, deliver chosen files through the picker's result listener
 * and answer permission prompts. They also reach into a screen's search objects by reflection to
 * set the phone geocoder's answers before simulating a GPS fix. The full test checks what the
 * server stored for the case; the others cover the photo grid with deletion and the form's
 * refusals.
 */
package com.jalnovia.report.activity;

import static com.jalnovia.android.push.PushTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalnovia.report.R;
import com.jalnovia.report.application.NetworkApplication;
import com.jalnovia.report.util.PreferenceUtil;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGeocoder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stub.backend.BackendServer;

/**
 * The report form: time, place, a photo and a video, sent to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportFormTest {

    /**
     * The same rule object as LoginTest, so one server serves all three classes in turn.
     */
    @ClassRule
    public static final ExternalResource BACKEND = LoginTest.BACKEND;

    /**
     * Overloads that read text from a screen or from a dialog's content by id.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** What the picker would hand back: the chosen file. */
    static void pick(File file) {
        // The listener the app set when it launched the picker, so a launch through choose() must
        // come before this call.
        OnResultCallbackListener<LocalMedia> app = SelectorProviders.getInstance().getSelectorConfig().onResultCallListener;
        // Idling first lets the launch finish on the main thread before the result is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        LocalMedia media = new LocalMedia();
        // Both paths name the same file; the deletion test later compares getRealPath.
        media.setPath(file.getPath());
        media.setRealPath(file.getPath());
        // The result is a one-element mutable list.
        app.onResult(new ArrayList<>(Collections.singletonList(media)));
        // Idles again so the screen's updates after the result are done before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small JPEG picture at that path. */
    static void image(File file) throws Exception {
        // Creates missing parent directories; the result is not checked, and a failure surfaces
        // when the stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 bitmap written as JPEG at quality 90 gives a small real picture file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * The option of the latest popup menu (0 camera, 1 album or files). The picker ignores a launch
     * within 600 ms of its last one, which Robolectric's clock, started again for each test, could
     * be.
     */
    static void choose(int option) throws Exception {
        // Reflection on the picker's private static lastClickTime; if that field is renamed, this
        // throws NoSuchFieldException.
        Field lastLaunch = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastLaunch.setAccessible(true);
        // Half of Long.MIN_VALUE keeps the current time minus this value positive and huge, so no
        // launch counts as within 600 ms; Long.MIN_VALUE itself would overflow that subtraction to
        // a negative number.
        lastLaunch.set(null, Long.MIN_VALUE / 2);
        // The popup is looked up on the application, so a popup must have been shown just before;
        // option is the child index in its content view.
        Application app = RuntimeEnvironment.getApplication();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(option).performClick();
    }

    /** The phone's Geocoder behind a Baidu search stand-in (GeoCoder, PoiSearch) held in owner's field. */
    static ShadowGeocoder geocoder(Object owner, String field) throws Exception {
        // Two levels of reflection: the owner's field holds the search object, and that object's
        // own field geocoder holds the android.location.Geocoder it asks.
        Field search = owner.getClass().getDeclaredField(field);
        search.setAccessible(true);
        Object stand = search.get(owner);
        Field geocoder = stand.getClass().getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        // The shadow lets a test set the addresses that this geocoder returns.
        return shadowOf((Geocoder) geocoder.get(stand));
    }

    /**
     * The phone's geocoder knows the place, and the phone gets its fix there; owner: the screen
     * that reverse geocodes with its GeoCoder "mSearch".
     */
    static void fixAt(Object owner, String place, double latitude, double longitude) throws Exception {
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, place);
        // Set before the fix is sent, so it is ready for any lookup the fix starts.
        geocoder(owner, "mSearch").setFromLocation(Collections.singletonList(address));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time, as a new fix would be.
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to the listeners registered on the shadowed LocationManager.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    @Test
    public void aReportWithTimePlacePhotoAndVideoReachesThePolice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginTest.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13300133000");
        // Marked verified so the form sends the report rather than turning to login.
        PreferenceUtil.saveIsIdVerified(app, true);
        // agreed to at the first start, so the third-party setup has run
        ((NetworkApplication) app).initThird();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An enabled GPS provider lets the form receive the simulated fix.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        IWillReportPermistionActivity form = Robolectric.buildActivity(IWillReportPermistionActivity.class).setup().get();
        fixAt(form, "北京市东城区东长安街", 39.9042, 116.4074);
        // The location label fills once the reverse lookup answers.
        await(() -> "北京市东城区东长安街".equals(text(form, R.id.tv_case_happen_location)), 10);

        form.findViewById(R.id.ll_case_happen_time).performClick();
        // The form asks for the time through startActivityForResult; that intent starts the picker
        // screen here by hand.
        Intent pickTime = shadowOf(form).getNextStartedActivityForResult().intent;
        DateTimePickerActivity picker = Robolectric.buildActivity(DateTimePickerActivity.class, pickTime).setup().get();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2026, 0, 15);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(8);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(30);
        // Confirming sets the picker's result code and intent, which are then delivered to the
        // form as the system would.
        picker.findViewById(R.id.tv_confirm_date_time).performClick();
        shadowOf(form).receiveResult(pickTime, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // DatePicker months start at 0, so month 0 appears as 01 in the form's yyyy-MM-dd HH:mm
        // text.
        assertEquals("2026-01-15 08:30", text(form, R.id.tv_case_happen_time));

        File photo = new File(app.getExternalFilesDir(null), "scene.jpg");
        image(photo);
        GridView photos = form.findViewById(R.id.noScrollgridview);
        photos.performItemClick(null, 0, 0);
        choose(1);
        pick(photo);
        // The chosen photo plus the add slot.
        assertEquals(2, photos.getAdapter().getCount());

        File video = new File(app.getExternalFilesDir(null), "scene.mp4");
        // A few bytes are enough, since the test checks only the file name the server receives.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        form.findViewById(R.id.iv_add_video).performClick();
        // The video popup uses option 0 here.
        choose(0);
        pick(video);

        ((EditText) form.findViewById(R.id.et_description)).setText("路口有人打架");
        form.findViewById(R.id.tv_call_110_now).performClick();
        // Confirms the send dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        // Waits, with a longer limit of 15, until the server lists a case for this phone number.
        await(() -> !LoginTest.backend.cases("13300133000").isEmpty(), 15);
        BackendServer.Case sent = LoginTest.backend.cases("13300133000").get(0);
        assertEquals("路口有人打架", sent.description);
        assertEquals("2026-01-15 08:30", sent.timeOfCase);
        assertEquals("北京市东城区东长安街", sent.address);
        // The latitude arrives as text equal to the fix's value.
        assertEquals("39.9042", sent.latitude);
        assertEquals("scene.jpg", sent.images.get(0).getName());
        assertEquals("scene.mp4", sent.videos.get(0).getName());

        // The null check covers a latest dialog that has no txt_title yet, which text() would fail
        // on.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_title) != null
                && form.getString(R.string.sended).equals(text(ShadowDialog.getLatestDialog(), R.id.txt_title)), 10);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        // Confirming the sent dialog closes the form.
        assertTrue(form.isFinishing());
    }

    /** Grants what the screen asked for last, as the user would in the system prompt. */
    static void grantAsked(android.app.Activity screen) {
        // Null if the screen never asked, and the next line then throws a NullPointerException.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Granting on the application makes later permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A zero-filled array reports PERMISSION_GRANTED, which is 0, for each requested
        // permission.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // Idles so whatever the screen starts after the grant is done before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCameraPhotoJoinsTheAlbumPicksAndADeletedOneIsNoLongerPicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((NetworkApplication) app).initThird();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IWillReportPermistionActivity form = Robolectric.buildActivity(IWillReportPermistionActivity.class).setup().get();
        File album = new File(app.getExternalFilesDir(null), "album.jpg");
        File camera = new File(app.getExternalFilesDir(null), "camera.jpg");
        image(album);
        image(camera);
        GridView photos = form.findViewById(R.id.noScrollgridview);
        photos.performItemClick(null, 0, 0);
        choose(1);
        // Position 0 is the add slot; the album photo fills it.
        pick(album);
        // With one photo chosen, the add slot has moved to position 1.
        photos.performItemClick(null, 1, 0);
        choose(0);
        pick(camera);
        // Two photos and the add slot.
        assertEquals(3, photos.getAdapter().getCount());

        // Tapping a photo rather than the add slot asks to delete it; confirming removes the album
        // photo at position 0.
        photos.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        assertEquals(2, photos.getAdapter().getCount());
        // Position 1 is the add slot again; opening the album hands the current photos to the
        // picker.
        photos.performItemClick(null, 1, 0);
        choose(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's selected list holds only the camera photo, so the deleted one is no longer
        // preselected.
        List<LocalMedia> picked = SelectorProviders.getInstance().getSelectorConfig().getSelectedResult();
        assertEquals(1, picked.size());
        assertEquals(camera.getPath(), picked.get(0).getRealPath());
    }

    @Test
    public void anEmptyDescriptionAFutureTimeAndARefusedUploadAreRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // Verified but never logged in, so the send reaches the server without a token.
        PreferenceUtil.saveIsIdVerified(app, true);
        ((NetworkApplication) app).initThird();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        IWillReportPermistionActivity form = Robolectric.buildActivity(IWillReportPermistionActivity.class).setup().get();
        // An empty description is refused first, before any time or place is needed.
        form.findViewById(R.id.tv_call_110_now).performClick();
        assertEquals(form.getString(R.string.danger_description_cannot_be_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.ll_case_happen_time).performClick();
        DateTimePickerActivity picker = Robolectric.buildActivity(DateTimePickerActivity.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        // The first day of the first month of next year is always after today.
        java.util.Calendar next = java.util.Calendar.getInstance();
        next.add(java.util.Calendar.YEAR, 1);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(next.get(java.util.Calendar.YEAR), 0, 1);
        // The picker checks the date as it changes and toasts at once, without a confirm.
        assertEquals("您选择的时间不能超过当前时间", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // a place, but no token is stored: the server refuses the upload
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        // A fix with no geocoder answer set; the idle lets the form take it in.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.et_description)).setText("有人落水");
        form.findViewById(R.id.tv_call_110_now).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        // The refusal arrives asynchronously as the send_fail toast.
        await(() -> form.getString(R.string.send_fail).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10);
    }
}
