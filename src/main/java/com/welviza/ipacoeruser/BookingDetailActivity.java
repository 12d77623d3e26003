/*
 * Fills a fixed set of text views from the AllTripFeed held in Common.allTripFeeds; it reads no
 * network and no intent extras. onCreate sets up the menu, finds the views, applies the font to
 * all of them and calls showTrip once. showTrip formats each field through orDash or isBlank, then
 * parses the driver JSON text that AllTripActivity.tripFeed stored. Status words come from
 * AllTripActivity.statusText, so both screens name the codes alike.
 */
package com.welviza.ipacoeruser;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.special.ResideMenu.ResideMenu;
import com.welviza.ipacoeruser.utils.AllTripFeed;
import com.welviza.ipacoeruser.utils.Common;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of the trip in Common.allTripFeeds (TrackTruckActivity points it at the tracked
 * trip before opening this screen): pickup, cab type, amount, distance, time, payment, status and
 * driver. Fields the trip lacks show "-".
 */
public class BookingDetailActivity extends AppCompatActivity {

    RelativeLayout layout_back_arrow, layout_slidemenu;
    ResideMenu resideMenu;
    TextView txt_booking_detail, txt_detail_booking_id, txt_detail_pickup, txt_detail_car_type, txt_detail_amount,
            txt_detail_km, txt_detail_time, txt_detail_payment_type, txt_detail_payment_status, txt_detail_status,
            txt_detail_driver_name, txt_detail_driver_mobile, txt_detail_plate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_detail);

        resideMenu = new ResideMenu(this, R.layout.left_menu, R.layout.left_menu);
        resideMenu.setBackground(R.drawable.background);
        resideMenu.attachToActivity(this);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setUse3D(true);
        // Passes the same menu key as AllTripActivity, "all trip".
        new Common().SlideMenuDesign(resideMenu, BookingDetailActivity.this, "all trip");

        layout_back_arrow = findViewById(R.id.layout_back_arrow);
        layout_back_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        layout_slidemenu = findViewById(R.id.layout_slidemenu);
        layout_slidemenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (resideMenu.isOpened()) {
                    resideMenu.closeMenu();
                } else {
                    resideMenu.openMenu(ResideMenu.DIRECTION_RIGHT);
                }
            }
        });

        txt_booking_detail = findViewById(R.id.txt_booking_detail);
        txt_detail_booking_id = findViewById(R.id.txt_detail_booking_id);
        txt_detail_pickup = findViewById(R.id.txt_detail_pickup);
        txt_detail_car_type = findViewById(R.id.txt_detail_car_type);
        txt_detail_amount = findViewById(R.id.txt_detail_amount);
        txt_detail_km = findViewById(R.id.txt_detail_km);
        txt_detail_time = findViewById(R.id.txt_detail_time);
        txt_detail_payment_type = findViewById(R.id.txt_detail_payment_type);
        txt_detail_payment_status = findViewById(R.id.txt_detail_payment_status);
        txt_detail_status = findViewById(R.id.txt_detail_status);
        txt_detail_driver_name = findViewById(R.id.txt_detail_driver_name);
        txt_detail_driver_mobile = findViewById(R.id.txt_detail_driver_mobile);
        txt_detail_plate = findViewById(R.id.txt_detail_plate);

        Typeface face_iran = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        // The array must list every view found above; a view left out keeps the layout's font.
        TextView[] all = {txt_booking_detail, txt_detail_booking_id, txt_detail_pickup, txt_detail_car_type, txt_detail_amount,
                txt_detail_km, txt_detail_time, txt_detail_payment_type, txt_detail_payment_status, txt_detail_status,
                txt_detail_driver_name, txt_detail_driver_mobile, txt_detail_plate};
        for (TextView tv : all) {
            tv.setTypeface(face_iran);
        }

        // The trip is read once at creation, so changing Common.allTripFeeds later does not
        // refresh an open screen.
        showTrip(Common.allTripFeeds);
    }

    private void showTrip(AllTripFeed trip) {
        // With no trip, only the status view gets a message; the other views keep their layout
        // text.
        if (trip == null) {
            txt_detail_status.setText(R.string.scr_no_trip_selected);
            return;
        }
        txt_detail_booking_id.setText(orDash(trip.getBookingId()));
        txt_detail_pickup.setText(orDash(trip.getPickupArea()));
        txt_detail_car_type.setText(orDash(trip.getTaxiType()));
        // Values with units are formatted only when present. For example, km "12" goes through
        // scr_km_value, while "", "  " or "null" shows "-".
        txt_detail_amount.setText(isBlank(trip.getAmount()) ? "-" : getString(R.string.scr_toman, trip.getAmount()));
        txt_detail_km.setText(isBlank(trip.getKm()) ? "-" : getString(R.string.scr_km_value, trip.getKm()));
        txt_detail_time.setText(isBlank(trip.getApproxTime()) ? "-" : getString(R.string.scr_minute_value, trip.getApproxTime()));
        txt_detail_payment_type.setText(orDash(trip.getPaymentType()));
        txt_detail_payment_status.setText(orDash(trip.getPaymentStatus()));
        txt_detail_status.setText(AllTripActivity.statusText(this, trip.getStatus()));

        // The driver views get their defaults first. A trip with no driver text, or with text that
        // is not valid JSON, therefore keeps "no driver yet" and two dashes. Only the JSONObject
        // constructor can throw here, since optString does not.
        txt_detail_driver_name.setText(R.string.scr_no_driver_yet);
        txt_detail_driver_mobile.setText("-");
        txt_detail_plate.setText("-");
        if (!isBlank(trip.getDriverDetail())) {
            try {
                JSONObject driver = new JSONObject(trip.getDriverDetail());
                txt_detail_driver_name.setText(orDash(driver.optString("name")));
                txt_detail_driver_mobile.setText(orDash(driver.optString("user_name")));
                // isNull covers both a missing key and JSON null, which keep the plate at "-".
                // orDash also catches the text "null".
                if (!driver.isNull("license_plate")) {
                    txt_detail_plate.setText(orDash(driver.optString("license_plate")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isBlank(String s) {
        // Blank means null, only whitespace, or the word null in any letter case, which covers a
        // JSON null that was stored as text.
        return s == null || s.trim().isEmpty() || s.equalsIgnoreCase("null");
    }

    private static String orDash(String s) {
        // Example: "  " becomes "-", but " A " is returned untrimmed.
        return isBlank(s) ? "-" : s;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open side menu before finishing.
        if (resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by ViewPump for view inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
