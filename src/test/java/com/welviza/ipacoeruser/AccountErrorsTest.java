/*
 * Robolectric tests that the account screens refuse bad input on their own, before any request is
 * sent. They also check that the screens show the backend's refusals for a wrong password, a wrong
 * one-time code and a mobile that is already registered. Each test builds activities with
 * Robolectric and types into their fields through AccountFlowTest.type. It reads the outcome from
 * a toast, the info panel's subtitle or the rlMainView title.
 */
package com.welviza.ipacoeruser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The refusals the account screens check themselves, and the server's refusals they show. */
@RunWith(RobolectricTestRunner.class)
public class AccountErrorsTest {
    static final String ENTER_MOBILE = "لطفا شماره همراه خود را وارد نمایید.";

    @Before
    public void setUp() {
        AppRun.prepare();
        // Common's fields are static and outlive each test in the same process, so they are
        // cleared here.
        Common.Mobile = "";
        Common.UserName = "";
        Common.AppToken = "";
        // Presets is_showed in the "intro" preferences before any screen is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("intro", 0).edit().putBoolean("is_showed", true).commit();
        // Granting both location permissions makes checkSelfPermission pass, which GPSTracker
        // requires before it asks for a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String latestPanel() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown, the latest one is closed, or it has no
        // subtitle view, so a test can tell "no panel" apart from "a panel with other text".
        TextView subtitle = d == null || !d.isShowing() ? null : d.findViewById(R.id.subtitle);
        return subtitle == null ? null : subtitle.getText().toString();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void emptyMobileIsRefused() {
        Activity entry = Robolectric.buildActivity(RecoverPasswordActivity.class).setup().get();
        for (int button : new int[]{R.id.recover_password_btn, R.id.signup_btn, R.id.tv_forgot_password}) {
            // Reset for each button, so the assertion sees the toast from this click and not one
            // left by the previous button.
            ShadowToast.reset();
            entry.findViewById(button).performClick();
            assertEquals(ENTER_MOBILE, ShadowToast.getTextOfLatestToast());
            // AppRun.follow yields no activity, showing the refusal kept the user on this screen.
            assertNull(AppRun.follow(300));
        }

        // A non-empty Common.Mobile shows that the login form checks its own username field, not
        // the shared value.
        Common.Mobile = "09350000000";
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AccountFlowTest.type(login, R.id.edit_username, "");
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.rlMainView).getVisibility());
        assertEquals(str(R.string.please_enter_mobile), text(login, R.id.tvTitle));
    }

    @Test
    public void loginRefusesShortAndWrongPasswords() throws Exception {
        Common.Mobile = AppRun.signUpNewUser().getString("mobile");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Four characters trip the local length check, and the main view shows password_length.
        AccountFlowTest.type(login, R.id.edit_password, "1234");
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.rlMainView).getVisibility());
        assertEquals(str(R.string.password_length), text(login, R.id.tvTitle));

        // Eight characters pass the local check, so this refusal must come from the server;
        // waitFor polls for up to 10000 ms for the panel.
        AccountFlowTest.type(login, R.id.edit_password, "11111111");
        login.findViewById(R.id.btnSignIn).performClick();
        assertTrue(AppRun.waitFor(() -> "رمز عبور یا کد تایید اشتباه است".equals(latestPanel()), 10000));
        assertNull(AppRun.follow(300));
    }

    /** The server checks the code it sent: a wrong one fails the sign-up and the password change. */
    @Test
    public void oneTimeCodeEmptyOrWrongIsRefused() throws Exception {
        String mobile = AccountFlowTest.newMobile();
        Common.Mobile = Common.UserName = mobile;
        Activity otp = Robolectric.buildActivity(OneTimePasswordActivity.class,
                new android.content.Intent().putExtra("ActivityName", "SighnUp")).setup().get();
        AccountFlowTest.code(mobile);
        // The code field is still empty here, so the form refuses before calling the server.
        otp.findViewById(R.id.txtSubmit).performClick();
        assertEquals(str(R.string.one_time_pass_val), latestPanel());

        // A wrong code still moves on to the register form, so the code is checked only when the
        // sign-up is sent.
        AccountFlowTest.type(otp, R.id.edit_one_time_pass, "000000");
        otp.findViewById(R.id.txtSubmit).performClick();
        Activity r = AppRun.follow(2000);
        AccountFlowTest.type(r, R.id.edit_name, "Ali Rezaei");
        AccountFlowTest.type(r, R.id.edit_password, "123456");
        AccountFlowTest.type(r, R.id.edit_repeat_password, "123456");
        ((CheckBox) r.findViewById(R.id.accept)).setChecked(true);
        r.findViewById(R.id.signup_btn).performClick();
        assertTrue(AppRun.waitFor(() -> "کد تایید اشتباه است".equals(latestPanel()), 10000));
        // No account exists for the mobile after the refused sign-up.
        assertNull(stubserver.BackendServer.userId(mobile));

        // The password-change path gets the same wrong code, this time for an existing account.
        Common.Mobile = AppRun.signUpNewUser().getString("mobile");
        Activity change = Robolectric.buildActivity(OneTimePasswordActivity.class,
                new android.content.Intent().putExtra("ActivityName", "ChangePassword")).setup().get();
        AccountFlowTest.type(change, R.id.edit_one_time_pass, "000000");
        AccountFlowTest.type(change, R.id.edit_pass, "135791");
        change.findViewById(R.id.txtSubmit).performClick();
        assertTrue(AppRun.waitFor(() -> "کد تایید اشتباه است".equals(latestPanel()), 10000));
        assertNull(AppRun.follow(300));
    }

    /** Fills a fresh register form, submits it and returns the text of the panel it shows. */
    static String register(String name, String pass, String repeat, boolean accept) {
        Activity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        AccountFlowTest.type(r, R.id.edit_name, name);
        AccountFlowTest.type(r, R.id.edit_password, pass);
        AccountFlowTest.type(r, R.id.edit_repeat_password, repeat);
        ((CheckBox) r.findViewById(R.id.accept)).setChecked(accept);
        r.findViewById(R.id.signup_btn).performClick();
        // Lets posted UI work run for 100 ms, so the panel or title is set before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(AppRun.follow(300));
        // The info panel is checked before the main view; null means neither showed a message.
        return r.findViewById(R.id.layout_info_panel).getVisibility() == View.VISIBLE ? text(r, R.id.subtitle)
                : r.findViewById(R.id.rlMainView).getVisibility() == View.VISIBLE ? text(r, R.id.tvTitle) : null;
    }

    @Test
    public void registerRefusesBadFormsAndATakenMobile() throws Exception {
        Common.UserName = Common.Mobile = AccountFlowTest.newMobile();
        // Each case breaks one rule: "Ali" is too short a name while "Ali Rezaei" passes, "12345"
        // is one character short of the six that pass, the two passwords differ, or the terms box
        // is unchecked.
        assertEquals(str(R.string.please_min_name), register("Ali", "123456", "123456", true));
        assertEquals(str(R.string.password_length), register("Ali Rezaei", "12345", "12345", true));
        assertEquals(str(R.string.password_confirm), register("Ali Rezaei", "123456", "123457", true));
        assertEquals("شرایط و قوانین را حتما باید پذیرفته شود", register("Ali Rezaei", "123456", "123456", false));
        // None of the refused forms created an account.
        assertNull(stubserver.BackendServer.userId(Common.Mobile));

        Common.UserName = Common.Mobile = AppRun.signUpNewUser().getString("mobile");
        // The form is valid, so only the server can refuse it, because the mobile is already
        // taken.
        register("Ali Rezaei", "123456", "123456", true);
        assertTrue(AppRun.waitFor(() -> "این شماره موبایل قبلا ثبت شده است".equals(latestPanel()), 10000));
    }

    @Test
    public void newPasswordRefusesShortOrMismatched() throws Exception {
        JSONObject user = AppRun.signUpNewUser();
        Activity change = Robolectric.buildActivity(NewPasswordActivity.class).setup().get();
        // Each row holds the password, its confirmation and the panel text expected.
        String[][] cases = {{"12345", "12345", "رمز عبور باید بیش از 6 کاراکتر داشته باشد!"},
                {"123456", "654321", "رمزعبورهای وارد شده برابر نیست!"}};
        for (String[] c : cases) {
            AccountFlowTest.type(change, R.id.edt_change_password, c[0]);
            AccountFlowTest.type(change, R.id.edt_change_password_confirm, c[1]);
            change.findViewById(R.id.layout_change_password).performClick();
            assertEquals(c[2], latestPanel());
        }
        // The account still logs in with secret9, so neither refused form changed the password.
        assertEquals("success", new JSONObject(AppRun.post(Url.loginUrl, "username", user.getString("mobile"),
                "password", "secret9", "app_token", Url.token_app)).getString("status"));
    }
}
