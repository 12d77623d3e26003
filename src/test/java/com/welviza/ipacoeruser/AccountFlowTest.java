/*
 * Drives the account screens of the app inside Robolectric against BackendServer, clicking views
 * as a user would and launching each started activity with AppRun.follow. Each test begins with a
 * fresh mobile or a user signed up through AppRun. It walks one path: code login, sign-up,
 * forgotten password, profile password change, or menu logout. It then checks what the app left in
 * the default preferences, in the Common statics and on the server. The app and the test share
 * those preferences and statics, so setUp resets them before every test.
 */
package com.welviza.ipacoeruser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;

import org.json.JSONObject;

import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.BackendServer;

/** The account jobs, run as a user does against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {
    /**
     * Added to the microsecond clock in newMobile and raised on each call, so two numbers made
     * within the same microsecond still differ.
     */
    static int count;

    /**
     * The app's default preference store, the same one that AppRun.signUpNewUser and the app's
     * screens write; the assertions read the session back from it.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        AppRun.prepare();
        // Clearing the session statics keeps values from an earlier test from satisfying the
        // checks of a later one.
        Common.Mobile = "";
        Common.AppToken = "";
        Common.device_token = "";
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        RuntimeEnvironment.getApplication().getSharedPreferences("intro", 0).edit().putBoolean("is_showed", true).commit();
        // Location starts granted; signUpWithSmsCodeCreatesTheUser denies it again to take the
        // permission-request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static String newMobile() {
        // Microseconds plus the counter, taken mod 10^7 and zero-padded to seven digits:
        // 5,000,123,456 µs gives 123456, so the number is "09360123456". The "0936" prefix keeps
        // these numbers apart from AppRun's "0935" ones.
        return String.format("0936%07d", (System.nanoTime() / 1000 + count++) % 10000000);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Polls the server for the last code it issued to this mobile for up to 10 s; returns null if
     * none arrives in that time.
     */
    static String code(String mobile) {
        String[] c = new String[1];
        // waitFor also advances the main looper, so the app's pending send request and its
        // callbacks run while this waits. The one-slot array carries the value out of the lambda.
        AppRun.waitFor(() -> (c[0] = BackendServer.latestCode(mobile)) != null, 10000);
        return c[0];
    }

    /** Mobile entry -> "recover" -> LoginActivity sends the code; mobile + code logs in. */
    @Test
    public void codeSentBySmsLogsInAndStoresTheUser() throws Exception {
        JSONObject user = AppRun.signUpNewUser();
        String mobile = user.getString("mobile");
        // signUpNewUser left a logged-in session; wiping it here means every value checked below
        // can only come from this login.
        prefs.edit().clear().commit();
        Common.Mobile = "";
        Common.AppToken = "";

        Activity entry = Robolectric.buildActivity(RecoverPasswordActivity.class).setup().get();
        type(entry, R.id.edit_mobile, mobile);
        entry.findViewById(R.id.recover_password_btn).performClick();
        // Waits up to 2 s for the activity the entry screen starts; the username check shows the
        // login screen was filled with the number typed on the entry screen.
        LoginActivity login = AppRun.follow(2000);
        assertNotNull(login);
        assertEquals(mobile, ((EditText) login.findViewById(R.id.edit_username)).getText().toString());
        String code = code(mobile);

        type(login, R.id.edit_password, code);
        login.findViewById(R.id.btnSignIn).performClick();
        // Sign-in needs a network round trip, so the wait here is 10 s rather than 2 s.
        Activity hub = AppRun.follow(10000);
        assertTrue(hub instanceof HomeUserInformationActivity);
        assertEquals(user.getString("id"), prefs.getString("id", ""));
        assertEquals(user.getString("name"), prefs.getString("name", ""));
        assertEquals(mobile, prefs.getString("username", ""));
        assertEquals(mobile, prefs.getString("mobile", ""));
        assertEquals(user.getString("share_key"), prefs.getString("share_key", ""));
        assertEquals(user.getString("image"), prefs.getString("userImage", ""));
        assertEquals("1", prefs.getString("isLogin", ""));
        // The server's wallet_amount must have been copied into Common.MoneyAmount as an int.
        assertEquals(user.getInt("wallet_amount"), Common.MoneyAmount);
        assertTrue(Common.AppToken.length() > 0);
        // Common.setDevice_token ran: it read the install's token and posted it with the new session
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Common.device_token);
    }

    /** "sign up" -> one-time code -> RegisterActivity -> the server creates the user -> HomeActivity. */
    @Test
    public void signUpWithSmsCodeCreatesTheUser() {
        // a new user has not granted location: the code screen asks for it, and the code goes out on "resend" after 60 s
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // A number never signed up, so the server holds no code for it yet.
        String mobile = newMobile();
        Activity entry = Robolectric.buildActivity(RecoverPasswordActivity.class).setup().get();
        type(entry, R.id.edit_mobile, mobile);
        entry.findViewById(R.id.signup_btn).performClick();
        Activity otp = AppRun.follow(2000);
        assertTrue(otp instanceof OneTimePasswordActivity);
        // Robolectric records a permission request as a started intent with this action, so it
        // must be the next thing the screen started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", AppRun.nextStarted().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);   // the user allows it
        // Nothing has been sent yet: the code only goes out through the resend link.
        assertEquals(null, BackendServer.latestCode(mobile));
        // Moves the main looper's clock 61 s ahead, a second past the 60 s wait, so the resend
        // link is active when clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        otp.findViewById(R.id.txt_resend_sms).performClick();
        type(otp, R.id.edit_one_time_pass, code(mobile));
        otp.findViewById(R.id.txtSubmit).performClick();
        Activity register = AppRun.follow(2000);
        assertTrue(register instanceof RegisterActivity);

        type(register, R.id.edit_name, "Sara Ahmadi");
        type(register, R.id.edit_password, "246810");
        type(register, R.id.edit_repeat_password, "246810");
        ((CheckBox) register.findViewById(R.id.accept)).setChecked(true);
        register.findViewById(R.id.signup_btn).performClick();
        Activity home = AppRun.follow(10000);
        assertTrue(home instanceof HomeActivity);
        // The "?" default makes a missing id fail instead of matching an empty string.
        assertEquals(BackendServer.userId(mobile), prefs.getString("id", "?"));
        assertEquals("Sara Ahmadi", prefs.getString("name", ""));
        assertEquals(mobile, prefs.getString("username", ""));
        assertTrue(Common.AppToken.length() > 0);
    }

    /** "forgot password" -> code + new password -> LoginActivity, where the new password logs in. */
    @Test
    public void forgotPasswordSetsANewOneThatLogsIn() throws Exception {
        String mobile = AppRun.signUpNewUser().getString("mobile");
        // Logs the fresh user out locally, so the code screen and the login that follow start
        // without a session.
        prefs.edit().clear().commit();
        Common.Mobile = "";
        Activity entry = Robolectric.buildActivity(RecoverPasswordActivity.class).setup().get();
        type(entry, R.id.edit_mobile, mobile);
        entry.findViewById(R.id.tv_forgot_password).performClick();
        Activity otp = AppRun.follow(2000);
        assertTrue(otp instanceof OneTimePasswordActivity);
        type(otp, R.id.edit_one_time_pass, code(mobile));
        // The new password is typed on the same screen as the code and goes to the server with it.
        type(otp, R.id.edit_pass, "135791");
        otp.findViewById(R.id.txtSubmit).performClick();
        LoginActivity login = AppRun.follow(10000);
        assertNotNull(login);

        type(login, R.id.edit_password, "135791");
        login.findViewById(R.id.btnSignIn).performClick();
        assertTrue(AppRun.follow(10000) instanceof HomeUserInformationActivity);
        // The stored password is the new one, which shows that login saved what was typed.
        assertEquals("135791", prefs.getString("password", ""));
    }

    /** Menu header -> profile -> change password -> the server takes the new password. */
    @Test
    public void profileChangesThePassword() throws Exception {
        JSONObject user = AppRun.signUpNewUser();
        String mobile = user.getString("mobile");
        // signUpNewUser stored a session, so the hub can be built directly; opening the slide menu
        // makes its right menu view and the user header clickable.
        Activity hub = Robolectric.buildActivity(HomeUserInformationActivity.class).setup().get();
        hub.findViewById(R.id.layout_slidemenu).performClick();
        ((HomeUserInformationActivity) hub).resideMenu.getRightMenuView().findViewById(R.id.layout_user).performClick();
        Activity profile = AppRun.follow(2000);
        assertTrue(profile instanceof UserProfileActivity);
        // visibleTexts gathers the shown TextView texts in layout order; containsAll only checks
        // that the name and the mobile appear somewhere.
        assertTrue(AppRun.visibleTexts(profile.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList(user.getString("name"), mobile)));

        profile.findViewById(R.id.btn_profile_change_password).performClick();
        Activity change = AppRun.follow(2000);
        assertTrue(change instanceof NewPasswordActivity);
        type(change, R.id.edt_change_password, "998877");
        type(change, R.id.edt_change_password_confirm, "998877");
        change.findViewById(R.id.layout_change_password).performClick();
        // The test uses the stored password being emptied as the sign that the change finished;
        // the "x" default makes a missing key fail.
        assertTrue(AppRun.waitFor(() -> prefs.getString("password", "x").isEmpty(), 10000));
        // A direct login POST with the new password must answer status "success", which proves the
        // server took the change.
        assertEquals("success", new JSONObject(AppRun.post(Url.loginUrl, "username", mobile, "password", "998877",
                "app_token", Url.token_app)).getString("status"));
    }

    /** Menu "change password" opens the code screen; "log out" with its confirm clears the user. */
    @Test
    public void menuChangePasswordAndLogOut() throws Exception {
        AppRun.signUpNewUser();
        HomeUserInformationActivity hub = Robolectric.buildActivity(HomeUserInformationActivity.class).setup().get();
        hub.findViewById(R.id.layout_slidemenu).performClick();
        hub.resideMenu.getRightMenuView().findViewById(R.id.layout_cahnge_password).performClick();
        Activity otp = AppRun.follow(2000);
        assertTrue(otp instanceof OneTimePasswordActivity);
        // The extra tells the code screen which job it is doing.
        assertEquals("ChangePassword", otp.getIntent().getStringExtra("ActivityName"));

        // The menu is opened again before choosing log out.
        hub.findViewById(R.id.layout_slidemenu).performClick();
        hub.resideMenu.getRightMenuView().findViewById(R.id.layout_footer_logout).performClick();
        // Log out raises a confirm dialog; pressing its positive button goes through with it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.follow(2000) instanceof RecoverPasswordActivity);
        // Every preference key is gone, not only the session keys.
        assertTrue(prefs.getAll().isEmpty());
    }
}
