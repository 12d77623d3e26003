/*
 * Robolectric tests that book trips through the BookingFlowTest helpers against
 * stubserver.BackendServer, then open the trips list and the tracking screen and check what they
 * show. The checks cover texts, map markers, the accept notification and the pay, detail and dial
 * intents. BackendServer.moveTrip drives each trip's status from outside the app. Every booked id
 * goes into trips and every built activity into open, and tearDown uses both lists. Because of
 * this, bookings must go through book and screens through start.
 */
package com.welviza.ipacoeruser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.welviza.ipacoeruser.utils.Common;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

/** My trips (AllTripActivity) and tracking a trip (TrackTruckActivity, BookingDetailActivity). */
@RunWith(RobolectricTestRunner.class)
public class TripTrackingTest {
    JSONObject user;
    final List<String> trips = new ArrayList<>();
    final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Every booking in the test is made for this user, whose id later keys the server's socket
        // count.
        user = BookingFlowTest.phone();
        // These static caches outlive a test; resetting them means a later check of
        // Common.tracktruck reflects only the row tapped in this test.
        Common.tracktruck = null;
        Common.allTripFeeds = null;
    }

    @After
    public void tearDown() {
        // A test that destroys a controller itself first removes it from open, so it is not
        // destroyed twice here.
        for (ActivityController<?> c : open) c.pause().stop().destroy();   // cancels the poll, drops the socket
        for (String t : trips) BackendServer.moveTrip(t, "9");            // frees the drivers for other tests
    }

    /**
     * The id is recorded before returning, so tearDown still closes the trip if a later assertion
     * fails.
     */
    String book(String cab, String area) throws Exception {
        String id = BookingFlowTest.book(user, cab, area, BookingFlowTest.LAT, BookingFlowTest.LNG);
        trips.add(id);
        return id;
    }

    <T extends Activity> T start(Intent intent, Class<T> type) {
        // An intent with no component throws NullPointerException here; a tap that opened another
        // screen fails the assertion instead of building the wrong activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so its polling and
        // receivers are live.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        open.add(c);
        return c.get();
    }

    /** Opens My trips and taps the row; returns the tracking screen it opens. */
    TrackTruckActivity openFromMyTrips(int row) {
        AllTripActivity list = start(new Intent(RuntimeEnvironment.getApplication(), AllTripActivity.class), AllTripActivity.class);
        RecyclerView rv = list.findViewById(R.id.recycle_all_trip);
        // The list loads from the server, so this waits until the adapter holds more than row
        // items; row 0 needs at least one.
        assertTrue(AppRun.waitFor(() -> rv.getAdapter().getItemCount() > row, 10000));
        BookingFlowTest.tap(rv, row);
        return start(AppRun.nextStarted(), TrackTruckActivity.class);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    static GoogleMap map(TrackTruckActivity a) {
        // The one-element array lets the lambda hand out the map, since it can only capture
        // effectively final locals.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        assertTrue(AppRun.waitFor(() -> m[0] != null, 5000));
        return m[0];
    }

    @Test
    public void myTripsListsTheTripsAndOpensTracking() throws Exception {
        book("64", "Old pickup");
        String id = book("70", "New pickup");
        AllTripActivity list = start(new Intent(RuntimeEnvironment.getApplication(), AllTripActivity.class), AllTripActivity.class);
        RecyclerView rv = list.findViewById(R.id.recycle_all_trip);
        // Exactly two rows: the list holds only this user's trips.
        assertTrue(AppRun.waitFor(() -> rv.getAdapter().getItemCount() == 2, 10000));
        BookingFlowTest.tap(rv, 0);
        List<String> row = AppRun.visibleTexts(rv.findViewHolderForAdapterPosition(0).itemView);
        assertTrue(row.toString(), row.containsAll(List.of("سواری", "معلق شده", "New pickup", "45000 تومان")));
        TrackTruckActivity track = start(AppRun.nextStarted(), TrackTruckActivity.class);
        // Tapping row 0 opened the second booking, so the list shows the newest trip first.
        assertEquals(id, Common.tracktruck.getBookingId());
        assertEquals("معلق شده", text(track, R.id.txt_trip_status));
        assertEquals("New pickup", text(track, R.id.txt_pickup_address));
        // The tracking controller is taken out of open because this test destroys it itself below.
        ActivityController<?> c = open.remove(open.size() - 1);
        c.pause().resume().pause().resume();
        // After two pause/resume rounds, only one receiver for the "TrackTruckActivity" action is
        // registered, so resuming does not add a second.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getIntentFilter().hasAction("TrackTruckActivity")).count());
        View footer = track.findViewById(R.id.layout_dirvier_car);
        shadowOf(footer).checkedPerformClick();
        shadowOf(footer).checkedPerformClick();             // toggled back
        assertNotNull(footer.getBackground());
        track.getdriverinfo();                              // a poll is out as the screen turns
        c.pause().stop().destroy();
        // A condition that never holds makes waitFor run its full 1000 ms, letting the poll answer
        // arrive after destroy; the test fails only if that throws.
        AppRun.waitFor(() -> false, 1000);
    }

    @Test
    public void trackingFollowsTheDriverAndOffersPayDetailAndCall() throws Exception {
        String id = book("70", "Track pickup");
        TrackTruckActivity track = openFromMyTrips(0);
        GoogleMap map = map(track);
        assertTrue(AppRun.waitFor(() -> BookingFlowTest.count(map, R.drawable.marker_pickup) == 1, 5000));
        String userId = user.getString("id");
        // The accept is pushed over the socket, so the move waits until the app has connected;
        // moved earlier, the push could be missed.
        assertTrue(AppRun.waitFor(() -> BackendServer.socketCount(userId) > 0, 10000));

        assertTrue(BackendServer.moveTrip(id, "3"));         // the driver accepts: "User" on the socket
        NotificationManager nm = (NotificationManager) track.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppRun.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("قبول کرده", n.extras.getString(Notification.EXTRA_TITLE));
        // soundPlayer is private, so reflection is used to check that the accept sound is playing.
        Field f = TrackTruckActivity.class.getDeclaredField("soundPlayer");
        f.setAccessible(true);
        assertTrue(((MediaPlayer) f.get(track)).isPlaying());
        assertEquals("3", Common.tracktruck.getStatus());
        assertEquals("قبول کرده", text(track, R.id.txt_trip_status));
        assertTrue(AppRun.waitFor(() -> BookingFlowTest.count(map, R.drawable.map_marker) > 0, 15000));   // the 5 s poll
        track.getdriverinfo();                              // the next poll
        AppRun.waitFor(() -> false, 1000);
        // After another poll there is still one driver marker, so each poll moves or replaces it
        // rather than adding one.
        assertEquals(1, BookingFlowTest.count(map, R.drawable.map_marker));

        // driver_detail is itself a JSON string inside the trip JSON, so it is parsed a second
        // time.
        JSONObject driver = new JSONObject(new JSONObject(BackendServer.tripJson(id)).getString("driver_detail"));
        // A fresh tracking screen is opened so the driver fields come from the accepted trip.
        track = openFromMyTrips(0);
        assertEquals(driver.getString("name"), text(track, R.id.txt_driver_name));
        assertEquals(driver.getString("user_name"), text(track, R.id.txt_mob_num));
        // The plate must split on "-" into at least four parts, or plate[3] throws.
        String[] plate = driver.getString("license_plate").split("-");
        assertEquals(plate[3], text(track, R.id.car_plate_p4));

        track.findViewById(R.id.txt_moreinfo).performClick();
        Uri pay = AppRun.nextStarted().getData();
        // The order id ends with the session token, and the amount matches the 45000 price the
        // list shows.
        assertTrue(pay.getQueryParameter("orderid").endsWith(Common.AppToken));
        assertEquals("45000", pay.getQueryParameter("amount"));
        assertEquals(id, pay.getQueryParameter("booking"));

        track.findViewById(R.id.txt_remaining_val).performClick();
        BookingDetailActivity detail = start(AppRun.nextStarted(), BookingDetailActivity.class);
        assertEquals(id, text(detail, R.id.txt_detail_booking_id));
        assertEquals("Track pickup", text(detail, R.id.txt_detail_pickup));
        assertEquals(driver.getString("name"), text(detail, R.id.txt_detail_driver_name));
        assertEquals("قبول کرده", text(detail, R.id.txt_detail_status));

        track.findViewById(R.id.layout_contact).performClick();
        Intent dial = AppRun.nextStarted();
        // ACTION_DIAL only fills in the dialer, so no call permission is involved.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + driver.getString("user_name"), dial.getDataString());
    }

    @Test
    public void statusCodesShownAsTexts() throws Exception {
        String id = book("70", "Status pickup");
        String[][] steps = {{"1", "معلق شده"}, {"3", "قبول کرده"}, {"7", "سرویسکار رسید"}, {"9", "تکمیل شده"}};
        for (String[] s : steps) {
            // Status "1" is the state right after booking, so that step moves nothing; the rest go
            // 3, 7, 9 in order.
            if (!s[0].equals("1")) assertTrue(BackendServer.moveTrip(id, s[0]));
            // Each step opens a new list and tracking screen, so the text reflects the server's
            // current status.
            assertEquals(s[1], text(openFromMyTrips(0), R.id.txt_trip_status));
        }
        String cancelled = book("70", "Cancelled pickup");
        assertTrue(BackendServer.moveTrip(cancelled, "6"));
        // Row 0 is the cancelled trip because the list puts the newest booking first.
        assertEquals("لغو شده", text(openFromMyTrips(0), R.id.txt_trip_status));
    }
}
