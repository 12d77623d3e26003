/*
 * Robolectric tests of the start-up screen's routes. With no stored credentials it goes through
 * LoginActivity and RecoverPasswordActivity to a one-time IntroActivity. A dismissed GPS prompt
 * still leads to LoginActivity. Stored credentials log in with no input and open
 * HomeUserInformationActivity.
 */
package com.welviza.ipacoeruser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welviza.ipacoeruser.utils.Common;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        AppRun.prepare();
        // Common.Mobile is static, so it is cleared to stop a value from an earlier test carrying
        // over.
        Common.Mobile = "";
    }

    @Test
    public void noStoredUserEndsOnMobileEntryWithIntroOnFirstRun() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // AppRun.follow returns the next screen started within the given milliseconds; the splash
        // delay gets 8000.
        Activity login = AppRun.follow(8000);
        assertTrue(login instanceof LoginActivity);
        Activity entry = AppRun.follow(2000);
        assertTrue(entry instanceof RecoverPasswordActivity);
        Activity intro = AppRun.follow(2000);
        assertTrue(intro instanceof IntroActivity);
        // The once-only check below relies on this is_showed flag in the "intro" preferences.
        assertTrue(intro.getSharedPreferences("intro", 0).getBoolean("is_showed", false));

        // the intro is shown once only
        Robolectric.buildActivity(RecoverPasswordActivity.class).setup();
        // With the flag already set, a new RecoverPasswordActivity starts nothing within 500 ms,
        // so follow yields null.
        assertEquals(null, AppRun.follow(500));
    }

    @Test
    public void dismissedGpsPromptStillGoesOn() {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertTrue(AppRun.follow(2000) instanceof LoginActivity);
    }

    @Test
    public void storedUserLogsInSilentlyAndOpensTheHub() throws Exception {
        JSONObject user = AppRun.signUpNewUser();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // clear() drops any id, name or login flag from earlier tests, so the checks below pass
        // only if the silent login writes them; commit() saves before the splash starts.
        prefs.edit().clear().putString("username", user.getString("mobile")).putString("password", "secret9").commit();
        // An empty token and an amount of -1 are markers that the login must overwrite.
        Common.AppToken = "";
        Common.MoneyAmount = -1;

        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity hub = AppRun.follow(10000);
        assertTrue(hub instanceof HomeUserInformationActivity);
        assertEquals(user.getString("id"), prefs.getString("id", ""));
        assertEquals(user.getString("name"), prefs.getString("name", ""));
        assertEquals(user.getString("mobile"), prefs.getString("mobile", ""));
        assertEquals(user.getString("share_key"), prefs.getString("share_key", ""));
        assertEquals("1", prefs.getString("isLogin", ""));
        assertEquals(user.getInt("wallet_amount"), Common.MoneyAmount);
        assertTrue(Common.AppToken.length() > 0);
        assertTrue(AppRun.visibleTexts(hub.getWindow().getDecorView()).contains(hub.getString(R.string.scr_hub_hello, user.getString("name"))));
    }
}
