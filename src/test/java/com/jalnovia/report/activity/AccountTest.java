/*
 * Runs the account screens against the BackendServer kept in LoginTest: BACKEND reuses that
 * class's rule, and backend() reads the same static field. Each test logs in through LoginActivity
 * with its own number, because the server lives for the whole class and keeps a record per user.
 * After each action the tests check the screen (toasts, finishing, the intent it started) and then
 * the fields the server stored for the user. loggedInWithExpiredToken orders its steps so that the
 * screen under test makes the first refused call.
 */
package com.jalnovia.report.activity;

import static com.jalnovia.android.push.PushTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovia.report.R;
import com.jalnovia.report.bean.Author;
import com.jalnovia.report.util.PreferenceUtil;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

/**
 * The account jobs against the backend stand-in: agreement pages, real-name verification,
 * profile fields and token refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Sharing LoginTest's rule object means the same server is set up around this class, and its
     * users stay available through backend().
     */
    @ClassRule
    public static final ExternalResource BACKEND = LoginTest.BACKEND;

    private static BackendServer backend() {
        return LoginTest.backend;
    }

    /** A user logged in through the login screen; returns the screen it led to. */
    private static Intent loggedIn(String mdn) {
        // The LoginActivity is built fresh for every login, so no state carries over from an
        // earlier screen.
        return LoginTest.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), mdn);
    }

    /**
     * As loggedIn, with an access token that has expired by the time a screen uses it. It expires
     * once the login's own push bind has been served: refused, that bind would start a refresh of
     * its own, and of two refreshes with one refresh token the later is refused and logs out.
     */
    private static void loggedInWithExpiredToken(String mdn) {
        // The user is null before its first login. Clearing a known user's pushClientId lets the
        // wait below tell a new bind from one left by an earlier login with the same number.
        if (backend().user(mdn) != null) {
            backend().user(mdn).pushClientId = null;
        }
        loggedIn(mdn);
        // Polls until this login's push bind has reached the server, with 10 as the limit.
        await(() -> backend().user(mdn).pushClientId != null, 10);
        // Tokens are expired only now, so the next call from a screen is the first one refused.
        backend().expireTokens(mdn);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void theAgreementPagesShowAndTheReportNotesAreAgreedTo() {
        Intent page = new Intent().putExtra("webvew_url", "https://www.app.example/html/UserProtocol.html")
                .putExtra("webvew_header_title", "用户协议");
        WebViewSimpleActivity simple = Robolectric.buildActivity(WebViewSimpleActivity.class, page).setup().get();
        assertEquals("用户协议", ((TextView) simple.findViewById(R.id.tv_header)).getText().toString());
        assertEquals("https://www.app.example/html/UserProtocol.html",
                shadowOf((WebView) simple.findViewById(R.id.wv_webview)).getLastLoadedUrl());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.rl_agree).performClick();
        // The intent started for a result is kept and reused for both answers, as if the user
        // opened the notes twice.
        Intent notes = shadowOf(login).getNextStartedActivityForResult().intent;
        // Disagree comes first, which checks that the login button stays disabled with the
        // unticked icon. Agree comes second, which checks that it turns enabled with the ticked
        // icon.
        for (int answer : new int[]{R.id.tv_disagree, R.id.tv_agree}) {
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, notes).setup().get();
            assertEquals("file:///android_asset/report_note.html", shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
            web.findViewById(answer).performClick();
            assertTrue(web.isFinishing());
            // Robolectric does not pass results between activities on its own, so the web screen's
            // result code and data are handed to the login screen here.
            shadowOf(login).receiveResult(notes, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
            boolean agreed = answer == R.id.tv_agree;
            assertEquals(agreed, login.findViewById(R.id.tv_login).isEnabled());
            // getCreatedFromResId reports which resource the drawable was loaded from, which is
            // how the set icon is told apart.
            assertEquals(agreed ? R.mipmap.agree_checked : R.mipmap.agree_nor,
                    shadowOf(((ImageView) login.findViewById(R.id.iv_aggree)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void realNameVerificationSavesTheContactAndOpensTheReportForm() {
        // The intent the login started is used to start the verification screen.
        Intent verify = loggedIn("13600136000");
        IdVerifyActivity screen = Robolectric.buildActivity(IdVerifyActivity.class, verify).setup().get();
        type(screen, R.id.et_name, "张三");
        type(screen, R.id.et_id_number, "11010519491231002X");
        type(screen, R.id.et_emergency_name, "李四");
        type(screen, R.id.et_emergency_phone, "13500135000");
        type(screen, R.id.et_common_address, "北京市东城区");
        // Submitting before ticking the agreement only shows a toast, and the server status stays
        // unauthenticated.
        screen.findViewById(R.id.tv_login).performClick();
        assertEquals(screen.getString(R.string.agreed_protocol), ShadowToast.getTextOfLatestToast());
        assertEquals("PARTY_NO_AUTHENTICATION", backend().user("13600136000").statusId);
        screen.findViewById(R.id.rl_agree).performClick();
        screen.findViewById(R.id.tv_login).performClick();
        // Polled because the request completes off the main thread and the screen finishes only
        // after it returns.
        await(screen::isFinishing, 10);
        assertEquals(IWillReportPermistionActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The local verified flag is checked along with the server's status and contact fields,
        // since both sides must change together.
        assertTrue(PreferenceUtil.isIdVerified(screen));
        BackendServer.User user = backend().user("13600136000");
        assertEquals("PARTY_ENABLED", user.statusId);
        assertEquals("李四", user.emergencyContactName);
        assertEquals("13500135000", user.emergencyContactPhone);
        assertEquals("北京市东城区", user.permanentAddress);
    }

    @Test
    public void aRefusedVerificationShowsVerifyFail() {
        IdVerifyActivity screen = Robolectric.buildActivity(IdVerifyActivity.class, loggedIn("13600136001")).setup().get();
        // A four-character ID number is refused on the screen itself with the format error toast.
        type(screen, R.id.et_id_number, "1234");
        screen.findViewById(R.id.tv_login).performClick();
        assertEquals(screen.getString(R.string.id_number_format_error), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_name, "张三");
        // Eighteen letters get past the check on the screen and reach the server, which refuses
        // them: the screen shows verify_fail, stays open, and the status stays unauthenticated.
        type(screen, R.id.et_id_number, "ABCDEFGHIJKLMNOPQR");
        screen.findViewById(R.id.rl_agree).performClick();
        screen.findViewById(R.id.tv_login).performClick();
        await(() -> screen.getString(R.string.verify_fail).equals(ShadowToast.getTextOfLatestToast()), 10);
        assertFalse(screen.isFinishing());
        assertEquals("PARTY_NO_AUTHENTICATION", backend().user("13600136001").statusId);
    }

    @Test
    public void aProfileFieldIsSavedAndShownInMyCenter() {
        loggedIn("13600136002");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ll_my_center).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The account name appears only after My center's profile request returns, so this waits
        // for it.
        await(() -> "13600136002".equals(((TextView) home.findViewById(R.id.tv_account_name)).getText().toString()), 10);
        home.findViewById(R.id.ll_common_address).performClick();
        Intent change = shadowOf(home).getNextStartedActivityForResult().intent;
        // 30001 is the value My center sends to ChatMyInfoActivity under this extra when the
        // common address row is clicked.
        assertEquals(30001, change.getIntExtra("my_center_fragment_2_change_info_activity_type", -1));
        ChangeMyInfoActivity screen = Robolectric.buildActivity(ChangeMyInfoActivity.class, change).setup().get();
        type(screen, R.id.et_common_address, "上海市黄浦区");
        screen.findViewById(R.id.tv_login).performClick();
        await(screen::isFinishing, 10);
        assertEquals("上海市黄浦区", backend().user("13600136002").permanentAddress);
        // Handing the result back is what lets Home show the new address. The idle lets the view
        // update it posts run.
        shadowOf(home).receiveResult(change, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("上海市黄浦区", ((TextView) home.findViewById(R.id.tv_common_address)).getText().toString());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndARefusedRefreshAsksForLogin() {
        loggedInWithExpiredToken("13600136003");
        Author first = PreferenceUtil.getAuthor(org.robolectric.RuntimeEnvironment.getApplication());
        // a fragment's call (My center) refreshes, and the fragment asks again
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ll_my_center).performClick();
        // A changed access token shows that the refresh happened. The wait below shows that the
        // fragment then repeated its request.
        await(() -> !first.access_token.equals(PreferenceUtil.getAuthor(home).access_token), 10);
        await(() -> "13600136003".equals(((TextView) home.findViewById(R.id.tv_account_name)).getText().toString()), 10);

        // and so does an activity's, which asks again too
        CaseChatTest.report("13600136003", "门口有人打架");
        // The stored author is removed before the next login, so this phase starts from a new
        // login and a newly expired token.
        PreferenceUtil.deleteAuthor(home);
        loggedInWithExpiredToken("13600136003");
        ListView records = Robolectric.buildActivity(ReportRecordActivity.class).setup().get().findViewById(R.id.lv_report_record);
        // One row means the records screen was refused, refreshed its token, and asked for the
        // page again.
        await(() -> CaseChatTest.rows(records) == 1, 10);

        PreferenceUtil.deleteAuthor(home);
        loggedInWithExpiredToken("13600136003");
        Author expired = PreferenceUtil.getAuthor(home);
        Intent change = new Intent().putExtra("my_center_fragment_2_change_info_activity_type", 30001);
        ChangeMyInfoActivity screen = Robolectric.buildActivity(ChangeMyInfoActivity.class, change).setup().get();
        type(screen, R.id.et_common_address, "广州市");
        screen.findViewById(R.id.tv_login).performClick();
        await(() -> !expired.access_token.equals(PreferenceUtil.getAuthor(screen).access_token), 10);
        // The refresh also replaces the refresh token, so the old one cannot be used a second
        // time.
        assertNotEquals(expired.refresh_token, PreferenceUtil.getAuthor(screen).refresh_token);

        // a refresh token the server no longer knows: log in again
        PreferenceUtil.saveAuthor(screen, new Author("gone", "gone", "PARTY_NO_AUTHENTICATION", 0, expired.userId));
        screen.findViewById(R.id.tv_login).performClick();
        await(() -> PreferenceUtil.getAuthor(screen).access_token.isEmpty(), 10);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns it.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null, 5);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
