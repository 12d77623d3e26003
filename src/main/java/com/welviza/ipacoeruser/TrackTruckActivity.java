/*
 * Shows one booked trip to the rider: a map with the pickup point and a moving driver marker, the
 * driver's details and plate, the trip status and the balance to pay. onCreate reads the trip from
 * the shared Common.tracktruck feed, fills the views, asks for the map, starts a 5-second poll of
 * the driver location and opens the shared socket. onMapReady and onResume both call MarkerAdd,
 * which places the pickup marker and starts one location fetch. A "User" socket event calls
 * getbookinfo, which refreshes the feed and status, plays a sound and posts a notification.
 * onDestroy stops the timer, cancels pending requests, drops the socket and releases the player.
 */
package com.welviza.ipacoeruser;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.multidex.MultiDex;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.special.ResideMenu.ResideMenu;
import com.squareup.picasso.Picasso;
import com.welviza.ipacoeruser.utils.AllTripFeed;
import com.welviza.ipacoeruser.utils.CircleTransform;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so the getMapAsync call in onCreate hands the map to onMapReady;
 * googleMap stays null until then.
 */
public class TrackTruckActivity extends FragmentActivity implements OnMapReadyCallback {


    TextView txt_track_truck, txt_month, txt_date, txt_locaton, txt_point_val, txt_remaining_val, txt_trip_status;
    TextView txt_covered, txt_covered_val, txt_total_km, txt_total_km_val, txt_contact, txt_driver_name, txt_driver_other;
    TextView txt_mob_num, txt_car_name, txt_car_model, txt_number_plate, txt_pickup_address, txt_drop_address, txt_share_eta;
    TextView txt_cancel, txt_moreinfo, car_plate_p1, car_plate_p2, car_plate_p3, car_plate_p4;
    TextView txt_remaining;
    LinearLayout layout_footer, layout_booking_detail, layout_driver_detail;
    RelativeLayout layout_dirvier_car, layout_back_arrow;
    RelativeLayout layout_share, layout_cancel, layout_contact;
    /**
     * Footer toggle state: while true the footer background is shown and the next footer click
     * clears it; the contact and driver-detail clicks set it back to true.
     */
    boolean animationStart = true;
    RelativeLayout layout_white_main;
    RelativeLayout layout_slidemenu;
    ResideMenu resideMenu;
    boolean MapLayoutClick = false, FooterMapLayoutClick = false;
    ImageView img_drv_img, img_drv_car_img;
    /**
     * Driver's number, taken from the user_name key of driver_detail; it stays empty when the trip
     * has no driver detail, so the dial intents then open with a bare tel: URI.
     */
    String DriverPhNo = "";
    LinearLayout layout_main_linear;
    int driver_id = 0;
    SharedPreferences userPref;
    private GoogleMap googleMap;

    /**
     * Drives the location poll; it is cancelled and nulled in onDestroy.
     */
    Timer timer;
    /**
     * The trip on screen, read from Common.tracktruck in onCreate; getbookinfo updates this object
     * in place.
     */
    AllTripFeed allTripFeed;
    int devise_height;
    MarkerOptions markerOption, DriverMarkerOption;
    /**
     * Both markers are kept so that each refresh removes the old one before adding a new one,
     * leaving at most one of each on the map.
     */
    Marker DriverMarker, PickupMarker;
    /**
     * Created once in onCreate and released in onDestroy; getbookinfo starts it on each refresh
     * unless it is still playing.
     */
    private MediaPlayer soundPlayer;
    BroadcastReceiver receiver;


    /**
     * Balance shown on txt_moreinfo: the trip amount minus Common.MoneyAmount.
     */
    private int amount;



    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Installed after super has attached the base context, so the secondary dex files are
        // loaded before their classes are used.
        MultiDex.install(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_truck);
        // The socket's connect handler later reads the stored user id from these preferences.
        userPref = PreferenceManager.getDefaultSharedPreferences(this);
        txt_track_truck = findViewById(R.id.txt_track_truck);
        txt_month = findViewById(R.id.txt_month);
        txt_date = findViewById(R.id.txt_date);
        txt_locaton = findViewById(R.id.txt_locaton);
        txt_point_val = findViewById(R.id.txt_point_val);
        txt_trip_status = findViewById(R.id.txt_trip_status);
        txt_remaining_val = findViewById(R.id.txt_remaining_val);

