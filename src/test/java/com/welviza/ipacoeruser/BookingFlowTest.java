/*
 * Drives HomeActivity under Robolectric against BackendServer to check the booking path from end
 * to end. It covers the map and its markers, choosing a cab, fixing pickup and drop, the price
 * dialog with coupons and sub types, paying, cancelling, address search, and what happens when
 * location or network is missing. Each test starts from phone(), which leaves a freshly signed-up
 * user and a simulated GPS fix at LAT/LNG; it then opens home and waits for the map through
 * openMap(). Results are read both from the views and from the server's own record of the trip.
 * Timers are moved on by idling the main looper instead of waiting in real time.
 */
package com.welviza.ipacoeruser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.SimpleCancellable;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;
import com.welviza.ipacoeruser.utils.InternetInfoPanel;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.time.Duration;

import stubserver.BackendServer;

/** Booking on HomeActivity and DrivernotfindActivity, as a new user with location granted (one case asks for it first). */
@RunWith(RobolectricTestRunner.class)
public class BookingFlowTest {
    /**
     * Device position fed to the simulated GPS; the your-place marker and the nearby-driver query
     * both use this point.
     */
    static final double LAT = 35.6975, LNG = 51.3490;
    /**
     * User from setUp's sign-up; its "id" keys the server lookups and its "AppToken" signs the
     * direct posts.
     */
    JSONObject user;

    /** A new signed-up user, location permission granted and the device at LAT/LNG. */
    static JSONObject phone() throws Exception {
        AppRun.prepare();
        // Common keeps static state that survives between tests, so the mobile number and any
        // socket left open by an earlier test are cleared before signing up.
        Common.Mobile = "";
        if (Common.socket != null) Common.socket.disconnect();
        Common.socket = null;
        JSONObject user = AppRun.signUpNewUser();
        Application app = RuntimeEnvironment.getApplication();
        // CALL_PHONE is granted as well, so the driver-not-found call button can start an
        // ACTION_CALL intent in backStepsSecondPathAndDriverNotFoundButtons.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched on before the fix is simulated, so the app finds the provider enabled
        // and receives this location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT);
        l.setLongitude(LNG);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        return user;
    }

