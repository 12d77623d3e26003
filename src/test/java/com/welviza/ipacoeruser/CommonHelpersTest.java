/*
 * Checks the static helpers in Common one at a time: price rounding, the login and server error
 * panels, HTTP error handling, app lookup and the device-token upload task. Each call uses an
 * AboutUsActivity only as the context and host for dialogs. setUp clears the static mobile number
 * and device token that other tests may have left set. Dialog timeouts are checked by moving the
 * main looper just past two seconds in after2s, not by waiting.
 */
package com.welviza.ipacoeruser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.InternetInfoPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CommonHelpersTest {

    AboutUsActivity act;

    @Before
    public void setUp() {
        AppRun.prepare();
        Common.Mobile = "";
        Common.device_token = "";
        act = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * 2100 ms is just past the two seconds the panels stay up, so their dismiss timers have run.
     */
    private void after2s() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void totalPriceAddsShortDistanceChargeAndRoundsUpToThousands() {
        // The first case fits 12000 plus a charge of (5 − 3) × 1500 = 3000; in the second, 6 is
        // past 5, so 12400 only rounds up to 13000; a 0 threshold or an empty charge adds nothing.
        assertEquals(15000f, Common.getTotalPrice("12000", 3f, 5f, "1500", "0", 0), 0);
        assertEquals(13000f, Common.getTotalPrice("12400", 6f, 5f, "1500", "0", 0), 0);
        assertEquals(12000f, Common.getTotalPrice("12000", 3f, 0f, "1500", "0", 0), 0);
        assertEquals(12000f, Common.getTotalPrice("12000", 3f, 5f, "", "0", 0), 0);
    }

    @Test
    public void loginErrorDialogWordsInvalidLoginApartFromOtherErrors() {
        // "Invalid Login" gets its own title and text; any other message gets the recheck wording.
        Common.LoginMkError(act, "", "Invalid Login");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.invalid_login), text(d, R.id.txt_invalid_login));
        assertEquals(act.getString(R.string.correct_login_detail), text(d, R.id.txt_error_msg));
        // OK closes the dialog.
        d.findViewById(R.id.txtOk).performClick();
        assertFalse(d.isShowing());

        Common.LoginMkError(act, "", "failed");
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.recheck_your_login_detail_title), text(d, R.id.txt_invalid_login));
        assertEquals(act.getString(R.string.recheck_your_login_detail), text(d, R.id.txt_error_msg));
    }

    @Test
    public void hitMessageShowsForTwoSeconds() {
        Common.showMkHitMessage(act, "Pick a cab first");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Pick a cab first", text(d, R.id.subtitle));
        after2s();
        assertFalse(d.isShowing());
    }

    @Test
    public void errorPanelMapsServerCodesAndLogsOutOnlyOnOneAndFive() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        // Codes with their own text, plus free text that is shown as it is; none of these logs out
        // or starts a screen, and the stored id survives.
        String[][] mapped = {{"2", act.getString(R.string.enter_correct_login_detail)},
                {"15", act.getString(R.string.data_not_found)}, {"16", act.getString(R.string.data_not_found)},
                {"22", act.getString(R.string.dublicate_booking)}, {"plain text", "plain text"}};
        for (String[] m : mapped) {
            // The id is written again on each pass, so a log-out in any earlier pass would be
            // caught.
            prefs.edit().putString("id", "7").commit();
            Common.showMkError(act, m[0]);
            assertEquals(m[1], text(ShadowDialog.getLatestDialog(), R.id.subtitle));
            after2s();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(AppRun.nextStarted());
            assertEquals("7", prefs.getString("id", ""));
        }
        // Codes 1 and 5 show the code itself; after two seconds they start LoginActivity with
        // clear-top and new-task flags and remove the stored id.
        for (String code : new String[]{"1", "5"}) {
            prefs.edit().putString("id", "7").commit();
            Common.showMkError(act, code);
            assertEquals(code, text(ShadowDialog.getLatestDialog(), R.id.subtitle));
            after2s();
            Intent login = AppRun.nextStarted();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
            assertFalse(prefs.contains("id"));
        }
    }

    @Test
    public void httpErrorMessagesAreShownByKind() {
        // Every kind returns false except an unrecognised message, which returns true and shows
        // nothing.
        assertFalse(Common.ShowHttpErrorMessage(act, null));
        // null toasts a time-out text, and an empty string toasts as well, making two toasts.
        assertEquals("Server Time Out", ShadowToast.getTextOfLatestToast());
        assertFalse(Common.ShowHttpErrorMessage(act, ""));
        assertEquals(2, ShadowToast.shownToastCount());

        // A timeout opens InternetInfoPanel with its standard text, which closes from its OK
        // image.
        assertFalse(Common.ShowHttpErrorMessage(act, "Connect to 10.0.0.1 timed out"));
        InternetInfoPanel panel = (InternetInfoPanel) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.scr_internet_info_text), text(panel, R.id.txt_internet_info_text));
        panel.getIv_ok().performClick();
        assertFalse(panel.isShowing());
        // A failed connect shows a fixed network text in the same panel.
        assertFalse(Common.ShowHttpErrorMessage(act, "java.net: failed to connect to host"));
        assertEquals("network not available", text(ShadowDialog.getLatestDialog(), R.id.txt_internet_info_text));

        for (String e : new String[]{"Internal Server Error", "Request Timeout"}) {
            // HTTP server errors show their reason phrase in a plain panel.
            assertFalse(Common.ShowHttpErrorMessage(act, "HTTP " + e));
            assertEquals(e, text(ShadowDialog.getLatestDialog(), R.id.subtitle));
        }
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertTrue(Common.ShowHttpErrorMessage(act, "unknown call"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void appAvailabilityFollowsThePackageManager() {
        // The app's own package is installed; another package only counts once it has been added
        // to the shadow package manager.
        assertTrue(Common.isAppAvailable(act, act.getPackageName()));
        assertFalse(Common.isAppAvailable(act, "org.telegram.messenger"));
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        shadowOf(act.getPackageManager()).installPackage(telegram);
        assertTrue(Common.isAppAvailable(act, "org.telegram.messenger"));
    }

    @Test
    public void deviceTokenTaskKeepsTokenAndFlagsOnlyAnOkAnswer() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        // Building the task already stores the token in Common.
        Common.CallDeviceTaken task = new Common.CallDeviceTaken(act, "token-1");
        assertEquals("token-1", Common.device_token);
        task.execute();
        assertTrue(AppRun.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
        // With an ordinary token, the finished task leaves no id_device_token flag.
        assertFalse(prefs.contains("id_device_token"));

        // A task built with an HTTP 200 status line as its token ends with the flag stored as "1".
        new Common.CallDeviceTaken(act, "HTTP/1.1 200 OK").execute();
        assertTrue(AppRun.waitFor(() -> "1".equals(prefs.getString("id_device_token", "")), 5000));
    }
}
