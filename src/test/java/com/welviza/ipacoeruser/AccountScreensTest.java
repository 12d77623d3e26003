/*
 * Checks the logged-in screens one by one: the hub, user information, charging, messages and
 * support. Each test signs up a user through AppRun so the screen can be built directly. It then
 * clicks views and reads texts, toasts, dialogs, started intents and BackendServer's state. The
 * book helper makes trips with fixed figures and BackendServer.moveTrip sets their status, so the
 * information screen's totals can be checked against known numbers. A failed network is produced
 * by pointing Ion's request factory at a port nothing answers. An offline phone is produced by
 * clearing the active network info.
 */
package com.welviza.ipacoeruser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.ion.Ion;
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

import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void setUp() {
        AppRun.prepare();
        Common.Mobile = "";
        // Reset so a wallet amount left by an earlier test cannot show up in this one.
        Common.MoneyAmount = 0;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(android.app.Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Posts a cash booking straight to the server with the user's token, 3.5 km and 45000, and
     * returns its book_id. The information screen's distance and score figures come from these
     * numbers.
     */
    private static String book(JSONObject user) throws Exception {
        return new JSONObject(AppRun.post(Url.bookCabUrl, "app_token", user.getString("AppToken"), "taxi_id", "70",
                "pickup_lat", "35.6997", "pickup_longs", "51.338", "amount", "45000", "km", "3.5",
                "payment_type", "cash")).getString("book_id");
    }

    @Test
    public void hubShowsNameAndOpensItsScreens() throws Exception {
        JSONObject user = AppRun.signUpNewUser();
        HomeUserInformationActivity hub = Robolectric.buildActivity(HomeUserInformationActivity.class).setup().get();
        assertTrue(text(hub, R.id.txt_hub_user_name).contains(user.getString("name")));

        hub.findViewById(R.id.btn_hub_book_trip).performClick();
        // Only the intent is checked; nextStarted takes it off the queue without launching
        // HomeActivity.
        assertEquals(HomeActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        hub.findViewById(R.id.btn_hub_sms).performClick();
        assertTrue(AppRun.follow(1000) instanceof SmsActivity);
        hub.findViewById(R.id.btn_hub_tool).performClick();
        Support tool = AppRun.follow(1000);
        // The tool button opens Support, whose web view must have loaded the tool address.
        assertEquals("https://app.example/tool/", shadowOf((WebView) tool.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void userInformationShowsServerFiguresCopiesSharesAndCharges() throws Exception {
        JSONObject user = AppRun.signUpNewUser();
        String done = book(user);
        // Both status moves on the first booking must succeed; the second booking is moved to
        // another status. With two bookings of 3.5 km and 45000 each, the screen shows one trip,
        // 3.5 and 45000, so only one of them enters those totals.
        assertTrue(BackendServer.moveTrip(done, "3") && BackendServer.moveTrip(done, "9"));
        BackendServer.moveTrip(book(user), "6");
        UserInformationActivity info = Robolectric.buildActivity(UserInformationActivity.class).setup().get();
        // The referral code filling in is the sign that the server's answer has reached the
        // screen.
        assertTrue(AppRun.waitFor(() -> text(info, R.id.txt_reagent_code_value).length() > 0, 10000));
        assertEquals(user.getString("share_key"), text(info, R.id.txt_reagent_code_value));
        assertEquals("1 عدد ", text(info, R.id.txt_travel_number_value));
        assertEquals("3.5 کیلومتر ", text(info, R.id.txt_travel_distance_value));
        assertEquals("45000 تومان ", text(info, R.id.txt_score_value));
        assertEquals("1 عدد ", text(info, R.id.txt_discount_value));
        assertEquals("0 تومان ", text(info, R.id.txt_money_value));

        // Clicking the code copies it to the clipboard and shows the code_copied toast.
        info.findViewById(R.id.txt_reagent_code_value).performClick();
        ClipboardManager clip = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(user.getString("share_key"), clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(info.getString(R.string.code_copied), ShadowToast.getTextOfLatestToast());

        info.findViewById(R.id.share_app_btn).performClick();
        // Sharing starts a chooser-style intent; the actual share intent sits in its EXTRA_INTENT,
        // and its text carries the share key.
        Intent share = AppRun.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(user.getString("share_key")));
        info.findViewById(R.id.charge_btn).performClick();
        assertTrue(AppRun.follow(1000) instanceof ChargeMoneyActivity);
    }

    @Test
    public void chargeOpensPaymentPageAndRedeemsGiftCodeOnce() throws Exception {
        JSONObject user = AppRun.signUpNewUser();
        ChargeMoneyActivity charge = Robolectric.buildActivity(ChargeMoneyActivity.class).setup().get();
        // Buttons and amounts pair by index, so button charge_btn_4 must open the page for 200000.
        int[] buttons = {R.id.charge_btn_2, R.id.charge_btn_3, R.id.charge_btn_4, R.id.charge_btn_5};
        String[] amounts = {"50000", "100000", "200000", "500000"};
        for (int i = 0; i < buttons.length; i++) {
            charge.findViewById(buttons[i]).performClick();
            String page = AppRun.nextStarted().getDataString();
            // Pattern.quote makes the payment URL match literally. After it come a 5-character
            // alphanumeric order id, the AppToken with no separator, and the amount, for example
            // "?orderid=aB3x9" + token + "&amount=200000".
            assertTrue(page, page.matches(java.util.regex.Pattern.quote(Url.Payment) + "\\?orderid=[A-Za-z0-9]{5}"
                    + user.getString("AppToken") + "&amount=" + amounts[i]));
        }
        // 30000 is accepted here while 29999 is refused in the next test, so 30000 is the lowest
        // custom amount that opens the page.
        type(charge, R.id.edit_money_custom, "30000");
        charge.findViewById(R.id.charge_btn_6).performClick();
        assertTrue(AppRun.nextStarted().getDataString().endsWith("&amount=30000"));

        type(charge, R.id.edit_gift_card_code, "GIFT50");
        charge.findViewById(R.id.gift_card_btn).performClick();
        String userId = user.getString("id");
        // Waits until the server has credited 50000 and a second toast has been shown.
        assertTrue(AppRun.waitFor(() -> BackendServer.wallet(userId) == 50000
                && ShadowToast.shownToastCount() == 2, 10000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("50000"));
        charge.findViewById(R.id.gift_card_btn).performClick();
        assertTrue(AppRun.waitFor(() -> ShadowToast.shownToastCount() >= 3, 10000));
        // Exactly one more toast after the second click: the refusal alone.
        assertEquals(3, ShadowToast.shownToastCount());   // the refusal alone, no "activated" toast
        assertTrue(ShadowToast.getTextOfLatestToast().contains("قبلا استفاده شده"));
        // The wallet is still 50000, not 100000, so the code counted only once.
        assertEquals(50000, BackendServer.wallet(userId));
    }

    @Test
    public void customAmountUnder30000OrEmptyShowsWarningOnly() throws Exception {
        AppRun.signUpNewUser();
        // A fresh screen for each amount, so the warning from 29999 cannot carry over into the
        // empty case.
        for (String amount : new String[]{"29999", ""}) {
            ChargeMoneyActivity charge = Robolectric.buildActivity(ChargeMoneyActivity.class).setup().get();
            type(charge, R.id.edit_money_custom, amount);
            charge.findViewById(R.id.charge_btn_6).performClick();
            // No payment page was started; the warning panel shows instead.
            assertNull(AppRun.nextStarted());
            assertEquals(View.VISIBLE, charge.findViewById(R.id.rlMainView).getVisibility());
            assertEquals(charge.getString(R.string.money_custom_warning_message), text(charge, R.id.tvTitle));
        }
    }

    @Test
    public void messagesListsTheUsersMessagesFromTheServer() throws Exception {
        JSONObject user = AppRun.signUpNewUser();
        String bookId = book(user);
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        RecyclerView rv = messages.findViewById(R.id.rv);
        // Waits for the adapter and two rows: the first names the booking, the second the user.
        assertTrue(AppRun.waitFor(() -> rv.getAdapter() != null && rv.getChildCount() == 2, 10000));
        List<String> rows = AppRun.visibleTexts(rv);
        assertTrue(rows.toString(), rows.get(0).contains(bookId));
        assertTrue(rows.get(1).contains(user.getString("name")));
    }

    @Test
    public void messagesFailedOrOfflineCloseTheSpinnerAndSaySo() {
        // True while any showing dialog contains the rotating loader, that is, while the loading
        // spinner is up.
        BooleanSupplier spinning = () -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && d.findViewById(R.id.rotateloading_register) != null);
        Ion.Config ion = Ion.getDefault(RuntimeEnvironment.getApplication()).configure();
        // The real factory is kept so the finally block can restore it and later tests reach the
        // server again.
        var real = ion.getAsyncHttpRequestFactory();
        // nothing answers at port 9: the request fails as on a broken network
        ion.setAsyncHttpRequestFactory((uri, method, headers) -> new AsyncHttpRequest(Uri.parse("http://127.0.0.1:9/"), method, headers));
        try {
            MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
            // On failure the spinner must close and the latest dialog's subtitle must read
            // server_error.
            assertTrue(AppRun.waitFor(() -> !spinning.getAsBoolean(), 10000));
            assertEquals(messages.getString(R.string.server_error), ((TextView) ShadowDialog.getLatestDialog()
                    .findViewById(R.id.subtitle)).getText().toString());
        } finally {
            ion.setAsyncHttpRequestFactory(real);
        }
        // With no active network the screen must not leave a spinner up; this is checked right
        // after setup, with no wait.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MessagesActivity.class).setup();
        assertFalse(spinning.getAsBoolean());
    }

    @Test
    public void supportTicketIsSentAndEmptyTextSendsNothing() throws Exception {
        AppRun.signUpNewUser();
        OurSupportActivity support = Robolectric.buildActivity(OurSupportActivity.class).setup().get();
        support.findViewById(R.id.txt_car_problem).performClick();
        assertEquals(View.VISIBLE, support.findViewById(R.id.rl_form).getVisibility());
        assertEquals(support.getString(R.string.support_car_problem), text(support, R.id.txt_problem_title));
        // Sending with an empty description must not show the progress dialog, so nothing goes
        // out.
        support.findViewById(R.id.send_button).performClick();
        assertFalse(support.ProgressDialog.isShowing());

        type(support, R.id.et_problem_description, "The driver was late");
        // With text present the ticket is sent, and the app returns to the hub with a confirmation
        // toast.
        support.findViewById(R.id.send_button).performClick();
        assertTrue(AppRun.follow(10000) instanceof HomeUserInformationActivity);
        assertEquals("پیام شما دریافت شد و در حال رسیدگی است.", ShadowToast.getTextOfLatestToast());
    }
}