        layout_slidemenu = findViewById(R.id.layout_slidemenu);
        // Swiping in both directions is turned off below, so the menu opens only through the
        // layout_slidemenu click, and then always from the right.
        resideMenu = new ResideMenu(this, R.layout.left_menu, R.layout.left_menu);
        resideMenu.setBackground(R.drawable.background);
        resideMenu.attachToActivity(this);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setUse3D(true);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);

        Common common = new Common();
        common.SlideMenuDesign(resideMenu, this, "all trip");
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
        txt_covered_val = findViewById(R.id.txt_covered_val);
        txt_covered_val.setText("0 " + getResources().getString(R.string.km));
        txt_total_km_val = findViewById(R.id.txt_total_km_val);

        layout_white_main = findViewById(R.id.layout_white_main);

        layout_footer = findViewById(R.id.layout_footer);
        layout_dirvier_car = findViewById(R.id.layout_dirvier_car);
        layout_booking_detail = findViewById(R.id.layout_booking_detail);
        txt_driver_other = findViewById(R.id.txt_driver_other);
        txt_driver_name = findViewById(R.id.txt_driver_name);
        txt_mob_num = findViewById(R.id.txt_mob_num);
        txt_car_name = findViewById(R.id.txt_car_name);
        txt_car_model = findViewById(R.id.txt_car_model);
        txt_number_plate = findViewById(R.id.txt_number_plate);
        txt_pickup_address = findViewById(R.id.txt_pickup_address);
        txt_drop_address = findViewById(R.id.txt_drop_address);
        txt_contact = findViewById(R.id.txt_contact);
        txt_share_eta = findViewById(R.id.txt_share_eta);
        txt_moreinfo = findViewById(R.id.txt_moreinfo);
        txt_cancel = findViewById(R.id.txt_cancel);

        car_plate_p1 = findViewById(R.id.car_plate_p1);
        car_plate_p2 = findViewById(R.id.car_plate_p2);
        car_plate_p3 = findViewById(R.id.car_plate_p3);
        car_plate_p4 = findViewById(R.id.car_plate_p4);

        img_drv_car_img = findViewById(R.id.img_drv_car_img);
        img_drv_img = findViewById(R.id.img_drv_img);
        layout_back_arrow = findViewById(R.id.layout_back_arrow);

        layout_main_linear = findViewById(R.id.layout_main_linear);
        layout_contact = findViewById(R.id.layout_contact);
        layout_share = findViewById(R.id.layout_share);
        layout_cancel = findViewById(R.id.layout_cancel);

        // The trip must be in Common.tracktruck before this activity starts; every later read goes
        // through allTripFeed.
        allTripFeed = Common.tracktruck;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        devise_height = displaymetrics.heightPixels;


        // Looping is off, so each start plays the sound once.
        soundPlayer = MediaPlayer.create(this, R.raw.noti);
        soundPlayer.setLooping(false);

        // Status codes 7, 3, 9, 1 and 6 each map to a fixed label; any other code leaves the label
        // from the layout. getbookinfo repeats the same mapping after each refresh.
        if ("7".equals(allTripFeed.getStatus())) {
            txt_trip_status.setText( "سرویسکار رسید");
             }
        if("3".equals(allTripFeed.getStatus())) {
            txt_trip_status.setText( "قبول کرده");
        }
        if("9".equals(allTripFeed.getStatus())) {
            txt_trip_status.setText("تکمیل شده");
        }
        if("1".equals(allTripFeed.getStatus())) {
            txt_trip_status.setText(  " معلق شده");
        }
        if("6".equals(allTripFeed.getStatus())) {
            txt_trip_status.setText( " لغو شده");
        }
              txt_pickup_address.setText(allTripFeed.getPickupArea());
        txt_car_name.setText(allTripFeed.getTaxiType());

        // driver_detail is a JSON string and is parsed only when present and non-empty; a missing
        // key throws JSONException, which skips the rest of the block, the image included.
        if (allTripFeed.getDriverDetail() != null && !allTripFeed.getDriverDetail().equals("")) {
            JSONObject driver_info = null;
            try {
                driver_info = new JSONObject(allTripFeed.getDriverDetail());
                txt_driver_name.setText(driver_info.getString("name"));
                txt_driver_other.setText(driver_info.getString("Car_Model"));
                DriverPhNo = driver_info.getString("user_name");

                txt_mob_num.setText(DriverPhNo);
                // A non-numeric id throws here and skips the plate and image steps.
                driver_id= driver_info.getInt("id");
                // The plate is skipped both when the key holds JSON null and when it holds the
                // text "null" in any letter case. A value such as "12-B-345-67" splits on hyphens
                // into "12", "B", "345" and "67" for the four plate boxes.
                if(!driver_info.isNull("license_plate")) {
                    if (!driver_info.getString("license_plate").toLowerCase().equals("null")) {
                        String licensePlate = driver_info.getString("license_plate");
                        String[] plateParts = licensePlate.split("-");
                        car_plate_p1.setText(plateParts[0]);
                        car_plate_p2.setText(plateParts[1]);
                        car_plate_p3.setText(plateParts[2]);
                        car_plate_p4.setText(plateParts[3]);
                    }
                }

                // The image URL is Url.DriverImageUrl followed by the image name; a placeholder
                // shows until it loads, and the picture is cropped to a circle in img_drv_car_img.
                Picasso.with(this).load(Uri.parse(Url.DriverImageUrl + driver_info.getString("image"))).placeholder(R.drawable.avatar_placeholder).transform(new CircleTransform()).into(img_drv_car_img);
                Log.d("image", String.valueOf(Uri.parse(Url.DriverImageUrl + driver_info.getString("image"))));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady.
        supportMapFragment.getMapAsync(this);

        // Returning false lets the touch go on to the click listener, so the flag is reset on
        // touch and set again by the click.
        layout_contact.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                FooterMapLayoutClick = false;
                return false;
            }
        });

        // Opens the dialer with the driver's number filled in (ACTION_DIAL needs no call
        // permission) and restores the footer background, setting animationStart so that the next
        // footer click clears it.
        layout_contact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FooterMapLayoutClick = true;
                animationStart = true;
                layout_dirvier_car.setBackgroundResource(R.drawable.track_truck_footer_bg);
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_DIAL);
                    sendIntent.setData(Uri.parse("tel:" + DriverPhNo));
                    startActivity(sendIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        layout_driver_detail = findViewById(R.id.layout_driver_detail);

        // Same steps as the contact click, but a failure to start the dialer is logged instead of
        // printed.
        layout_driver_detail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    FooterMapLayoutClick = true;
                    animationStart = true;
                    layout_dirvier_car.setBackgroundResource(R.drawable.track_truck_footer_bg);
                    Intent sendIntent = new Intent(Intent.ACTION_DIAL);
                    sendIntent.setData(Uri.parse("tel:" + DriverPhNo));
                    startActivity(sendIntent);
                } catch (Exception e) {
                    Log.d("call e", e.toString());
                }
            }
        });
        // Opens AboutUsActivity and finishes this one, so going back does not return to the
        // tracking screen.
        txt_month.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent sendIntent = new Intent(TrackTruckActivity.this, AboutUsActivity.class);

                    startActivity(sendIntent);
                    finish();
                } catch (Exception e) {
                    Log.d("call e", e.toString());
                }
            }
        });
        // getAmount must hold a whole number as text, or parseInt throws. Example: amount "50000"
        // with Common.MoneyAmount 20000 gives 30000, shown with the currency suffix.
        amount = Integer.parseInt(allTripFeed.getAmount()) - Common.MoneyAmount;
        txt_moreinfo.setText(amount+" تومان ");
        // Tapping the balance opens the payment page through GoPayment.
        txt_moreinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GoPayment();
            }
        });

        txt_remaining_val.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes position 0 and points Common.allTripFeeds at the tracked trip before
                // starting BookingDetailActivity for a result with request code 2.
                Intent detail = new Intent(TrackTruckActivity.this, BookingDetailActivity.class);
                detail.putExtra("Position", 0);
                Common.allTripFeeds = Common.tracktruck;
                startActivityForResult(detail, 2);
            }
        });

        // Returning false lets the click listener below still run.
        layout_back_arrow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MapLayoutClick = false;
                return false;
            }
        });

        layout_back_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        layout_dirvier_car.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                FooterMapLayoutClick = false;
                return false;
            }
        });

        layout_dirvier_car.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both views are disabled while the background is swapped and enabled again at the
                // end of the same call.
                layout_white_main.setEnabled(false);
                layout_dirvier_car.setEnabled(false);


                // Each click flips animationStart: from true the footer background is removed,
                // from false it is put back.
                if (animationStart) {
                    animationStart = false;
                    layout_dirvier_car.setBackgroundResource(0);


                } else {
                    animationStart = true;
                    layout_dirvier_car.setBackgroundResource(R.drawable.track_truck_footer_bg);

                }
                layout_white_main.setEnabled(true);
                layout_dirvier_car.setEnabled(true);
            }
        });

        // Poll the driver's location every 5 seconds on the main thread
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // The Handler was made on the main thread in onCreate, so posting to it moves each
                // poll from the Timer's own thread onto the UI thread, where the views and the map
                // may be touched.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            getdriverinfo();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // The first poll runs after 5000 ms, then every 5000 ms until onDestroy cancels the timer;
        // exceptions from getdriverinfo are swallowed inside the Runnable.
        timer.schedule(doAsynchronousTask, 5000, 5000);


        try {

            // The socket lives in Common and is shared between screens; a new one is built only
            // when none exists or it is not connected, and all listeners are attached before
            // connect is called.
            if (Common.socket == null || !Common.socket.connected()) {
                Common.socket = IO.socket(Url.socket_url);
                Common.socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {


                        JSONObject obj = new JSONObject();
                        try {
                            // The registration payload carries the node token, the app token as
                            // driver_token and the stored user id as driver_id, which is empty
                            // when no id has been saved.
                            String id = userPref.getString("id", "");
                            obj.put("server_token", Url.NodeToken);
                            obj.put("driver_token", Common.AppToken);
                            obj.put("driver_id", id);
                            Log.e("Driver Status >>>",
                                    "socket emit " + Common.socket + " mSocket "
                                            + Common.socket + " mSocket.connected() "
                                            + Common.socket.connect());


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Sent from the connect handler, so registration happens each time the
                        // connect event fires.
                        Common.socket.emit("New Driver Register", obj);
                        Log.e("emitobj", obj.toString());

                        // The "User" listener is added inside the connect handler; the one of an
                        // earlier connect is dropped first, so each "User" event calls getbookinfo
                        // once.
                        Common.socket.off("User");
                        Common.socket.on("User", new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                JSONObject data = (JSONObject) args[0];
                                // Any "User" event triggers getbookinfo, which fetches the booking
                                // afresh.
                                getbookinfo();

                            }
                        });

                    }
                }).on("event", new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {

                    }

                }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {

                    }

                });
                Common.socket.connect();

            } else {
                // A socket that is already connected is reused as it is, with the listeners
                // attached when it was built.
                Log.d("node disconet", String.valueOf(Common.socket.connected()));

            }
        } catch (Exception e) {
            Log.d("Exception node", e.toString());
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so markers are rebuilt each time the screen returns; if the map is
        // not ready yet, the marker step fails on the null googleMap, MarkerAdd's catch logs it
        // and onMapReady repeats the call.
        MarkerAdd();

        // The receiver is registered once, on the first resume, and unregistered in onDestroy.
        if (receiver != null) {
            return;
        }
        // The filter's action is the class's simple name, "TrackTruckActivity", so only broadcasts
        // sent with that action reach this receiver.
        IntentFilter intentFilters = new IntentFilter(TrackTruckActivity.class.getSimpleName());
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // A received broadcast only sets Common.is_pusnotification to 1; this screen is
                // not refreshed here.
                Common.is_pusnotification = 1;

            }
        };
        registerReceiver(receiver, intentFilters);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first so that MarkerAdd and the location callbacks can add markers.
        this.googleMap = googleMap;
        MarkerAdd();
        try {
            // Centres on the pickup point at zoom 13; a missing or non-numeric coordinate throws,
            // and the camera stays where it was.
            CameraPosition cameraPosition = new CameraPosition.Builder().target
                    (new LatLng(
                            Double.parseDouble( allTripFeed.getPickLat()),
                            Double.parseDouble( allTripFeed.getPickLng())))
                    .zoom(13).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True once onMapReady has stored the map.
     */
    private boolean checkReady() {
        if (googleMap == null) {
            return false;
        }
        return true;
    }

    public void MarkerAdd() {
        try {


            LatLngBounds.Builder builder = new LatLngBounds.Builder();



            Log.d("getPickupLarLng", allTripFeed.getPickLng());
            // The pickup marker is placed only when both coordinates exist; an older one is
            // removed first.
            if (allTripFeed.getPickLat() != null && allTripFeed.getPickLng() != null) {
                markerOption = new MarkerOptions().position(new LatLng(Double.parseDouble(allTripFeed.getPickLat()), Double.parseDouble(allTripFeed.getPickLng())))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pickup));
                if (PickupMarker != null)
                    PickupMarker.remove();
                PickupMarker = googleMap.addMarker(markerOption);
                builder.include(markerOption.getPosition());
            }
            // Fetches the driver position at once rather than waiting for the first timer tick 5
            // seconds later.
            getdriverinfo();

        } catch (Exception e) {
            Log.d("e", e.toString());
        }
    }

    public void getdriverinfo() {
        // Posts book_id and app_token to the driver-location endpoint with a timeout of 60 * 60 *
        // 1000 = 3,600,000 ms, one hour. A failed request gives a null result, which is ignored,
        // and the next tick tries again.
        Ion.with(this).load(Url.get_driver_location).setTimeout(60 * 60 * 1000).setBodyParameter("book_id", allTripFeed.getBookingId()).setBodyParameter("app_token", Common.AppToken).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                //process data
                if (result != null) {

                    try {

                        Log.d("get_driver_location", result);
                        JSONObject response_obj = new JSONObject(result);
                        // The driver marker is moved only when lat is present and not null; lon is
                        // read under the same check, so a missing lon throws and skips the status
                        // update below.
                        if (!response_obj.isNull("lat")) {
                            String Latitude = response_obj.get("lat").toString();
                            String Longitude = response_obj.get("lon").toString();
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            DriverMarkerOption = new MarkerOptions().position(new LatLng(Double.parseDouble(Latitude), Double.parseDouble(Longitude)))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
                            // The previous poll's marker goes before the new one is added.
                            if (DriverMarker != null)
                                DriverMarker.remove();
                            DriverMarker = googleMap.addMarker(DriverMarkerOption);
                            builder.include(DriverMarker.getPosition());
                        }
                        // book_status becomes the status text and timesend goes into
                        // txt_drop_address; a missing key throws JSONException and stops the rest
                        // of the callback.
                        txt_trip_status.setText(response_obj.get("book_status").toString());
                        txt_drop_address.setText(response_obj.get("timesend").toString());
                        // Status 7 shows the arrival message; since this runs on every 5-second
                        // poll, the message is shown again on each poll while the status stays 7.
                        if ("7".equals(response_obj.get("status").toString())) {

                            Common.showMkSucess(TrackTruckActivity.this, "سرویسکار به مبدا شما رسیده است.", "yes");

                        
                        }


                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                }
            }
        });


    }

    public void getbookinfo() {

        // Same parameters and one-hour timeout as getdriverinfo, sent to Url.getbook.
        Ion.with(this).load(Url.getbook).setTimeout(60 * 60 * 1000).setBodyParameter("book_id", allTripFeed.getBookingId()).setBodyParameter("app_token", Common.AppToken).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                //process data
                if (result != null) {
                    try {
                        Log.d("get_driver_location", result);
                        JSONObject response_obj = new JSONObject(result);
                        // all_trip arrives as a string holding a JSON array, so it is read with
                        // getString and parsed again; only the first entry is used, and an empty
                        // array throws JSONException.
                        JSONArray array = new JSONArray(response_obj.getString("all_trip"));
                        JSONObject allTripObj = array.getJSONObject(0);
                        allTripFeed.setTaxiType(allTripObj.getString("car_type"));
                        allTripFeed.setAmount(allTripObj.getString("amount"));
                        allTripFeed.setKm(allTripObj.getString("km"));
                        allTripFeed.setDriverDetail(allTripObj.getString("driver_detail"));
                        allTripFeed.setStatus(allTripObj.getString("status"));
                        allTripFeed.setApproxTime(allTripObj.getString("approx_time"));
                        allTripFeed.setPaymentType(allTripObj.getString("payment_type"));
                        allTripFeed.setbook(allTripObj.toString());
                        // payment_status is optional; when absent it is stored as an empty string
                        // so that a value from an earlier response does not remain.
                        if(allTripObj.has("payment_status")) {
                            allTripFeed.setPaymentStatus(allTripObj.getString("payment_status"));
                        }
                        else{allTripFeed.setPaymentStatus("");}
                        // Written back so other screens that read Common.tracktruck see the
                        // refreshed trip.
                        Common.tracktruck = allTripFeed;
                        txt_trip_status.setText(response_obj.get("book_status").toString());
                        txt_drop_address.setText(response_obj.get("timesend").toString());
                        if ("7".equals(response_obj.get("status").toString())) {

                            Common.showMkSucess(TrackTruckActivity.this, "سرویسکار به مبدا شما رسیده است.", "yes");


                        }if ("7".equals(allTripFeed.getStatus())) {
                            txt_trip_status.setText( "سرویسکار رسید");
                        }
                        if("3".equals(allTripFeed.getStatus())) {
                            txt_trip_status.setText( "قبول کرده");
                        }
                        if("9".equals(allTripFeed.getStatus())) {
                            txt_trip_status.setText("تکمیل شده");
                        }
                        if("1".equals(allTripFeed.getStatus())) {
                            txt_trip_status.setText(  " معلق شده");
                        }
                        if("6".equals(allTripFeed.getStatus())) {
                            txt_trip_status.setText( " لغو شده");
                        }

                        // Started only if not already playing, so two refreshes close together do
                        // not restart the sound.
                        if (!soundPlayer.isPlaying()) {
                            soundPlayer.start();
                        }
                        // The notification title is whatever label the status text now shows.
                        String title = (String) txt_trip_status.getText();

                        // A fixed id of 0 makes each new notification replace the previous one
                        // instead of stacking.
                        int notificationId = 0;
                        String channelId = "statusbook";
                        // The priority and sound set on the builder take effect before Android 8;
                        // from Android 8 the channel's importance decides how the notification
                        // alerts.
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),channelId)
                                .setSmallIcon(R.drawable.car_vector)
                                .setContentTitle(title)
                                .setContentText("وضعیت جدید درخواست شما:" + title)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.noti))
                                .setCategory(Notification.CATEGORY_CALL);
                        // notificationId is a unique int for each notification that you must define
                        Notification not = mBuilder.build();
                    NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                 // On Android 8 and later a notification needs an existing channel, so the channel
                 // is created before notify; repeating the call with the same id does not add a
                 // second channel.
                 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                  int importance = NotificationManager.IMPORTANCE_DEFAULT;
                  NotificationChannel mChannel = new NotificationChannel(channelId, channelId, importance);
                   mNM.createNotificationChannel(mChannel);
            }
            mNM.notify(notificationId, not);


                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                }
            }
        });


    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        txt_track_truck = null;
        txt_month = null;
        txt_date = null;
        txt_locaton = null;
        txt_point_val = null;
        txt_remaining_val = null;
        txt_covered = null;
        txt_covered_val = null;
        txt_total_km = null;
        txt_total_km_val = null;

        layout_footer = null;
        layout_dirvier_car = null;
        layout_booking_detail = null;
        txt_driver_name = null;
        txt_driver_other = null;
        txt_mob_num = null;
        txt_car_name = null;
        txt_car_model = null;
        txt_number_plate = null;
        txt_pickup_address = null;
        txt_drop_address = null;
        txt_contact = null;
        txt_share_eta = null;
        txt_cancel = null;
        layout_back_arrow = null;
        // Cancelling the timer stops further polls; the requests already started are cancelled too,
        // so none calls back after the views are nulled (the screen turned, say).
        timer.cancel();
        timer = null;
        Ion.getDefault(this).cancelAll(this);

        // Disconnecting and clearing the shared socket makes the next onCreate build a fresh one
        // with its own listeners.
        if (Common.socket != null) {
            Common.socket.disconnect();
            Common.socket = null;
        }

        // Pairs with the registerReceiver of the first onResume.
        unregisterReceiver(receiver);
        // Released last; the player cannot be used after this call.
        soundPlayer.release();
    }

    /**
     * Opens the payment URL through an ACTION_VIEW intent; the amount sent is the feed's amount
     * string as stored, not the balance shown on txt_moreinfo.
     */
    private void GoPayment() {
        String url = Url.Payment;
        String tripAmount =  String.valueOf(allTripFeed.getAmount());
        url = AddParameterToUrl(url, tripAmount);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Builds len characters, each picked by SecureRandom with equal chance from the 62 letters and
     * digits; a len of 0 gives an empty string.
     */
    String randomString( int len ){
        final String AB = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        return sb.toString();
    }
    /**
     * Appends orderid, amount and booking as query parameters in that order; the order id is 5
     * random characters followed by Common.AppToken. Example: base U, random "aB3x9", amount
     * "50000" and booking 12 give U?orderid=aB3x9 plus the token, then &amount=50000&booking=12.
     */
    protected String AddParameterToUrl(String url, String amount) {
        String OrderId = randomString(5)+Common.AppToken;
        url = url + "?orderid="+OrderId;
        url = url + "&amount=" + amount;
        url = url + "&booking="+allTripFeed.getBookingId();
        return url;
    }

}