    /** A trip booked on the server for the user (as HomeActivity sends it); returns its id. */
    static String book(JSONObject user, String cab, String area, double lat, double lng) throws Exception {
        // Posts the same fields home sends for a booking, with an empty amount and cash payment;
        // the pickup area comes back later as a saved address in addressSearchAndSavedAddresses.
        return new JSONObject(AppRun.post(Url.bookCabUrl, "app_token", user.getString("AppToken"), "taxi_id", cab,
                "amount", "", "pickup_lat", "" + lat, "pickup_longs", "" + lng, "pickup_area", area,
                "payment_type", "cash")).getString("book_id");
    }

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test has its own new user.
        user = phone();
    }

    /**
     * Set by openHome or openMap and shared by the helpers below, which read views of the current
     * home and markers of its map.
     */
    HomeActivity home;
    GoogleMap map;

    void openHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        openMap();
    }

    /** Waits for home's map and its "your place" marker. */
    void openMap() {
        // One-slot array, because the callback lambda can only write into an effectively final
        // local.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        // Ready means the callback has fired and exactly one your-place marker is on the map; a
        // missing or doubled marker fails the wait.
        assertTrue(AppRun.waitFor(() -> m[0] != null && count(m[0], R.drawable.active_state_point) == 1, 5000));
        map = m[0];
        // A condition that is never true turns waitFor into a plain pause, giving the map's
        // follow-up work time before the test taps anything.
        AppRun.waitFor(() -> false, 300);
    }

    static long count(GoogleMap map, int icon) {
        // Markers without an icon are skipped; the rest are matched by drawable id, e.g.
        // map_marker_van for drivers around.
        return map.getMarkers().stream().filter(k -> k.getIcon() != null && k.getIcon().getResourceId() == icon).count();
    }

    /** Taps row position of a RecyclerView, as a finger would once the row is laid out. */
    static void tap(RecyclerView rv, int position) {
        // A RecyclerView only binds holders for rows it has laid out, so without the scroll and
        // the wait findViewHolderForAdapterPosition would return null.
        rv.scrollToPosition(position);
        assertTrue(AppRun.waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null, 2000));
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    void tapCab(int position) {
        tap(home.findViewById(R.id.recycle_cab_detail), position);
    }

    /**
     * Trimmed text of a view inside a dialog, used for the price fields and the message panels.
     */
    String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void withoutLocationPermissionHomeAsksAndOnGrantStartsAgainWithThePlace() {
        Application app = RuntimeEnvironment.getApplication();
        // Overrides the grant that phone() made in setUp.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(HomeUserInformationActivity.class).setup().get().findViewById(R.id.btn_hub_book_trip).performClick();
        HomeActivity asking = AppRun.follow(2000);
        AppRun.waitFor(() -> false, 500);                   // the map gets ready while the question is open
        // Home asks for fine location as the first permission of its request.
        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is set on the application before the callback runs, so the activity's own
        // permission check sees it as well.
        asking.onRequestPermissionsResult(99, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // On grant, home does not carry on; it finishes and starts a fresh HomeActivity, which the
        // test launches and waits on until its map shows the place.
        assertTrue(asking.isFinishing());
        Intent again = AppRun.nextStarted();
        assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
        home = (HomeActivity) AppRun.launch(again);
        openMap();
    }

    @Test
    public void bookTripWithCouponSubTypeAndOnlinePayment() throws Exception {
        openHome();
        // The first marker is the your-place marker at the simulated fix.
        assertEquals(new LatLng(LAT, LNG), map.getMarkers().get(0).getPosition());
        // One cab row for each entry of the cab list that login left in Common.
        assertEquals(Common.CabDetail.length(), ((RecyclerView) home.findViewById(R.id.recycle_cab_detail)).getAdapter().getItemCount());
        // Asks the server directly how many type-67 drivers are near LAT/LNG, so the marker count
        // can be checked against that answer; at least one is needed.
        int near = new JSONArray(AppRun.post(Url.aroundDriversUrl, "lat", "" + LAT, "lng", "" + LNG, "cartype", "67")).length();
        assertTrue(near > 0);
        tapCab(3);                                          // "67" van, base 90000
        assertTrue(AppRun.waitFor(() -> count(map, R.drawable.map_marker_van) == near, 10000));
        home.findViewById(R.id.iv_marker).performClick();  // fix the pickup
        assertEquals(1, count(map, R.drawable.pickup_location_icon));
        // GetTripDetailsF takes the tapped cab (CabPositon), not the cab id, as the index
        assertEquals("90000.0 تومان", ((TextView) home.findViewById(R.id.txt_trip_price)).getText().toString().trim());
        // Fixing the pickup clears the driver markers; a new fetch then brings the same number
        // back.
        assertEquals(0, count(map, R.drawable.map_marker_van));
        assertTrue(AppRun.waitFor(() -> count(map, R.drawable.map_marker_van) == near, 10000));

        tapCab(3);
        // Tapping a cab after the pickup opens NowDialog, the price dialog for that cab.
        Dialog d = home.NowDialog;
        assertTrue(d.isShowing());
        assertEquals("وانت", text(d, R.id.txt_car_header));
        assertEquals("90000 تومان", text(d, R.id.txt_now_trip_price_value));
        // The wallet line fills in asynchronously, so it is polled until it matches this user's
        // wallet on the server.
        assertTrue(AppRun.waitFor(() -> text(d, R.id.txt_money_amount).equals("" + BackendServer.wallet(user.optString("id"))), 10000));
        Spinner sub = d.findViewById(R.id.spinner_person);
        // This cab has three sub types; index 2 is chosen below.
        assertEquals(3, sub.getAdapter().getCount());
        ((EditText) d.findViewById(R.id.edit_discount_code)).setText("OFF10");
        d.findViewById(R.id.discount_code_btn).performClick();
        // OFF10 takes 10000 off the 90000 base: 90000 − 10000 = 80000.
        assertTrue(AppRun.waitFor(() -> text(d, R.id.txt_trip_total_price_value).equals("80000 تومان"), 10000));
        assertEquals("10000 تومان", text(d, R.id.txt_trip_discount_value));
        sub.setSelection(2);                                // "وانت نیسان" 120000
        // Idling delivers the spinner's selection callback, which reprices to 120000 − 10000 =
        // 110000, so the coupon stays applied when the sub type changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("110000 تومان", text(d, R.id.txt_trip_total_price_value));
        d.findViewById(R.id.rb_pay_online).performClick();
        d.findViewById(R.id.layout_book).performClick();
        // The cancel button shows as soon as the booking is sent.
        assertEquals(View.VISIBLE, home.findViewById(R.id.bt_cancel_trip).getVisibility());

        Intent[] pay = new Intent[1];
        // Online payment opens an ACTION_VIEW of Bookpay; the intent starts only after the server
        // answers, so it is polled.
        assertTrue(AppRun.waitFor(() -> (pay[0] = AppRun.nextStarted()) != null, 10000));
        Uri url = pay[0].getData();
        assertEquals(Intent.ACTION_VIEW, pay[0].getAction());
        assertTrue(url.toString().startsWith(Url.Bookpay + "?"));
        assertTrue(url.getQueryParameter("orderid").endsWith(Common.AppToken));
        // The payment amount is the sub type price of 120000, not the 110000 shown after the
        // coupon.
        assertEquals("120000.0", url.getQueryParameter("amount"));
        // The server's stored trip is checked field by field: status "1", sub type 672, online
        // payment, and the coupon with its amount.
        JSONObject trip = new JSONObject(BackendServer.tripJson(BackendServer.lastTripId(user.getString("id"))));
        assertEquals("1", trip.getString("status"));
        assertEquals("672", trip.getString("taxi_sub_id"));
        assertEquals("online", trip.getString("payment_type"));
        assertEquals("OFF10", trip.getString("coupon"));
        assertEquals("10000", trip.getString("coupon_amount"));

        // After 15 seconds of looper time with no driver, home finishes and opens the trip list in
        // its waiting-for-driver state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Intent list = AppRun.nextStarted();
        assertEquals(AllTripActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("true", list.getStringExtra("is_waiting_driver"));
        assertTrue(home.isFinishing());
        AllTripActivity trips = (AllTripActivity) AppRun.launch(list);
        assertEquals(View.VISIBLE, trips.findViewById(R.id.txt_waiting_driver).getVisibility());
    }

    @Test
    public void cancelDuringTheWaitCancelsOnServerAndRestartsHome() throws Exception {
        // The controller is kept so this first home can be torn down at the end.
        var c = Robolectric.buildActivity(HomeActivity.class).setup();
        home = c.get();
        openMap();
        home.findViewById(R.id.iv_marker).performClick();
        // Cab 0, paid in cash, after a fixed pickup.
        tapCab(0);
        home.NowDialog.findViewById(R.id.rb_pay_cash).performClick();
        home.NowDialog.findViewById(R.id.layout_book).performClick();
        String id = user.getString("id");
        // Waits until the server has stored the trip, then reads its id.
        assertTrue(AppRun.waitFor(() -> BackendServer.lastTripId(id) != null, 10000));
        String trip = BackendServer.lastTripId(id);
        AppRun.waitFor(() -> false, 300);                   // the booking's id arrives
        // Cancel calls the server and then starts a new HomeActivity.
        home.findViewById(R.id.bt_cancel_trip).performClick();
        Intent[] next = new Intent[1];
        assertTrue(AppRun.waitFor(() -> (next[0] = AppRun.nextStarted()) != null, 10000));
        // Status "6" is what the server keeps after this cancel, and the payment type stays cash.
        assertEquals("6", BackendServer.tripStatus(trip));
        assertEquals("cash", new JSONObject(BackendServer.tripJson(trip)).getString("payment_type"));
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        AppRun.launch(next[0]);
        // The new home shows the booking-cancelled text in its panel.
        assertEquals(home.getString(R.string.your_booking_cancel), text(ShadowDialog.getLatestDialog(), R.id.subtitle));
        c.pause().stop().destroy();                         // no trip list 15 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Destroying the first home also drops its 15-second timer, so nothing starts after the
        // looper moves on.
        assertNull(AppRun.nextStarted());
    }

    @Test
    public void offlineSavedAddressesAndCancelShowTheError() {
        openHome();
        // Ion middleware that fails every socket at connect time with a ConnectException
        // containing "failed to connect to"; ShowHttpErrorMessage turns that wording into an
        // InternetInfoPanel.
        SimpleMiddleware offline = new SimpleMiddleware() {
            @Override
            public Cancellable getSocket(GetSocketData data) {
                data.connectCallback.onConnectCompleted(new ConnectException("failed to connect to " + Url.api), null);
                return new SimpleCancellable();
            }
        };
        // The default Ion client is shared with later tests, so the middleware is removed in
        // finally even when an assertion fails.
        Ion.getDefault(home).getHttpClient().insertMiddleware(offline);
        try {
            // Opening the saved addresses needs the server, so offline it ends in the connection
            // panel.
            home.findViewById(R.id.img_pickup_location).performClick();
            assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof InternetInfoPanel, 5000));
            // Clearing the shown dialogs keeps the next wait from being met by the first panel.
            ShadowDialog.reset();
            home.findViewById(R.id.bt_cancel_trip).performClick();
            assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof InternetInfoPanel, 5000));
            // The failed cancel starts no other screen.
            assertNull(AppRun.nextStarted());
        } finally {
            Ion.getDefault(home).getHttpClient().getMiddleware().remove(offline);
        }
    }

    @Test
    public void pinWithoutLocationPermission() {
        // Location is denied before home is built, so the map never gets its your-place marker and
        // openMap cannot be used here.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppRun.waitFor(() -> false, 500);                   // the map, without its marker
        home.findViewById(R.id.iv_marker).performClick();
        // Without the marker, tapping the pin ends in this toast instead of fixing a pickup.
        assertEquals("نقشه گوگل آماده استفاده نیست", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseStopsLocationUpdates() {
        var c = Robolectric.buildActivity(HomeActivity.class).setup();
        home = c.get();
        openMap();
        // Shadow of the location manager; its listener list shows how many GPS listeners are
        // registered.
        var lm = shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE));
        c.pause();
        // The listener count after a plain pause is the baseline.
        int paused = lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
        c.resume();
        // Two taps on the home marker between resume and pause must leave no more GPS listeners
        // behind than a plain pause does.
        home.findViewById(R.id.home_marker_iv).performClick();
        home.findViewById(R.id.home_marker_iv).performClick();
        c.pause();
        assertEquals(paused, lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void addressSearchAndSavedAddresses() throws Exception {
        // A trip booked beforehand gives exactly one saved address, whose area and point are
        // checked at the end.
        book(user, "70", "Home of the test", 35.7100, 51.3600);
        openHome();
        EditText field = home.findViewById(R.id.edt_pickup_location);
        RecyclerView found = home.findViewById(R.id.recycle_pickup_location);
        field.setText("Az");                               // under 3 letters: no search
        home.findViewById(R.id.img_pickup_add).performClick();
        AppRun.waitFor(() -> false, 500);
        // No adapter is set when the search is skipped.
        assertNull(found.getAdapter());

        field.setText("Azadi");
        home.findViewById(R.id.img_pickup_add).performClick();
        assertTrue(AppRun.waitFor(() -> found.getAdapter() != null, 10000));
        // The search for "Azadi" gives two rows; row 1 is tapped.
        assertEquals(2, found.getAdapter().getItemCount());
        tap(found, 1);
        assertEquals("Azadi Street (خیابان آزادی)", field.getText().toString());
        // Choosing a result writes its name into the field, moves the camera to its point and
        // hides the drag layout.
        assertEquals(new LatLng(35.7015, 51.3700), map.getCameraPosition().target);
        assertEquals(View.GONE, home.findViewById(R.id.layout_pickup_drag_location).getVisibility());

        RecyclerView saved = home.findViewById(R.id.recycle_address_location);
        home.findViewById(R.id.img_pickup_location).performClick();
        // The saved-address list loads from the server.
        assertTrue(AppRun.waitFor(() -> saved.getAdapter() != null, 10000));
        assertEquals(1, saved.getAdapter().getItemCount());
        tap(saved, 0);
        // The saved address moves the camera to the pickup point given to book().
        assertEquals(new LatLng(35.7100, 51.3600), map.getCameraPosition().target);
        assertEquals(View.GONE, home.findViewById(R.id.layout_address_location).getVisibility());
    }

    @Test
    public void backStepsSecondPathAndDriverNotFoundButtons() {
        openHome();
        // The pin fixes the pickup and then the drop; each back press undoes the last fixed point
        // before the exit question is asked.
        View marker = home.findViewById(R.id.iv_marker);
        marker.performClick();                              // pickup
        assertEquals(View.INVISIBLE, marker.getVisibility());
        home.onBackPressed();                               // undo the pickup: the pin shows again
        assertEquals(0, count(map, R.drawable.pickup_location_icon));
        assertEquals(View.VISIBLE, marker.getVisibility());
        marker.performClick();                              // pickup again
        marker.performClick();                              // drop (the button is hidden after the pickup; tapped as the code allows)
        assertEquals(1, count(map, R.drawable.drop_location_icon));
        home.onBackPressed();                               // undo the drop
        assertEquals(0, count(map, R.drawable.drop_location_icon));
        assertEquals(View.VISIBLE, marker.getVisibility());
        home.onBackPressed();                               // undo the pickup
        assertEquals(0, count(map, R.drawable.pickup_location_icon));
        home.onBackPressed();                               // ask to exit
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.really_exit), shadowOf(exit).getTitle().toString());
        // Confirming exit finishes home once the looper runs the click.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(home.isFinishing());

        openHome();
        // The second-path button opens DrivernotfindActivity.
        home.findViewById(R.id.bt_second_path).performClick();
        Activity notFound = AppRun.follow(2000);
        assertTrue(notFound instanceof DrivernotfindActivity);
        // Its call button starts a direct call, allowed because phone() granted CALL_PHONE; its
        // home button leads back to HomeActivity.
        notFound.findViewById(R.id.call_dnotf).performClick();
        Intent call = AppRun.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01234567890", call.getDataString());
        notFound.findViewById(R.id.home_button).performClick();
        assertEquals(HomeActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    @Test
    public void priceDialogAndCouponRules() {
        openHome();
        tapCab(4);                                          // "68" motor 30000, before any pickup
        // With no pickup fixed, tapping a cab does not show the dialog.
        assertFalse(home.NowDialog.isShowing());
        home.findViewById(R.id.iv_marker).performClick();
        tapCab(4);
        Dialog d = home.NowDialog;
        assertTrue(d.isShowing());
        int toasts = ShadowToast.shownToastCount();
        d.findViewById(R.id.discount_code_btn).performClick();   // empty code, price > 0: nothing
        AppRun.waitFor(() -> false, 500);
        // An unchanged toast count and a discount still at 0 show that the empty code was ignored.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("0 تومان", text(d, R.id.txt_trip_discount_value));
        ((EditText) d.findViewById(R.id.edit_discount_code)).setText("BIG");   // 60000 off a 30000 trip
        d.findViewById(R.id.discount_code_btn).performClick();
        // BIG is worth 60000, more than the 30000 trip, and the total shows 0 instead of 30000 −
        // 60000 = −30000.
        assertTrue(AppRun.waitFor(() -> text(d, R.id.txt_trip_discount_value).equals("60000 تومان"), 10000));
        assertEquals("0 تومان", text(d, R.id.txt_trip_total_price_value));
    }

    @Test
    public void freeCabUnknownToServerIsRefusedThenTimeoutOpensDriverNotFound() throws Exception {
        // the login's cab list holds a type with a zero rate that the booking server does not know
        Common.CabDetail.put(new JSONObject("{cab_id:'99',cartype:'Test',intailrate:'0',night_intailrate:'0',"
                + "night_fromintailrate:'0',icon:'',sub:[]}"));
        // The zero-rate type was added to the end of the static cab list before home is built, so
        // its row is the last one, at CabDetail.length() - 1.
        openHome();
        home.findViewById(R.id.iv_marker).performClick();
        tapCab(Common.CabDetail.length() - 1);
        Dialog d = home.NowDialog;
        // With a zero price, the discount button answers with a panel and sends no request.
        d.findViewById(R.id.discount_code_btn).performClick();
        assertEquals("هزینه درخواست شما صفر است!", text(ShadowDialog.getLatestDialog(), R.id.subtitle));
        // The server refuses to book the unknown type with data_not_found, and no trip is stored
        // for the user.
        d.findViewById(R.id.layout_book).performClick();
        String error = home.getString(R.string.data_not_found);
        assertTrue(AppRun.waitFor(() -> error.equals(text(ShadowDialog.getLatestDialog(), R.id.subtitle)), 10000));
        assertNull(BackendServer.lastTripId(user.getString("id")));
        // After 60 seconds of looper time with no booking, home gives up with a toast and opens
        // DrivernotfindActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("سرویسکار ای یافت نشد", ShadowToast.getTextOfLatestToast());
        assertEquals(DrivernotfindActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }
}
