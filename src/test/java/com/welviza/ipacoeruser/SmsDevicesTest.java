/*
 * Exercises the SMS device screens: SmsActivity lists the saved devices, and SmsSettingActivity
 * adds them and sends commands to a picked device. A command goes out through SmsManager only when
 * a device is picked, SEND_SMS is granted and the static credit Common.Sharge is above zero; sends
 * use up that credit. A failed send leaves the stored settings as they were. Devices are kept as a
 * JSON array under sendsms_json in default shared preferences. Sent messages are read from the
 * shadow of the default manager or of subscription 11 or 12, which setUp clears because those
 * managers outlive single tests.
 */
package com.welviza.ipacoeruser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welviza.ipacoeruser.utils.Common;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsDevicesTest {

    /**
     * Compared with panel subtitles: the first when credit is 0, the second when no device is
     * picked, the third when the send throws.
     */
    static final String NO_CREDIT = "اعتبار شارژ دستگاه شما به اتمام رسیده است لطفا با مدیریت تماس بگیرید.";
    static final String PICK_DEVICE = "لطفا  دستگاه را انتخاب کنید";
    static final String NOT_SENT = "ارسال پیامک انجام نشد، لطفا دوباره تلاش کنید";

    @Before
    public void setUp() throws Exception {
        AppRun.prepare();
        Common.Mobile = "";
        // Credit starts at 0, so commands are refused until a test raises it.
        Common.Sharge = 0;
        AppRun.signUpNewUser();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        // SmsManager instances live on between tests of one JVM
        for (SmsManager m : new SmsManager[]{SmsManager.getDefault(), SmsManager.getSmsManagerForSubscriptionId(11),
                SmsManager.getSmsManagerForSubscriptionId(12)}) sms(m).clearLastSentTextMessageParams();
    }

    @After
    public void tearDown() {
        // Reset again because Sharge is static and tests leave it above zero.
        Common.Sharge = 0;
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String panel() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Subtitle of the latest dialog, or null when none was shown.
        return d == null ? null : ((TextView) d.findViewById(R.id.subtitle)).getText().toString();
    }

    private static ShadowSmsManager sms(SmsManager manager) {
        return shadowOf(manager);
    }

    /** Saves a device in SmsSettingActivity as the user does and returns the SmsActivity it goes back to. */
    private static SmsActivity addDevice(SmsSettingActivity setting, String name, String phone, String pass) {
        type(setting, R.id.name, name);
        type(setting, R.id.phone, phone);
        type(setting, R.id.password, pass);
        // Saving goes back to SmsActivity, followed for up to 20 s, and the setting screen
        // finishes.
        setting.findViewById(R.id.sphone).performClick();
        SmsActivity list = AppRun.follow(20000);
        assertTrue(setting.isFinishing());
        return list;
    }

    private static SmsSettingActivity pickDevice(SmsActivity list, int position) {
        list.findViewById(R.id.btn_sms_setting).performClick();
        // The settings screen opens from the list's button.
        SmsSettingActivity setting = AppRun.follow(1000);
        Spinner spinner = setting.findViewById(R.id.spinner_phone);
        // Position 1 gives the device picked in these tests; the wait lasts until the selection
        // has filled jsonphone.
        spinner.setSelection(position);
        AppRun.waitFor(() -> setting.jsonphone != null, 2000);
        return setting;
    }

    @Test
    public void deviceIsAddedListedAndCommandGoesOutOnlyWithCredit() throws Exception {
        SubscriptionManager subs = RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class);
        // Two active SIMs with ids 11 and 12, so the choice of SIM decides which manager sends.
        shadowOf(subs).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(11).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).buildSubscriptionInfo());
        SmsActivity list = Robolectric.buildActivity(SmsActivity.class).setup().get();
        // With no devices yet, the empty message shows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.txt_no_device).getVisibility());
        list.findViewById(R.id.btn_sms_setting).performClick();
        list = addDevice(AppRun.follow(1000), "Gate", "09121234567", "1234");
        RecyclerView rv = list.findViewById(R.id.recycle_sms_device);
        assertTrue(AppRun.waitFor(() -> rv.getChildCount() == 1, 2000));
        // The single row shows the name and the phone.
        assertEquals("[Gate, 09121234567]", AppRun.visibleTexts(rv).toString());

        SmsSettingActivity setting = pickDevice(list, 1);
        assertEquals("09121234567", setting.jsonphone);
        // This radio stores "1" under sendsms_smscard, and the send then goes through subscription
        // 12, the second SIM.
        setting.findViewById(R.id.wallet_radio_button).performClick();
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(setting).getString("sendsms_smscard", ""));

        type(setting, R.id.rel, "5");
        setting.findViewById(R.id.saverel).performClick();
        // With no credit the panel shows and nothing is sent on the chosen SIM.
        assertEquals(NO_CREDIT, panel());
        SmsManager second = SmsManager.getSmsManagerForSubscriptionId(12);
        assertNull(sms(second).getLastSentTextMessageParams());

        Common.Sharge = 1;   // only the test raises the credit
        setting.findViewById(R.id.saverel).performClick();
        assertEquals("09121234567", sms(second).getLastSentTextMessageParams().getDestinationAddress());
        // The message is the password, a fixed command code and the typed value 5, sent to the
        // device's phone on subscription 12 only.
        assertEquals("1234R1T5", sms(second).getLastSentTextMessageParams().getText());
        assertNull(sms(SmsManager.getSmsManagerForSubscriptionId(11)).getLastSentTextMessageParams());
        // The credit falls back to 0 after the send, and a Savesms log entry starts with a JSON
        // status of true.
        assertTrue(AppRun.waitFor(() -> Common.Sharge == 0, 10000));
        assertTrue(ShadowLog.getLogsForTag("Savesms").get(0).msg.startsWith("{\"status\":\"true\""));
    }

    @Test
    public void commandsNeedAPickedDeviceAndCredit() throws Exception {
        SmsSettingActivity setting = Robolectric.buildActivity(SmsSettingActivity.class).setup().get();
        SmsActivity list = addDevice(setting, "Gate", "09121234567", "1234");
        // Fresh setting screens have no device picked, so every command button gives the
        // pick-device panel.
        for (int button : new int[]{R.id.saverel, R.id.savephone, R.id.saveramz}) {
            SmsSettingActivity fresh = Robolectric.buildActivity(SmsSettingActivity.class).setup().get();
            fresh.findViewById(button).performClick();
            assertEquals(PICK_DEVICE, panel());
        }
        setting = pickDevice(list, 1);
        type(setting, R.id.newphone, "09350000000");
        type(setting, R.id.newramz, "9999");
        for (int button : new int[]{R.id.saverel, R.id.savephone, R.id.saveramz}) {
            setting.findViewById(button).performClick();
            // Each button must have shown the no-credit panel at some point, and it must still be
            // the latest dialog.
            assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.subtitle) != null
                    && NO_CREDIT.equals(((TextView) d.findViewById(R.id.subtitle)).getText().toString())));
            assertEquals(NO_CREDIT, panel());   // and no "saved" after it
        }
        // None of the three buttons sent anything.
        assertNull(sms(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void aCommandWaitsForTheSmsGrantAndAFailedSendStoresNothing() throws Exception {
        SmsSettingActivity setting = pickDevice(addDevice(Robolectric.buildActivity(SmsSettingActivity.class).setup().get(),
                "Gate", "09121234567", "1234"), 1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(setting);
        Common.Sharge = 3;
        type(setting, R.id.rel, "5");
        // With SEND_SMS denied, the command waits for the grant callback, which then sends it and
        // stores the value 5 under sendsms_rel.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        setting.findViewById(R.id.saverel).performClick();
        assertNull(sms(SmsManager.getDefault()).getLastSentTextMessageParams());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        setting.onRequestPermissionsResult(1, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("1234R1T5", sms(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("5", prefs.getString("sendsms_rel", ""));

        // Without phone-state permission on the subscription shadow, every send fails; the
        // not-sent panel shows, and neither sendsms_rel nor the stored password changes.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)).setReadPhoneStatePermission(false);
        type(setting, R.id.rel, "6");
        type(setting, R.id.newramz, "9999");
        for (int button : new int[]{R.id.saverel, R.id.savephone, R.id.saveramz}) {
            setting.findViewById(button).performClick();   // the send throws
            assertEquals(NOT_SENT, panel());
        }
        assertEquals("5", prefs.getString("sendsms_rel", ""));
        assertEquals("1234", new JSONArray(prefs.getString("sendsms_json", "")).getJSONObject(0).getString("pass"));
    }

    @Test
    public void twoQuickPasswordChangesKeepTheOtherDevice() throws Exception {
        SmsActivity list = addDevice(Robolectric.buildActivity(SmsSettingActivity.class).setup().get(), "Gate", "09121234567", "1234");
        list.findViewById(R.id.btn_sms_setting).performClick();
        SmsSettingActivity setting = pickDevice(addDevice(AppRun.follow(1000), "Door", "09127654321", "5678"), 1);
        // Credit for two sends, and the password button is tapped twice in a row.
        Common.Sharge = 2;
        type(setting, R.id.newramz, "9999");
        setting.findViewById(R.id.saveramz).performClick();
        setting.findViewById(R.id.saveramz).performClick();
        // After both taps the array still holds both devices, one keeping its old password and one
        // with 9999.
        JSONArray saved = new JSONArray(PreferenceManager.getDefaultSharedPreferences(setting).getString("sendsms_json", ""));
        assertEquals("5678", saved.getJSONObject(0).getString("pass"));   // the other device stays
        assertEquals("9999", saved.getJSONObject(1).getString("pass"));
    }

    @Test
    public void oneSimSendsByTheDefaultManagerAndPasswordChangeIsStored() throws Exception {
        SmsActivity list = addDevice(Robolectric.buildActivity(SmsSettingActivity.class).setup().get(), "Gate", "09121234567", "1234");
        SmsSettingActivity setting = pickDevice(list, 1);
        // No SIMs are set up here, so commands go through SmsManager.getDefault().
        Common.Sharge = 2;
        type(setting, R.id.newphone, "09350000000");
        setting.findViewById(R.id.savephone).performClick();
        // Phone change: the password, a fixed code and the new number, followed by a sending
        // toast.
        assertEquals("1234ADR09350000000", sms(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(setting.getString(R.string.sms_sending), ShadowToast.getTextOfLatestToast());

        type(setting, R.id.newramz, "9999");
        setting.findViewById(R.id.saveramz).performClick();
        // Password change: the password, a fixed code and the new password; once sent, the app
        // returns to SmsActivity and stores 9999 as the device's password.
        assertEquals("1234CP9999", sms(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertTrue(AppRun.follow(20000) instanceof SmsActivity);
        JSONArray saved = new JSONArray(PreferenceManager.getDefaultSharedPreferences(setting).getString("sendsms_json", ""));
        assertEquals(1, saved.length());
        assertEquals("9999", saved.getJSONObject(0).getString("pass"));
        // Two sends use up the credit of 2.
        assertTrue(AppRun.waitFor(() -> Common.Sharge == 0, 10000));
    }
}
