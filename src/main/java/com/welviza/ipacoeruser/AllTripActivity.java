/*
 * Fetches the signed-in user's trips in a form request carrying the app token and the stored user
 * id, parses the "all_trip" array into AllTripFeed objects and shows them in a RecyclerView.
 * onCreate builds the menu, the blocking progress dialog and the list, then calls GetAllTrip once.
 * The network callback refills allTripFeeds, which the adapter reads by position. statusText is
 * static and BookingDetailActivity calls it as well. A tap hands the chosen feed to the next
 * screen through static fields in Common, not intent extras.
 */
package com.welviza.ipacoeruser;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.special.ResideMenu.ResideMenu;
import com.victor.loading.rotate.RotateLoading;
import com.welviza.ipacoeruser.utils.AllTripFeed;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's trips from the server, newest as the server orders them. A tap on a trip puts it in
 * Common.tracktruck (and Common.allTripFeeds) and opens TrackTruckActivity. After a booking
 * HomeActivity opens this screen with the extra is_waiting_driver "true", which shows a
 * waiting-for-a-driver line above the list.
 */
public class AllTripActivity extends AppCompatActivity {

    RelativeLayout layout_back_arrow, layout_slidemenu;
    ResideMenu resideMenu;
    TextView txt_all_trip, txt_waiting_driver, txt_no_trip;
    RecyclerView recycle_all_trip;
    Dialog ProgressDialog;
    RotateLoading cusRotateLoading;
    Typeface face_iran;
    SharedPreferences userPref;
    /**
     * Shared by the network callback, which refills it, and the adapter, which reads it. It is
     * final, so the adapter always sees the same list object.
     */
    final List<AllTripFeed> allTripFeeds = new ArrayList<>();
    TripAdapter tripAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_trip);
        userPref = PreferenceManager.getDefaultSharedPreferences(this);

        resideMenu = new ResideMenu(this, R.layout.left_menu, R.layout.left_menu);
        resideMenu.setBackground(R.drawable.background);
        resideMenu.attachToActivity(this);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setUse3D(true);
        new Common().SlideMenuDesign(resideMenu, AllTripActivity.this, "all trip");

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

        // Translucent dialog that cannot be cancelled: while a request runs, back cannot dismiss
        // it, and only the request callback closes it.
        ProgressDialog = new Dialog(AllTripActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        ProgressDialog.setContentView(R.layout.custom_progress_dialog);
        ProgressDialog.setCancelable(false);
        cusRotateLoading = ProgressDialog.findViewById(R.id.rotateloading_register);

        face_iran = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        txt_all_trip = findViewById(R.id.txt_all_trip);
        txt_waiting_driver = findViewById(R.id.txt_waiting_driver);
        txt_no_trip = findViewById(R.id.txt_no_trip);
        txt_all_trip.setTypeface(face_iran);
        txt_waiting_driver.setTypeface(face_iran);
        txt_no_trip.setTypeface(face_iran);

        // HomeActivity puts the text "true"; a boolean extra is read the same way.
        Object waiting = getIntent().getExtras() == null ? null : getIntent().getExtras().get("is_waiting_driver");
        // The extra is read as a raw Object. The string "TRUE" or a Boolean true both become
        // "true" through String.valueOf and show the line; "yes", a missing extra or no extras at
        // all hide it.
        boolean isWaitingDriver = waiting != null && "true".equalsIgnoreCase(String.valueOf(waiting));
        txt_waiting_driver.setVisibility(isWaitingDriver ? View.VISIBLE : View.GONE);

        recycle_all_trip = findViewById(R.id.recycle_all_trip);
        recycle_all_trip.setLayoutManager(new LinearLayoutManager(this));
        tripAdapter = new TripAdapter();
        recycle_all_trip.setAdapter(tripAdapter);

        // Trips are loaded only here, once per creation. Returning from TrackTruckActivity does
        // not reload the list.
        GetAllTrip();
    }

    private void GetAllTrip() {
        // Without a network the method returns before the dialog is shown, so no request is made
        // and the list stays empty.
        if (!Common.isNetworkAvailable(AllTripActivity.this)) {
            Common.showInternetInfo(AllTripActivity.this, "");
            return;
        }
        ProgressDialog.show();
        cusRotateLoading.start();
        Ion.with(AllTripActivity.this)
                .load(Url.allTripUrl)
                .setTimeout(60 * 1000)
                .setBodyParameter("app_token", Common.AppToken)
                .setBodyParameter("user_id", userPref.getString("id", ""))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The dialog is dismissed before the finishing check, so it never outlives
                        // the activity when the answer arrives after the user has left.
                        ProgressDialog.dismiss();
                        cusRotateLoading.stop();
                        if (isFinishing()) {
                            return;
                        }
                        if (e != null || result == null) {
                            // ShowHttpErrorMessage decides from the exception message whether the
                            // generic server error is shown. A null result with no exception
                            // passes null.
                            if (Common.ShowHttpErrorMessage(AllTripActivity.this, e == null ? null : e.getMessage())) {
                                Common.showMkError(AllTripActivity.this, getString(R.string.scr_server_error));
                            }
                            return;
                        }
                        // The list is cleared before parsing, so a refill replaces old rows. If
                        // parsing throws midway, the trips read before the bad entry stay in the
                        // list, the error is shown and the adapter is still refreshed. Example: a
                        // body without "all_trip" throws at once, leaving the list empty and the
                        // no-trip text visible.
                        allTripFeeds.clear();
                        try {
                            JSONArray trips = new JSONObject(result).getJSONArray("all_trip");
                            for (int i = 0; i < trips.length(); i++) {
                                allTripFeeds.add(tripFeed(trips.getJSONObject(i)));
                            }
                        } catch (JSONException ex) {
                            Log.d("AllTrip", "bad answer: " + ex);
                            Common.showMkError(AllTripActivity.this, getString(R.string.scr_server_error));
                        }
                        tripAdapter.notifyDataSetChanged();
                        txt_no_trip.setVisibility(allTripFeeds.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /** One server trip as the feed TrackTruckActivity and BookingDetailActivity read. */
    static AllTripFeed tripFeed(JSONObject trip) {
        AllTripFeed feed = new AllTripFeed();
        feed.setBookingId(trip.optString("id"));
        feed.setPickupArea(trip.optString("pickup_area"));
        // isNull is true both for a missing key and for JSON null, so the coordinates become Java
        // null instead of text. The other fields use optString, which gives "" for a missing key,
        // and a missing amount becomes "0".
        feed.setPickLat(trip.isNull("pickup_lat") ? null : trip.optString("pickup_lat"));
        feed.setPickLng(trip.isNull("pickup_long") ? null : trip.optString("pickup_long"));
        feed.setTaxiType(trip.optString("car_type"));
        feed.setAmount(trip.optString("amount", "0"));
        feed.setKm(trip.optString("km"));
        feed.setApproxTime(trip.optString("approx_time"));
        feed.setPaymentType(trip.optString("payment_type"));
        feed.setPaymentStatus(trip.optString("payment_status"));
        feed.setStatus(trip.optString("status"));
        // A nested driver object is kept as its JSON text, which BookingDetailActivity parses
        // again. No driver gives "".
        feed.setDriverDetail(trip.isNull("driver_detail") ? "" : trip.optString("driver_detail"));
        return feed;
    }

    /** The words for a trip status code; an unknown code is shown as it is. */
    static String statusText(Context context, String status) {
        // Codes are compared as exact strings. "1" maps to the pending text, while " 1" or an
        // unlisted code such as "4" is shown as it is, and null becomes "".
        if ("1".equals(status)) return context.getString(R.string.scr_status_pending);
        if ("3".equals(status)) return context.getString(R.string.scr_status_accepted);
        if ("7".equals(status)) return context.getString(R.string.scr_status_arrived);
        if ("9".equals(status)) return context.getString(R.string.scr_status_completed);
        if ("6".equals(status)) return context.getString(R.string.scr_status_cancelled);
        return status == null ? "" : status;
    }

    private void openTrip(AllTripFeed feed) {
        // Both static fields point at the same feed object. They are set before startActivity so
        // the opened screen finds the tapped trip in them.
        Common.tracktruck = feed;
        Common.allTripFeeds = feed;
        Intent intent = new Intent(AllTripActivity.this, TrackTruckActivity.class);
        startActivity(intent);
    }

    class TripAdapter extends RecyclerView.Adapter<TripAdapter.TripHolder> {

        class TripHolder extends RecyclerView.ViewHolder {
            TextView txt_trip_car_type, txt_trip_status_value, txt_trip_pickup, txt_trip_amount;

            TripHolder(View itemView) {
                super(itemView);
                txt_trip_car_type = itemView.findViewById(R.id.txt_trip_car_type);
                txt_trip_status_value = itemView.findViewById(R.id.txt_trip_status_value);
                txt_trip_pickup = itemView.findViewById(R.id.txt_trip_pickup);
                txt_trip_amount = itemView.findViewById(R.id.txt_trip_amount);
            }
        }

        @NonNull
        @Override
        public TripHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_trip_item, parent, false);
            return new TripHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final TripHolder holder, int position) {
            // Typefaces are set on every bind because holders are recycled. The amount is
            // formatted through the scr_toman string with the raw amount text.
            AllTripFeed feed = allTripFeeds.get(position);
            holder.txt_trip_car_type.setTypeface(face_iran);
            holder.txt_trip_status_value.setTypeface(face_iran);
            holder.txt_trip_pickup.setTypeface(face_iran);
            holder.txt_trip_amount.setTypeface(face_iran);
            holder.txt_trip_car_type.setText(feed.getTaxiType());
            holder.txt_trip_status_value.setText(statusText(AllTripActivity.this, feed.getStatus()));
            holder.txt_trip_pickup.setText(feed.getPickupArea());
            holder.txt_trip_amount.setText(getString(R.string.scr_toman, feed.getAmount()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not captured at bind, so a tap after a
                    // refill opens the row now shown. NO_POSITION, which a row being removed or
                    // not yet laid out reports, is ignored.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        openTrip(allTripFeeds.get(pos));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows allTripFeeds directly, so the list must change only on the main
            // thread and be followed by a notify call.
            return allTripFeeds.size();
        }
    }

    @Override
    public void onBackPressed() {
        // As on the other screens, back closes an open side menu first and only then finishes.
        if (resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the context so inflated views pass through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
