/*
 * Drives the SMS-code login screen under Robolectric against a local backend server that runs for
 * the test class. It also gives the other screen tests the shared server, a way to take that
 * server offline, and a full login routine. The class rule starts the server into the static field
 * before the first test and closes it after the last; offline() swaps it out and back. logIn types
 * the number, requests a code, reads the code the server recorded for that number, ticks the
 * agreement and submits, then returns whatever screen was started. The tests cover a new user, a
 * verified then disabled user, a failed code request and the input checks.
 */
package com.jalnovia.report.activity;

import static com.jalnovia.android.push.PushTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnovia.report.R;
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
 * Login by SMS code against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Used by every test here and, through the shared rule, by the other screen tests. It is set
     * by the rule and replaced by offline(), so read it when needed rather than holding an earlier
     * value.
     */
    static BackendServer backend;

    /** The backend stand-in, running for the whole of a test class that takes this rule. */
    @ClassRule
    public static final ExternalResource BACKEND = new ExternalResource() {
        @Override
        protected void before() throws Exception {
            // A new server for each class that runs the rule, listening on BackendServer.PORT, so
            // only one can be bound at a time.
            backend = new BackendServer(BackendServer.PORT, "stubs/backend-key.p12").start();
        }

        @Override
        protected void after() {
            // Frees the port after the last test of the class.
            backend.close();
        }
    };

    /** The backend out of reach while the steps run, as without a network; then back. */
    public static void offline(Runnable steps) throws Exception {
        // Closing frees the port, so requests made inside steps fail as they would without a
        // network.
        backend.close();
        try {
            steps.run();
        } finally {
            // Restarted in finally, so the later tests keep a server even when steps throw; the
            // field then points at the new instance.
            backend = new BackendServer(BackendServer.PORT, "stubs/backend-key.p12").start();
        }
    }

    /**
     * Replaces the whole text of the field, which runs the screen's text listeners as typing
     * would.
     */
    private static void type(LoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /** Asks for a code, types it and logs in; returns the screen the login opened, if any. */
    static Intent logIn(LoginActivity login, String mdn) {
        type(login, R.id.et_phone, mdn);
        TextView getCode = login.findViewById(R.id.tv_get_verify_code);
        getCode.performClick();
        // Waits, with a limit of 10, until the server holds a code for this number and the button
        // shows its countdown text. Both must be true before the code can be typed.
        await(() -> backend.smsCode(mdn) != null && getCode.getText().toString().endsWith("秒后重新获取"), 10);
        // A started countdown leaves the button disabled.
        assertFalse(getCode.isEnabled());
        // Types the very code the server recorded, so any failure of the login below comes from
        // something other than the code.
        type(login, R.id.et_verify_code, backend.smsCode(mdn));
        ((CheckBox) login.findViewById(R.id.cb_agree_protocol)).setChecked(true);
        // The agreement box was ticked just before; without it the screen refuses with the
        // agreed_protocol toast, as the input test shows.
        login.findViewById(R.id.tv_login).performClick();
        // Ends on success, when the screen finishes, or on refusal, when a toast appears.
        await(() -> login.isFinishing() || ShadowToast.getLatestToast() != null, 10);
        // Null when the login started no screen, as for a refused account.
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void aNewUserLogsInAndIsSentToRealNameVerification() {
        // setup() takes the activity through create, start and resume, so its views are ready for
        // clicks.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Stored before login so the test can see the login pass this id on to the server.
        PreferenceUtil.saveWoPushClientId(login, "PUSHCLIENT0123456789ABCDEF");
        Intent next = logIn(login, "13800138000");
        // A user the server did not know lands on real-name verification.
        assertEquals(IdVerifyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(backend.user("13800138000").id, PreferenceUtil.getAuthor(login).userId);
        // The id may reach the server only after the login screen has finished, so the test waits
        // for it.
        await(() -> "PUSHCLIENT0123456789ABCDEF".equals(backend.user("13800138000").pushClientId), 10);
    }

    @Test
    public void aVerifiedUserGoesToTheReportFormAndADisabledOneIsRefused() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This first login only creates the user on the server.
        logIn(first, "13900139000");
        // Marks the user as verified directly in the server's record, for the next login to read.
        backend.user("13900139000").statusId = "PARTY_ENABLED";
        // Drops the stored login so the next screen starts logged out.
        PreferenceUtil.deleteAuthor(first);
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = logIn(second, "13900139000");
        // A verified user goes straight to the report form, and the app records the verification
        // locally.
        assertEquals(IWillReportPermistionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PreferenceUtil.isIdVerified(second));

        // Disabling on the server turns the next login into a refusal with the forbid toast and no
        // next screen.
        backend.disable("13900139000");
        PreferenceUtil.deleteAuthor(second);
        LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(logIn(third, "13900139000"));
        assertEquals(third.getString(R.string.forbid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutANetworkTheCodeRequestShowsAnErrorAndCanBeTriedAgain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, "13800138333");
        TextView getCode = login.findViewById(R.id.tv_get_verify_code);
        // Both the click and the wait for the network error toast run while the server is down,
        // before it comes back.
        offline(() -> {
            getCode.performClick();
            await(() -> "网络异常,请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 10);
        });
        // as after a refused request: again once the countdown is over
        assertTrue(getCode.getText().toString().endsWith("秒后重新获取"));
    }

    @Test
    public void incompleteOrWrongInputIsRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Checks run in order, phone first, so an empty form reports the missing number.
        login.findViewById(R.id.tv_login).performClick();
        assertEquals(login.getString(R.string.please_input_phone), ShadowToast.getTextOfLatestToast());
        // A number starting with 2 is flagged as it is typed, before any button is pressed.
        type(login, R.id.et_phone, "23800138000");
        assertEquals(login.getString(R.string.phone_input_error), ShadowToast.getTextOfLatestToast());
        // The code request checks the format again and refuses with its own message.
        login.findViewById(R.id.tv_get_verify_code).performClick();
        assertEquals(login.getString(R.string.phone_format_error), ShadowToast.getTextOfLatestToast());
        // With a phone entered, login next wants the code and then the agreement.
        login.findViewById(R.id.tv_login).performClick();
        assertEquals(login.getString(R.string.please_input_verify_code), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_verify_code, "000000");
        login.findViewById(R.id.tv_login).performClick();
        assertEquals(login.getString(R.string.agreed_protocol), ShadowToast.getTextOfLatestToast());

        // a code the server did not send
        type(login, R.id.et_phone, "13700137000");
        ((CheckBox) login.findViewById(R.id.cb_agree_protocol)).setChecked(true);
        // Passes the local checks with a code the server never sent, so the refusal comes from the
        // server.
        login.findViewById(R.id.tv_login).performClick();
        await(() -> "验证失败".equals(ShadowToast.getTextOfLatestToast()), 10);
        assertFalse(login.isFinishing());
        // A failed login leaves the stored token as an empty string, not null.
        assertEquals("", PreferenceUtil.getAuthor(login).access_token);
    }
}
