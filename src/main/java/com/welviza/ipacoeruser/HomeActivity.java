/*
 * Runs the rider's map screen, where the user pins a pickup point and then a drop point, picks a
 * cab type and sub type, sees the fare, may apply a coupon, and books a ride. Position comes from
 * a one-shot SmartLocation reading at start, from the fused provider, and from address search or
 * saved addresses. The fused provider is registered in onResume, removed in onPause, and moves the
 * camera once per gotolocation call. Taps on the floating pin do nothing until onMapReady has run;
 * they advance the isFixed flags, which onBackPressed undoes one step at a time. The cab tab,
 * spinner, coupon check and booking request all read and write the shared price fields totlePrice,
 * StopPrice and discountPrice. After a booking, a handler schedules either the trip list or the
 * no-driver screen, and onDestroy drops whichever is still pending.
 */
package com.welviza.ipacoeruser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.special.ResideMenu.ResideMenu;
import com.welviza.ipacoeruser.adapter.CabDetailAdapter;
import com.welviza.ipacoeruser.adapter.PickupDropLocationAdapter;
import com.welviza.ipacoeruser.gpsLocation.GPSTracker;
import com.welviza.ipacoeruser.utils.CabDetails;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;
import com.victor.loading.rotate.RotateLoading;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * The activity is its own callback for map readiness, cab strip taps, address list taps and marker
 * clicks, so the map and both adapters call back into the methods below.
 */
public class HomeActivity extends AppCompatActivity implements LocationListener, OnMapReadyCallback,
        CabDetailAdapter.OnCabDetailClickListener, PickupDropLocationAdapter.OnDraoppickupClickListener, GoogleMap.OnMarkerClickListener {
  TextView txt_home;
  RelativeLayout layout_slidemenu;
  AutoCompleteTextView edt_pickup_location;
  EditText edt_drop_location;
  TextView bt_now ;
  TextView bt_second_path ;
  RecyclerView recycle_pickup_location;
  RecyclerView recycle_pickup_location_save;
  RecyclerView recycle_address_location;
  RelativeLayout layout_pickup_drag_location;
  RelativeLayout layout_search;
  LinearLayout layout_no_result;
  LinearLayout path_details_layout;
  LinearLayout pick_drop_ll;
  TextView txt_not_found;
  Button bt_cancel_trip;
  TextView no_location;
  TextView please_check;
  ImageView iv_marker;
  ImageView home_marker_iv;
  ImageView img_pickup_add;
  ImageView img_drop_add;
  ImageView img_list_pickup;
  ImageView img_list_drop;
  LinearLayoutManager pickupDragLayoutManager;
  LinearLayoutManager adressDragLayoutManager;

  EditText stops;
  TextView txt_trip_distance_title;
  TextView txt_trip_distance;
  TextView txt_trip_price;
  TextView txt_trip_price_title;
  TextView txt_trip_time_title;
  TextView txt_trip_time;
  ResideMenu resideMenu;
  /**
   * One-shot latch read by onFusedLocationChanged: gotolocation sets it, and the first fused
   * reading clears it after recentring the camera.
   */
  private boolean moveOnNextFix;
  private GoogleMap googleMap;
  SharedPreferences userPref;
  Common common = new Common();
  MarkerOptions marker;
  protected String TAG = "HomeActivity";

  Typeface OpenSans_Bold;
  Typeface Roboto_Regular;
  Typeface Roboto_Medium;
  Typeface Roboto_Bold;
  Typeface OpenSans_Regular;
  ArrayList<HashMap<String, String>> locationArray;
  ArrayList<HashMap<String, String>> FixRateArray;

  /**
   * Shared bounds builder. onMapReady creates it, the pin handler adds pinned points to it, and
   * MoveToHomeCordinate replaces it with a fresh one-point builder on every call.
   */
  LatLngBounds.Builder builder;
  /**
   * Pickup as a LatLng. onMapReady places its first marker here, so it must be non-null by then;
   * onCreate falls back to the default pair to ensure that.
   */
  LatLng PickupLarLng ;
  LatLng DropLarLng;
  LatLng DropLarLng2;



  boolean isShowingCarAnim;
  GifImageView cargifImageView;
  AppCompatCheckBox checkbox_sweep;

  /**
   * Pickup and drop coordinates as plain doubles. SendRequest sends the pickup pair, and
   * GetTripDetailsF searches for drivers around it. A value of 0.0 on either axis is treated as no
   * position yet.
   */
  double PickupLatitude;
  double PickupLongtude;
  double DropLatitude;
  double DropLongtude;
  double DropLatitude2;
  double DropLongtude2;
  /**
   * Fallback pickup pair, used whenever no position reading is available or a reading comes back
   * with a zero coordinate.
   */
  double deflat = 35.69693304;
  double deflong = 51.3498186;
  ArrayList<CabDetails> cabDetailArray;
  Dialog NowDialog;
  Dialog ReservationDialog;
  RecyclerView recycle_cab_detail;
  CabDetailAdapter cabDetailAdapter;

  /**
   * Id of the selected cab type. It is sent as taxi_id in the booking and as cartype or cid to the
   * driver and second-path requests.
   */
  String CabId;
  String AreaId;
  String transfertype;
  String subcabid;
  /**
   * car_rate and fromintailrate come from the tapped CabDetails in CarDetailTab. fromintailrate is
   * a number held as text, and CarDetailTab parses it into totlePrice.
   */
  String car_rate;
  String fromintailrate ;
  float FirstKm ;
  double Seckm ;
  int Secmin ;
  /**
   * SecPrice holds either the base rate from GetTripDetailsF or the second-path amount from
   * secpath. StopPrice holds the rate the spinner falls back to: the cab's base rate, or the
   * chosen sub type's rate.
   */
  int SecPrice = 0;
  int StopPrice = 0;
  int totalTime;
  String ride_time_rate = "0";
  double lats;
  double longs;
  /**
   * Running trip totals. totlePrice is the fare that is shown and sent as amount. secpath adds to
   * it, while CarDetailTab, the spinner and GetTripDetailsF overwrite it.
   */
  float distance = 0.0f;
  float totlePrice = 0.0f;
  String totalpp;
  /**
   * Discount from the last accepted coupon. It is subtracted only for display and is sent as
   * coupon_amount, and it keeps its value until another coupon is accepted.
   */
  int discountPrice = 0;
  String CarName = "", AstTime = "";
  int secpath = 0;

  String truckIcon;
  String truckType;
  String truckTypeArb;
  String pickuplocationstr;

  PickupDropLocationAdapter pickupDropLocationAdapter;
  PickupDropLocationAdapter addressLocationAdapter;
  /**
   * Raw JSON array from the last address response, either a search or the saved list.
   * PickupDropClick reads lat and lon from it at the same index as locationArray, so both must
   * come from the same response.
   */
  JSONArray Jsonlist_address;

  Marker fixedPickupMarker;
  Marker fixedDropMarker;
  Marker fixedDropMarker2;
  Marker fixedDropMarker3;
  Marker fixedDropMarker4;

  /**
   * True while the list on screen is the saved-address list, so PickupDropClick knows which source
   * it is handling; it is reset after a pick.
   */
  Boolean listaddress = false;

  /**
   * Step flags for the pin taps: pickup is set first, then drop. onBackPressed clears them in
   * reverse order.
   */
  boolean isFixedPickupMarkerSelected = false;
  boolean isFixedPickupMarkerSelected2 = false;
  boolean isFixedDropMarkerSelected = false;
  boolean isFixedDropMarkerSelected2 = false;
  boolean isFixedDropMarkerSelected3 = false;
  boolean isFixedDropMarkerSelected4 = false;


  /**
   * Payment type sent with the booking. The radio group in NowDialog changes it, and the value
   * "online" makes SendRequest open the payment page.
   */
  String PaymentType = "wallet";
  String transaction_id = "2";
  /**
   * Booking id from the last successful booking answer. DeleteCab sends it, so before any booking
   * it is the empty string.
   */
  String BookId = "";

  Dialog ProgressDialog;
  RotateLoading cusRotateLoading;
  TextView txt_book;
  TextView txt_cancel;
  /**
   * Every driver marker added by createMarker, kept so RemoveDriverMarkers can take them all off
   * the map before a new search.
   */
  ArrayList<Marker> driverMarkersArray = new ArrayList<>();
  TextView txt_currency;

  EditText edt_desc;
  String bothLocationString = "";

  Spinner spinner_person;
  String person = "";
  TextView txt_car_header;
  TextView txt_car_descriptin;

  String checkback = "";
  /**
   * Runs both post-booking delays, the 60 s no-driver screen and the 15 s trip list; onDestroy
   * clears it.
   */
  Handler carAnimHandler;
  Runnable carAnimRunnable;
  /**
   * Index in cabDetailArray of the last tapped cab. The spinner and GetTripDetailsF reach the
   * selected cab through it, so it must stay inside the list's range.
   */
  int CabPositon = 0;
  int devise_width;
  String BookingType;
  String LanguageCode;

  Button discount_code_btn;
  RelativeLayout layout_far_breakup;
  TextView txt_money_amount, txt_money_amount_title;
  EditText edit_discount_code;

  int imapset = 0;

  TextView txt_now_trip_price_title, txt_now_trip_price_value, txt_trip_discount_title;
  TextView txt_trip_discount_value, txt_trip_total_price_title, txt_trip_total_price_value;

  /**
   * A grant under code 99 restarts the activity, while an answer under code 1 only refreshes the
   * map's location layer; see onRequestPermissionsResult.
   */
  public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
  private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;


  private LocationRequest mmLocationRequest;
  private boolean mLocationPermissionGranted;
  /**
   * Fused request timing used by startLocationUpdates: a reading about every 10 s, and never more
   * often than every 2 s.
   */
  private long UPDATE_INTERVAL = 10 * 1000;  /* 10 secs */
  private long FASTEST_INTERVAL = 2000; /* 2 sec */
  FusedLocationProviderClient mFusedLocationClient;
  LocationRequest mLocationRequest;
  Location mLastLocation;

  /**
   * Returns true only when neither fine nor coarse location is granted, and in that case also asks
   * for fine location under code 1. Holding only coarse counts as granted here.
   */
  public boolean isLocationPermissionMissing(){
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
      getLocationPermission();
      return true;
    }
    return false;
  }

  /**
   * Sets up the screen in one pass: views, fonts, dialogs and click handlers, then the cab strip
   * built from Common.CabDetail. Map setup, permission answers and position readings started here
   * finish later in callbacks, so googleMap and marker are still null when this method returns.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Full-screen, non-cancellable spinner dialog shown around network calls; cusRotateLoading is
    // its animation view.
    ProgressDialog = new Dialog(HomeActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
    ProgressDialog.setContentView(R.layout.custom_progress_dialog);
    ProgressDialog.setCancelable(false);
    cusRotateLoading = ProgressDialog.findViewById(R.id.rotateloading_register);
    cusRotateLoading.start();
    // One-shot reading at start that sets the pickup fields and pans the camera. If it arrives
    // before onMapReady, MoveToHomeCordinate's catch absorbs the failed camera call, so only the
    // fields change.
    SmartLocation.with(this).location()
            .oneFix()
            .start(new OnLocationUpdatedListener() {
              @Override
              public void onLocationUpdated(Location location) {
                // A reading with latitude or longitude exactly 0.0 is treated as invalid, and the
                // default pair is used instead.
                if (location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
                  PickupLatitude = deflat;
                  PickupLongtude = deflong;
                  PickupLarLng = new LatLng(PickupLatitude, PickupLongtude);
                  MoveToHomeCordinate(PickupLatitude, PickupLongtude);
                  cusRotateLoading.stop();
                } else {
                  PickupLatitude = location.getLatitude();
                  PickupLongtude = location.getLongitude();
                  PickupLarLng = new LatLng(PickupLatitude, PickupLongtude);
                  MoveToHomeCordinate(PickupLatitude, PickupLongtude);
                  cusRotateLoading.stop();
                }
              }
            });

    // get current location
    GPSTracker gpstracker = new GPSTracker(this);
    // Shared through Common so other screens can read the same tracker. If GPS cannot be used, the
    // tracker's own dialog asks the user to turn it on.
    Common.gpsTracker = gpstracker;
    gpstracker.getLocation();
    if (!gpstracker.canGetLocation()) {
      // ask the user to turn on GPS
      gpstracker.showSettingsAlert();
    }
    isShowingCarAnim = false;
    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

    // Forces the default locale before setContentView so the layout inflates with it. LanguageCode
    // below is read back from this default.
    Locale locale = new Locale("fa_IR");
    Locale.setDefault(locale);

    Configuration config = new Configuration();
    config.locale = locale;
    getBaseContext().getResources().updateConfiguration(config,
            getBaseContext().getResources().getDisplayMetrics());
    setContentView(R.layout.activity_home);
    LanguageCode = Locale.getDefault().getLanguage();

    cargifImageView = findViewById(R.id.cargifImageView);
    bt_cancel_trip = findViewById(R.id.bt_cancel_trip);

    // The cancel button appears only while waiting for a driver after a booking, and it calls
    // DeleteCab.
    bt_cancel_trip.setVisibility(View.GONE);
    bt_cancel_trip.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DeleteCab();
      }
    });

    userPref = PreferenceManager.getDefaultSharedPreferences(this);

    txt_home = findViewById(R.id.txt_home);
    layout_slidemenu = findViewById(R.id.layout_slidemenu);

    edt_pickup_location = findViewById(R.id.edt_pickup_location);

    edt_drop_location = findViewById(R.id.edt_drop_location);
    recycle_pickup_location = findViewById(R.id.recycle_pickup_location);
    recycle_pickup_location_save = findViewById(R.id.recycle_pickup_location_save);
    recycle_address_location = findViewById(R.id.recycle_address_location);
    layout_pickup_drag_location = findViewById(R.id.layout_pickup_drag_location);
    layout_search = findViewById(R.id.layout_search);
    layout_no_result = findViewById(R.id.layout_no_result);
    pick_drop_ll = findViewById(R.id.pick_drop_ll);
    txt_not_found = findViewById(R.id.txt_not_found);
    no_location = findViewById(R.id.no_location);
    please_check = findViewById(R.id.please_check);

    iv_marker = findViewById(R.id.iv_marker);
    edt_desc = findViewById(R.id.edt_desc);

    txt_trip_distance = findViewById(R.id.txt_trip_distance);
    txt_trip_distance_title = findViewById(R.id.txt_trip_distance_title);
    txt_trip_price = findViewById(R.id.txt_trip_price);
    txt_trip_price_title = findViewById(R.id.txt_trip_price_title);
    path_details_layout = findViewById(R.id.path_details_layout);

    txt_trip_time = findViewById(R.id.txt_trip_time);
    txt_trip_time_title = findViewById(R.id.txt_trip_time_title);
    bt_now = findViewById(R.id.bt_now);
    bt_second_path = findViewById(R.id.bt_second_path);
    home_marker_iv = findViewById(R.id.home_marker_iv);

    img_drop_add = findViewById(R.id.img_drop_add);
    img_pickup_add = findViewById(R.id.img_pickup_add);
    img_list_pickup = findViewById(R.id.img_pickup_location);
    img_list_drop = findViewById(R.id.img_drop_location);
    // All four typeface fields load the same font asset.
    OpenSans_Bold = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
    Roboto_Regular = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
    Roboto_Medium = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
    Roboto_Bold = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
    txt_home.setTypeface(OpenSans_Bold);
    txt_not_found.setTypeface(OpenSans_Bold);
    bt_now.setTypeface(Roboto_Bold);
    bt_second_path.setTypeface(Roboto_Bold);
    edt_pickup_location.setTypeface(OpenSans_Regular);
    edt_drop_location.setTypeface(OpenSans_Regular);
    no_location.setTypeface(Roboto_Regular);
    please_check.setTypeface(Roboto_Regular);
    txt_trip_distance.setTypeface(OpenSans_Bold);
    txt_trip_distance_title.setTypeface(OpenSans_Bold);
    txt_trip_price.setTypeface(OpenSans_Bold);
    txt_trip_price_title.setTypeface(OpenSans_Bold);
    txt_trip_time.setTypeface(OpenSans_Bold);
    txt_trip_time_title.setTypeface(OpenSans_Bold);

    // Recentres on the user. gotolocation only sets the latch and registers for updates, so the
    // camera moves when the next fused reading arrives, after the spinner has already stopped.
    home_marker_iv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cusRotateLoading.start();
        Toast.makeText(HomeActivity.this, "در حال یافتن موقیت شما", Toast.LENGTH_SHORT).show();
        gotolocation();

        cusRotateLoading.stop();
      }
    });

    bt_second_path.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(HomeActivity.this, DrivernotfindActivity.class);
        startActivity(intent);
        finish();
      }
    });

    carAnimHandler = new Handler();


    // DeleteCab sets this extra to "1" when it relaunches the screen, so the cancellation notice
    // shows once on arrival.
    String cancelBooking = HomeActivity.this.getIntent().getStringExtra("cancel_booking");

    if (cancelBooking != null && cancelBooking.equals("1")) {
      Common.showMkSucess(HomeActivity.this, getResources().getString(R.string.your_booking_cancel), "yes");
    }

    // Builds the progress dialog a second time. From here on, ProgressDialog and cusRotateLoading
    // refer to this new instance, and every later show and cancel uses it.
    ProgressDialog = new Dialog(HomeActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
    ProgressDialog.setContentView(R.layout.custom_progress_dialog);
    ProgressDialog.setCancelable(false);
    cusRotateLoading = ProgressDialog.findViewById(R.id.rotateloading_register);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    devise_width = displayMetrics.widthPixels;
    path_details_layout.setVisibility(View.GONE);
    RemoveDriverMarkers();

    pickupDragLayoutManager = new LinearLayoutManager(this);
    recycle_pickup_location.setLayoutManager(pickupDragLayoutManager);

    pickupDragLayoutManager = new LinearLayoutManager(this);
    recycle_pickup_location_save.setLayoutManager(pickupDragLayoutManager);

    adressDragLayoutManager = new LinearLayoutManager(this);
    recycle_address_location.setLayoutManager(adressDragLayoutManager);

    // Unless the start-up reading has already arrived, both pickup coordinates are still 0.0 here,
    // so the first check does nothing and the second sets the default pair.
    if (PickupLongtude != 0.0 && PickupLatitude != 0.0) {
      bothLocationString = "pickeup";
      PickupLarLng = new LatLng(PickupLatitude, PickupLongtude);
    }
    if (PickupLongtude == 0.0 || PickupLatitude == 0.0) {
      PickupLatitude = deflat;
      PickupLongtude = deflong;
      PickupLarLng = new LatLng(PickupLatitude, PickupLongtude);
    }


    // slide menu
    resideMenu = new ResideMenu(this, R.layout.left_menu, R.layout.left_menu);
    resideMenu.setBackground(R.drawable.background);
    resideMenu.attachToActivity(this);
    resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
    resideMenu.setUse3D(true);
    resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);
    common.SlideMenuDesign(resideMenu, this, "home");

    layout_slidemenu.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (resideMenu.isOpened()) {

          resideMenu.closeMenu();
        } else {

          resideMenu.openMenu(ResideMenu.DIRECTION_RIGHT);
        }
      }
    });

    // Map setup continues asynchronously in onMapReady. Until then googleMap is null, and
    // checkReady rejects pin taps.
    SupportMapFragment mapFrag = (SupportMapFragment)
            getSupportFragmentManager().findFragmentById(R.id.map);
    mapFrag.getMapAsync(this);

    // Price and booking dialog. Its views are looked up once here and kept in fields; bt_now fills
    // the dialog and shows it.
    NowDialog = new Dialog(HomeActivity.this,R.style.DialogUpDownAnim);
    NowDialog.setContentView(R.layout.now_dialog_layout);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      NowDialog.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    NowDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
      }
    });


    // Maps the checked button's position in the group to a payment type: 0 is cash, 1 online, 2
    // wallet. Any other position leaves the value unchanged.
    RadioGroup radioGroup = NowDialog.findViewById(R.id.payment_radio_group);
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton checkedRadioButton = radioGroup.findViewById(checkedId);
        int idx = radioGroup.indexOfChild(checkedRadioButton);
        switch (idx){
          case 0:
            PaymentType = "cash";
            break;
          case 1:
            PaymentType = "online";
            break;
          case 2:
            PaymentType = "wallet";
            break;
        }
      }
    });

    txt_car_header = NowDialog.findViewById(R.id.txt_car_header);
    txt_car_header.setTypeface(Roboto_Medium);

    txt_currency = NowDialog.findViewById(R.id.txt_currency);
    txt_currency.setTypeface(Roboto_Regular);

    txt_money_amount_title = NowDialog.findViewById(R.id.txt_money_amount_title);
    txt_money_amount_title.setTypeface(Roboto_Regular);

    txt_money_amount = NowDialog.findViewById(R.id.txt_money_amount);
    txt_money_amount.setTypeface(Roboto_Regular);

    txt_book = NowDialog.findViewById(R.id.txt_book);
    txt_book.setTypeface(Roboto_Bold);

    txt_cancel = NowDialog.findViewById(R.id.txt_cancel);
    txt_cancel.setTypeface(Roboto_Bold);

    discount_code_btn = NowDialog.findViewById(R.id.discount_code_btn);
    discount_code_btn.setTypeface(Roboto_Bold);

    Common.setDevice_token(this);


    layout_search.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setvis_search();
      }
    });

    // Asks for fine location now if it is not granted. A grant under code 99 recreates the
    // activity.
    checkLocationPermission();

    discount_code_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A coupon check runs only with a non-blank code and a fare that rounds above zero. A
        // blank code with a positive fare does nothing at all.
        if (edit_discount_code.getText().toString().trim().length() > 0 && Math.round(totlePrice) > 0){
          ProgressDialog.show();
          cusRotateLoading.start();
          Ion.with(HomeActivity.this)
                  .load(Url.CheckCoupen)
                  .setTimeout(60 * 60 * 1000)
                  .setBodyParameter("app_token", Common.AppToken)
                  .setBodyParameter("user_id", userPref.getString("id", ""))
                  .setBodyParameter("coupen", edit_discount_code.getText().toString())
                  .asJsonObject()
                  .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                      ProgressDialog.cancel();
                      cusRotateLoading.stop();
                      if (e == null) {
                        try {
                          JSONObject jsonObject = new JSONObject(result.toString());
                          // valid must come back as the string "true". Any other value, including
                          // a JSON boolean, leaves the dialog and discountPrice unchanged.
                          if (jsonObject.get("valid").equals("true")) {
                            Toast.makeText(HomeActivity.this, "کد تخفیف با موفقیت اعمال شد", Toast.LENGTH_SHORT).show();
                            txt_now_trip_price_value.setText(Math.round(totlePrice) + " تومان ");
                            txt_trip_discount_value.setText(jsonObject.get("price") + " تومان ");
                            try {
                               // If price is not an integer, discountPrice keeps its earlier
                               // value, and the lines below use that value.
                               discountPrice = Integer.parseInt(jsonObject.get("price").toString());
                            } catch (NumberFormatException nfe) {
                              System.out.println("Could not parse " + nfe);
                            }
                            // The total never goes below zero. For example, a rounded fare of
                            // 12000 with a 2000 discount shows 10000, and with a 15000 discount it
                            // shows 0. The subtraction runs before the string join, so the
                            // difference is what appears.
                            if (Math.round(totlePrice) >= discountPrice){
                              txt_trip_total_price_value.setText(Math.round(totlePrice) - (discountPrice) + " تومان ");
                            }else{
                              txt_trip_total_price_value.setText( "0 تومان ");
                            }
                          }
                        } catch (JSONException e1) {
                          e1.printStackTrace();
                        }
                      }
                    }
                  });
        }else{
          if (Math.round(totlePrice) <= 0){
            Common.showMkError(HomeActivity.this, "هزینه درخواست شما صفر است!");
          }
        }
      }
    });
    edit_discount_code = NowDialog.findViewById(R.id.edit_discount_code);
    edit_discount_code.setTypeface(Roboto_Bold);
    txt_car_descriptin = NowDialog.findViewById(R.id.txt_car_descriptin);
    txt_car_descriptin.setTypeface(Roboto_Regular);

    spinner_person = NowDialog.findViewById(R.id.spinner_person);
    layout_far_breakup = NowDialog.findViewById(R.id.layout_far_breakup);
    spinner_person.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d("cabDetailArray", cabDetailArray.toString());
        Log.d("position", String.valueOf(position));
        // Choosing the title entry at position 0 gives index -1, and getJSONObject throws. The
        // exception is logged and subcabid and StopPrice keep their earlier values, so the fare
        // falls back to the last rate stored in StopPrice.
        try {
          // first spinner entry is the title, so sub cabs start at position 1
          JSONObject SUBJSONclass = cabDetailArray.get(CabPositon).getSubCab().getJSONObject(position - 1);
          subcabid = SUBJSONclass.getString("cab_id");
          StopPrice = Integer.parseInt(SUBJSONclass.getString("intailrate"));
        } catch (JSONException e) {
          Log.d("e",e.toString());
        }
        // The chosen rate replaces the fare outright. The displayed total subtracts the current
        // discount, with the same floor at zero as the coupon handler.
        totlePrice = StopPrice;
        txt_now_trip_price_value.setText(Math.round(totlePrice) + " تومان ");
        if (Math.round(totlePrice) >= discountPrice){
          txt_trip_total_price_value.setText(Math.round(totlePrice) - (discountPrice) + " تومان ");
        }else{
          txt_trip_total_price_value.setText( "0 تومان ");
        }

      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    txt_currency.setText(Common.Currency);

    txt_now_trip_price_title = NowDialog.findViewById(R.id.txt_now_trip_price_title);
    txt_now_trip_price_value = NowDialog.findViewById(R.id.txt_now_trip_price_value);
    txt_trip_discount_title = NowDialog.findViewById(R.id.txt_trip_discount_title);
    txt_trip_discount_value = NowDialog.findViewById(R.id.txt_trip_discount_value);
    txt_trip_total_price_title = NowDialog.findViewById(R.id.txt_trip_total_price_title);
    txt_trip_total_price_value = NowDialog.findViewById(R.id.txt_trip_total_price_value);

    txt_now_trip_price_title.setTypeface(Roboto_Bold);
    txt_now_trip_price_value.setTypeface(Roboto_Regular);
    txt_trip_discount_title.setTypeface(Roboto_Bold);
    txt_trip_discount_value.setTypeface(Roboto_Regular);
    txt_trip_total_price_title.setTypeface(Roboto_Bold);
    txt_trip_total_price_value.setTypeface(Roboto_Regular);

    recycle_cab_detail = findViewById(R.id.recycle_cab_detail);
    // The cab strip scrolls horizontally.
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
    recycle_cab_detail.setLayoutManager(layoutManager);
    cabDetailArray = new ArrayList<CabDetails>();

    // Booking: clears the dialog's fare texts, shows the waiting animation and the cancel button,
    // then arms a 60 s timeout that opens the no-driver screen. After a successful booking, the 15
    // s trip-list timer fires first and finishes the activity, and onDestroy then drops the 60 s
    // callback.
    RelativeLayout layout_book = NowDialog.findViewById(R.id.layout_book);
    layout_book.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        txt_now_trip_price_value.setText("");
        txt_trip_discount_value.setText("");
        txt_trip_total_price_value.setText("");
        NowDialog.cancel();

        cargifImageView.setVisibility(View.VISIBLE);
        bt_cancel_trip.setVisibility(View.VISIBLE);
        isShowingCarAnim = true;

        carAnimRunnable = new Runnable() {
          @Override
          public void run() {
            isShowingCarAnim = false;
            bt_cancel_trip.setVisibility(View.GONE);

            Toast.makeText(HomeActivity.this, "سرویسکار ای یافت نشد", Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(HomeActivity.this, DrivernotfindActivity.class);
            startActivity(intent);
            finish();
          }
        };

        // The timeout is posted before the request, so it still runs when the request fails.
        carAnimHandler.postDelayed(carAnimRunnable, 60000);
        SendRequest();
      }
    });


    // Closing the dialog clears its fare texts but keeps totlePrice and discountPrice.
    RelativeLayout layout_cancle = NowDialog.findViewById(R.id.layout_cancle);
    layout_cancle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NowDialog.cancel();
        txt_now_trip_price_value.setText("");
        txt_trip_discount_value.setText("");
        txt_trip_total_price_value.setText("");

      }
    });

    // Builds the cab list from Common.CabDetail. An entry without one of the keys throws before
    // add, so it is skipped and later entries move down one index. The source entry at index 0 is
    // marked selected.
    JSONArray cabArray = Common.CabDetail;
    if (cabArray != null) {
      for (int i = 0; i < cabArray.length(); i++) {
        CabDetails cabDetails = new CabDetails();
        try {
          JSONObject currentJsonObject = cabArray.getJSONObject(i);
          cabDetails.setId(currentJsonObject.getString("cab_id"));
          cabDetails.setCartype(currentJsonObject.getString("cartype"));
          cabDetails.setFromintailrate(currentJsonObject.getString("intailrate"));
          cabDetails.setNightIntailrate(currentJsonObject.getString("night_intailrate"));
          cabDetails.setNightFromintailrate(currentJsonObject.getString("night_fromintailrate"));
          cabDetails.setIcon(currentJsonObject.getString("icon"));
          cabDetails.setSubCab(currentJsonObject.getJSONArray("sub"));

          if (i == 0) {
            cabDetails.setIsSelected(true);
          } else {
            cabDetails.setIsSelected(false);
          }
          cabDetailArray.add(cabDetails);

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }


    // Shows the first cab's name, icon and id as defaults and connects the strip to CarDetailTab.
    // fromintailrate stays null and totlePrice stays 0 until a cab is tapped.
    if (cabArray != null && cabArray.length() > 0) {

      if (cabDetailArray != null && cabDetailArray.size() > 0) {
        CabDetails mcabDetail = cabDetailArray.get(0);
        CarName = mcabDetail.getCartype().toUpperCase();

        txt_car_descriptin.setText(mcabDetail.getDescription());
        truckIcon = mcabDetail.getIcon();
        txt_car_header.setText(mcabDetail.getCartype().toUpperCase());
        truckType = mcabDetail.getCartype();

        CabId = mcabDetail.getId();
        cabDetailAdapter = new CabDetailAdapter(HomeActivity.this, cabDetailArray);
        recycle_cab_detail.setAdapter(cabDetailAdapter);
        recycle_cab_detail.setVisibility(View.VISIBLE);
        cabDetailAdapter.setOnCabDetailItemClickListener(this);
        cabDetailAdapter.updateItems();
        Log.d("Fix Price", "Fix Price = " + mcabDetail.getFixPrice());
      }

    }

    // Acts only once a pickup is pinned. It shows the fare with no discount, opens the dialog,
    // then loads the wallet balance; a failed load closes the dialog again. CarDetailTab and
    // totalpriceserver trigger this handler through callOnClick.
    bt_now.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isFixedPickupMarkerSelected){

          txt_now_trip_price_value.setText(Math.round(totlePrice) + " تومان ");
          txt_now_trip_price_value.setText(Math.round(totlePrice) + " تومان ");
          txt_trip_discount_value.setText("0 تومان ");
          txt_trip_total_price_value.setText(Math.round(totlePrice) + " تومان ");
          NowDialog.show();
          Ion.with(HomeActivity.this)
                  .load(Url.UserInformation)
                  .setTimeout(60 * 60 * 1000)
                  .setBodyParameter("id", userPref.getString("id", ""))
                  .setBodyParameter("app_token", Common.AppToken)
                  .asJsonObject()
                  .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                      if (e == null) {
                        // A JSON null amount is shown as 0.
                        if (!result.get("amount").isJsonNull())
                          Common.MoneyAmount = result.get("amount").getAsInt();
                        else Common.MoneyAmount = 0;
                        txt_money_amount.setText("" + Common.MoneyAmount);

                      } else {
                        Common.showMkError(HomeActivity.this, "مشکل در دریافت اطلاعات حساب، دوباره تلاش کنید");
                        NowDialog.cancel();
                      }
                    }
                  });
        }

      }
    });


    // The first tap fixes the pickup point at the map centre and the second fixes the drop point.
    // Further taps do nothing until back is pressed. checkReady stops a tap before onMapReady has
    // set up the map and its marker (or while location permission is refused).
    iv_marker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!checkReady()) {
          return;
        }
        // centerLatlng is the position of the last MarkerOptions built, not the camera centre. The
        // new marker is then moved to the camera target, and the stored latitude and longitude are
        // read from the moved marker.
        LatLng centerLatlng = marker.getPosition();

        if (!Common.isNetworkAvailable(HomeActivity.this)) {
          return;
        }

        // First step: pins the pickup, switches the pin image to the drop icon, clears old driver
        // markers, and loads the base fare and nearby drivers. The pin is then hidden.
        if (!isFixedPickupMarkerSelected) {
          ProgressDialog.show();
          PickupLarLng = new LatLng(centerLatlng.latitude, centerLatlng.longitude);

          marker = new MarkerOptions().position(PickupLarLng).title(getResources().getString(R.string.pickup_point)).icon(BitmapDescriptorFactory
                  .fromResource(R.drawable.pickup_location_icon));
          fixedPickupMarker = googleMap.addMarker(marker);
          fixedPickupMarker.setDraggable(false);
          builder.include(marker.getPosition());
          fixedPickupMarker.setPosition(googleMap.getCameraPosition().target);

          ProgressDialog.show();
          bothLocationString = "pickeup";
          PickupLatitude = fixedPickupMarker.getPosition().latitude;
          PickupLongtude = fixedPickupMarker.getPosition().longitude;

          iv_marker.setImageResource(R.drawable.drop_location_icon);

          isFixedPickupMarkerSelected = true;
          RemoveDriverMarkers();
          recycle_cab_detail.setVisibility(View.VISIBLE);
          GetTripDetailsF();
          iv_marker.setVisibility(View.INVISIBLE);
          ProgressDialog.cancel();
        } else if (!isFixedDropMarkerSelected && PickupLarLng != null) {
          DropLarLng = new LatLng(centerLatlng.latitude, centerLatlng.longitude);
          ProgressDialog.show();
          marker = new MarkerOptions().position(DropLarLng).title(getResources().getString(R.string.drop_point)).icon(BitmapDescriptorFactory
                  .fromResource(R.drawable.drop_location_icon));

          fixedDropMarker = googleMap.addMarker(marker);
          fixedDropMarker.setDraggable(false);
          builder.include(marker.getPosition());
          fixedDropMarker.setPosition(googleMap.getCameraPosition().target);
          bothLocationString = "drop";
          DropLatitude = fixedDropMarker.getPosition().latitude;
          DropLongtude = fixedDropMarker.getPosition().longitude;

          iv_marker.setVisibility(View.INVISIBLE);
          iv_marker.setImageResource(R.drawable.drop_location_icon2);
          isFixedDropMarkerSelected = true;

          GetTripDetailsF();
          ProgressDialog.cancel();
        }
      }

    });

    // Loads the saved address list into its panel.
    img_list_pickup.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getPickupDropAddressIonlist();
      }
    });

    // Empty text hides the suggestion panel. Otherwise a search is sent, and the search itself
    // needs at least three characters.
    img_pickup_add.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String addres = edt_pickup_location.getText().toString();
        int counter = addres.length();
        if (counter != 0) {
          layout_pickup_drag_location.setVisibility(View.VISIBLE);
          getPickupDropAddressIon(addres);
        } else {
          layout_pickup_drag_location.setVisibility(View.GONE);

        }
      }
    });

    // Starts the first recentre. The camera moves only once the map is ready, because
    // MoveToHomeCordinate absorbs errors before then.
    gotolocation();
  }

    /**
     * Cancels this screen's booking (BookId, from the booking answer) for this user. The ids are
     * sent both in the query string and as body fields. A network failure shows its message;
     * otherwise the activity restarts with cancel_booking = "1", which shows the cancellation
     * message.
     */
    public void DeleteCab() {
        ProgressDialog.show();
        cusRotateLoading.start();

        // Ion takes the timeout in milliseconds, so this request waits about 3.6 s, while the
        // other requests here wait an hour.
        Ion.with(HomeActivity.this)
                .load(Url.deleteCabUrl + "?booking_id=" + BookId + "&uid=" + userPref.getString("id", ""))
                .setTimeout(60 * 60)
                .setBodyParameter("app_token", Common.AppToken)
                .setBodyParameter("booking_id", BookId)
                .setBodyParameter("uid", userPref.getString("id", ""))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        ProgressDialog.cancel();
                        cusRotateLoading.stop();
                        if (e != null) {
                            Common.ShowHttpErrorMessage(HomeActivity.this, e.getMessage());
                            return;
                        }
                        // Relaunching this class gives a fresh screen with every flag cleared.
                        // finish also runs onDestroy, which drops the pending booking timers.
                        Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
                        intent.putExtra("cancel_booking", "1");
                        startActivity(intent);
                        finish();
                    }
                });
    }




  /**
   * Runs once the map fragment has its map. It creates the bounds builder and the first marker,
   * then moves the camera to the pickup.
   */
  @Override
  public void onMapReady(GoogleMap maps) {
    googleMap = maps;

    try {
      // Without either permission it asks and returns before the builder and marker exist, so
      // checkReady keeps blocking pin taps until onMapReady runs again.
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
              && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
              != PackageManager.PERMISSION_GRANTED) {

        getLocationPermission();
        return;
      }
      googleMap.setMyLocationEnabled(true);
      // The builder must exist before the iv_marker handler calls builder.include. A tap before
      // this point is stopped by checkReady, which waits for marker.
      builder = new LatLngBounds.Builder();
      // marker now holds these options, which is what checkReady waits for and what the first pin
      // tap reads its position from.
      marker = new MarkerOptions().position(PickupLarLng).title(getResources().getString(R.string.your_place))
              .icon(BitmapDescriptorFactory.fromResource(R.drawable.active_state_point));
      fixedPickupMarker = googleMap.addMarker(marker);
      fixedPickupMarker.setDraggable(false);
      builder.include(marker.getPosition());
      // updateLocationUI reads mLocationPermissionGranted, which getLocationPermission sets only
      // when it finds fine location granted. Otherwise updateLocationUI hides the my-location
      // layer and asks again.
      updateLocationUI();
      getDeviceLocation();
      // Jumps to the pickup, then animates to zoom 17. getDeviceLocation's one-shot reading and
      // gotolocation may move the camera again shortly after.
      CameraUpdate update = CameraUpdateFactory.newLatLng(PickupLarLng);
      int zoomLevel = 17;
      CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(zoomLevel);
      googleMap.moveCamera(update);
      googleMap.animateCamera(cameraUpdate);

      gotolocation();
    } catch (Exception e) {
      // Any failure during setup is only logged, which leaves marker as it was.
      Log.d("excption", e.toString());
    }
  }

  /**
   * Turns the my-location layer and its button on or off to match mLocationPermissionGranted. It
   * returns early while the map is not ready.
   */
  private void updateLocationUI() {
    if (googleMap == null) {
      return;
    }
    try {
      if (mLocationPermissionGranted) {
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
      } else {
        googleMap.setMyLocationEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        getLocationPermission();
      }
    } catch (SecurityException e)  {
      Log.e("Exception: %s", e.getMessage());
    }
  }
  /**
   * Takes one SmartLocation reading and makes it the pickup.
   */
  private void getDeviceLocation() {
    try {
      SmartLocation.with(this).location()
              .oneFix()
              .start(new OnLocationUpdatedListener() {
                @Override
                public void onLocationUpdated(Location location) {
                  double latitude = location.getLatitude();
                  double longitude = location.getLongitude();
                  if (location != null) {
                    // Moves straight to zoom 17 at the reading and stores it as the pickup, then
                    // MoveToHomeCordinate animates from there.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new
                            LatLng(latitude, longitude), 17));
                    PickupLarLng = new LatLng(latitude, longitude);
                    PickupLatitude = latitude;
                    PickupLongtude = longitude;
                    MoveToHomeCordinate(latitude, longitude);
                  } else {
                    LatLng defaultLocation = new LatLng(deflat, deflong);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 17));
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    MoveToHomeCordinate(deflat, deflong);
                  }
                }
              });
    } catch(SecurityException e)  {
      Log.e("Exception: %s", e.getMessage());
    }
  }
  private void getLocationPermission() {
    /*
     * Request location permission, so that we can get the location of the
     * device. The result of the permission request is handled by a callback,
     * onRequestPermissionsResult.
     */
    if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
            Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
      // This is the only line that sets the flag, and nothing in this class sets it back to false.
      mLocationPermissionGranted = true;
    } else {
      // The result arrives in onRequestPermissionsResult with request code 1, which falls to the
      // default branch and, once answered, refreshes the map location UI.
      ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
              PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
    }
  }
  /**
   * Code 99 comes from checkLocationPermission. On grant, the activity is recreated so that the
   * map and location setup in onCreate runs again with permission. Any other code only refreshes
   * the location UI, once answered.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_LOCATION:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // permission granted: restart the activity
          if (ContextCompat.checkSelfPermission(this,
                  Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager
                  .PERMISSION_GRANTED) {
            // Finishing and then starting the same intent restarts the screen with its original
            // extras.
            finish();
            startActivity(getIntent());
          }

        } else {
          Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
        }
        return;
      }
      default:
        if (grantResults.length > 0) {
          updateLocationUI();
        }
        break;
    }
  }
  /**
   * googleMap comes from onMapReady, and marker is set there only after the permission check. Both
   * being non-null means the map, the bounds builder and the first marker all exist.
   */
  private boolean checkReady() {
    if (googleMap == null || marker == null) {
      Toast.makeText(this, "نقشه گوگل آماده استفاده نیست", Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  /**
   * Sets the latch before starting updates so the first result recenters the map. Each call
   * registers mLocationCallback again, which replaces its earlier registration.
   */
  public void gotolocation() {
    // The latch must be set before registering, so that a reading delivered right away still
    // recentres the camera.
    moveOnNextFix = true;
    startLocationUpdates();
  }
  /**
   * Returns true only when fine location is granted. Otherwise it asks under code 1, whose answer
   * just refreshes the location UI, and returns false.
   */
  private boolean checkPermissions() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
      return true;
    }
    requestPermissions();
    return false;
  }

  /**
   * Asks for fine location alone under code 1.
   */
  private void requestPermissions() {
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
    }, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
  }
  protected void startLocationUpdates() {

    // Create the location request
    mLocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(UPDATE_INTERVAL)
            .setFastestInterval(FASTEST_INTERVAL);
    // Create LocationSettingsRequest object using location request
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
    // This local builder hides the LatLngBounds field of the same name, so the map bounds are not
    // touched here.
    builder.addLocationRequest(mLocationRequest);
    LocationSettingsRequest locationSettingsRequest = builder.build();

    // Check whether location settings are satisfied
    SettingsClient settingsClient = LocationServices.getSettingsClient(this);
    settingsClient.checkLocationSettings(locationSettingsRequest);
    // Without either permission it returns silently; the next onResume or gotolocation tries
    // again.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

      return;
    }
    // The one callback mLocationCallback: onPause removes it and onResume registers it again.
    LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, mLocationCallback,
            null);

  }

  /**
   * moveOnNextFix acts as a one-shot latch. Only the first fused-location fix after gotolocation moves
   * the camera, and later fixes from the same request are ignored until gotolocation sets the
   * latch again.
   */
  public void onFusedLocationChanged(Location location) {
    if (moveOnNextFix) {
      MoveToHomeCordinate(location.getLatitude(), location.getLongitude());
      moveOnNextFix = false;
    }
  }

  /**
   * Empty: readings arrive through mLocationCallback and SmartLocation instead.
   */
  @Override
  public void onLocationChanged(Location location) {

  }

  @Override
  public void CarDetailTab(int position) {
    // Called by the cab strip adapter with the tapped index. Drivers are searched around the
    // current camera centre, so googleMap must already be set.
    CabPositon = position;
    if (cabDetailArray != null && cabDetailArray.size() > 0) {
      CabDetails mcabDetail = cabDetailArray.get(position);
      RemoveDriverMarkers();
      GetAroundDrivers(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude, cabDetailArray.get(position).getId());
      car_rate = mcabDetail.getCarRate();
      fromintailrate = mcabDetail.getFromintailrate();
      if (mcabDetail.getRideTimeRate() != null)
        ride_time_rate = mcabDetail.getRideTimeRate();
      txt_car_header.setText(mcabDetail.getCartype().toUpperCase());
      CarName = mcabDetail.getCartype().toUpperCase();
      txt_car_descriptin.setText(mcabDetail.getDescription());
      truckIcon = mcabDetail.getIcon();
      truckType = mcabDetail.getCartype();
      CabId = mcabDetail.getId();

      // The base rate replaces the fare and becomes StopPrice, the value the spinner falls back
      // to. For example, "25000" gives totlePrice 25000.0 and StopPrice 25000.
      totlePrice = Float.parseFloat(fromintailrate);
      txt_trip_price.setText(fromintailrate + " تومان ");
      StopPrice = (int) totlePrice;
      // Reopens the price dialog with the new fare when a pickup is already pinned.
      bt_now.callOnClick();
      Log.e("totlePrice", totlePrice + ",," + String.valueOf(CabPositon));

      // Spinner entries are a title at index 0 followed by each sub type's cartype, so entry n
      // matches sub cab n - 1.
      final List<String> subArray = new ArrayList<String>();
      subArray.add("نوع خدمت");
      if (mcabDetail.getSubCab() != null) {
        for (int i = 0; i < mcabDetail.getSubCab().length(); i++) {
          try {
            JSONObject SUBJSONclass = mcabDetail.getSubCab().getJSONObject(i);
            subArray.add(SUBJSONclass.getString("cartype"));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }

      }
      // Exactly one cab is marked selected, the tapped one; notifyDataSetChanged then redraws the
      // strip.
      for (int i = 0; i < cabDetailArray.size(); i++) {
        CabDetails mCab = cabDetailArray.get(i);
        if (i == position) {
          mCab.setIsSelected(true);
        } else {
          mCab.setIsSelected(false);
        }
      }
      cabDetailAdapter.notifyDataSetChanged();
      // The spinner's selection handler reads sub cabs from cabDetailArray at CabPositon, which
      // was set at the top of this method.
      ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(HomeActivity.this, R.layout.my_spinner_style, subArray);
      spinnerArrayAdapter.setDropDownViewResource(R.layout.my_spinner_style_drop);
      spinner_person.setAdapter(spinnerArrayAdapter);


    }

  }

  /**
   * Returns fromintailrate as last set by CarDetailTab; the km and time arguments are not read. It
   * also reopens the dialog through bt_now.
   */
  public String totalpriceserver(String km, int time) {
    totalpp = "0";
    totalpp = cabDetailArray.get(CabPositon).getFromintailrate();
    totalpp = fromintailrate;
    bt_now.callOnClick();
    return totalpp;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rebuilds the side menu and registers the fused callback again, matching its removal in
    // onPause.
    common.SlideMenuDesign(resideMenu, this, "home");
    startLocationUpdates();
  }

  /**
   * Compares the diagonal from the south-west corner to the north-east corner, in metres, with the
   * threshold. Bounds holding a single point have a diagonal of 0, so they always count as too
   * small.
   */
  private boolean areBoundsTooSmall(LatLngBounds bounds, int minDistanceInMeter) {
    float[] result = new float[1];
    Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude,
            bounds.northeast.latitude, bounds.northeast.longitude, result);
    return result[0] < minDistanceInMeter;
  }

  /**
   * Height of the navigation bar, found as the gap between the real and usable screen heights. For
   * example, 2340 px real and 2214 px usable give 126. Equal heights, or API levels below 17, give
   * 0.
   */
  public static int getSoftButtonsBarSizePort(Activity activity) {
    // getRealMetrics is only available with API 17 and +
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      final DisplayMetrics metrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      int usableHeight = metrics.heightPixels;
      activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
      int realHeight = metrics.heightPixels;
      if (realHeight > usableHeight)
        return realHeight - usableHeight;
      else
        return 0;
    }
    return 0;
  }

  /**
   * Address search. The answer's res entries fill locationArray and Jsonlist_address at matching
   * indices for PickupDropClick.
   */
  public void getPickupDropAddressIon(final String userinputaddress) {
    locationArray = new ArrayList<HashMap<String, String>>();
    String url = "";
    String searchad = "";
    // Fewer than three characters sends nothing and leaves the current list as it is.
    if (userinputaddress.length() >= 3) {
      try {
        // The encoded text goes both into the URL and into the address field.
        searchad = URLEncoder.encode(userinputaddress, "UTF-8");
        url = Url.searchaddress + URLEncoder.encode(userinputaddress, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      Ion.with(this)
              .load(url)
              .setTimeout(60 * 60 * 1000)
              .setBodyParameter("app_token", Common.AppToken)
              .setBodyParameter("address", searchad)
              .asJsonObject()
              .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                  if (e == null) {
                    try {
                      JSONObject jsonObject = new JSONObject(result.toString());
                      String status = jsonObject.getString("status");
                      status = status.toLowerCase();
                      // status is compared case-insensitively, and only "ok" fills the list.
                      if (status.equals("ok")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("res");
                        Log.d("temp_searchaddress", "temp_searchaddress = " + jsonObject);
                        // Kept whole so PickupDropClick can read lat and lon at the tapped index.
                        Jsonlist_address = jsonArray;
                        for (int i = 0; i < jsonArray.length(); i++) {
                          HashMap<String, String> hashMap = new HashMap<String, String>();
                          JSONObject currentJSONObject = jsonArray.getJSONObject(i);
                          hashMap.put("location name", currentJSONObject.getString("address"));

                          locationArray.add(hashMap);
                        }
                        // An ok answer with no results leaves the panels as they were.
                        if (locationArray != null && locationArray.size() > 0) {
                          recycle_pickup_location.setVisibility(View.VISIBLE);
                          layout_no_result.setVisibility(View.GONE);
                          pickupDropLocationAdapter = new PickupDropLocationAdapter(HomeActivity.this, locationArray);
                          recycle_pickup_location.setAdapter(pickupDropLocationAdapter);
                          pickupDropLocationAdapter.setOnDropPickupClickListener(HomeActivity.this);
                          pickupDropLocationAdapter.updateItems();
                        }
                      } else {
                        // Any other status empties the list, shows the no-result panel and clears
                        // the adapter if one exists.
                        if (locationArray != null && locationArray.size() > 0)
                          locationArray.clear();

                        layout_no_result.setVisibility(View.VISIBLE);
                        recycle_pickup_location.setVisibility(View.GONE);

                        if (pickupDropLocationAdapter != null)
                          pickupDropLocationAdapter.updateBlankItems(locationArray);
                      }
                    } catch (JSONException e1) {
                      e1.printStackTrace();
                    }
                  } else {
                    Common.ShowHttpErrorMessage(HomeActivity.this, e.getMessage());
                  }
                }
              });
    }
  }

  /**
   * Loads the user's saved addresses into the address panel, using the same adapter class and
   * click callback as the search list.
   */
  public void getPickupDropAddressIonlist() {
    locationArray = new ArrayList<HashMap<String, String>>();
    Ion.with(this)
            .load(Url.list_address)
            .setTimeout(60 * 60 * 1000)
            .setBodyParameter("user_id", userPref.getString("id", ""))
            .setBodyParameter("app_token", Common.AppToken)
            .asString()
            .setCallback(new FutureCallback<String>() {
              @Override
              public void onCompleted(Exception e, String result) {
                if (e != null) {
                  Common.ShowHttpErrorMessage(HomeActivity.this, e.getMessage());
                  return;
                }
                try {
                  // The saved-address answer is a bare JSON array, unlike the search answer, which
                  // is an object holding status and res.
                  JSONArray jsonArray = new JSONArray(result);
                  Jsonlist_address = jsonArray;
                  if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                      HashMap<String, String> hashMap = new HashMap<String, String>();
                      JSONObject currentJSONObject = jsonArray.getJSONObject(i);
                      hashMap.put("location name", currentJSONObject.getString("address"));
                      locationArray.add(hashMap);
                    }
                    if (locationArray != null && locationArray.size() > 0) {
                      recycle_address_location.setVisibility(View.VISIBLE);
                      recycle_address_location.setNestedScrollingEnabled(false);
                      RelativeLayout layout_address_location = findViewById(R.id.layout_address_location);
                      layout_address_location.setVisibility(View.VISIBLE);
                      addressLocationAdapter = new PickupDropLocationAdapter(HomeActivity.this, locationArray);
                      recycle_address_location.setAdapter(addressLocationAdapter);
                      addressLocationAdapter.setOnDropPickupClickListener(HomeActivity.this);
                      addressLocationAdapter.updateItems();
                      // Marks the saved list as the source for the next PickupDropClick.
                      listaddress = true;
                    }
                  } else {
                    Toast.makeText(HomeActivity.this, "لیست آدرس وجود ندارد", Toast.LENGTH_SHORT).show();
                  }
                } catch (JSONException e1) {
                  e1.printStackTrace();
                }
              }
            });
  }

  /**
   * Called by either address list with the tapped index. Both branches move the camera to lat and
   * lon at that index of Jsonlist_address. A saved address only closes its panel, while a search
   * result also fills the pickup text.
   */
  @Override
  public void PickupDropClick(int position) {
    Log.d("bothLocationString", "bothLocationString = " + locationArray.size());
    if (locationArray != null && locationArray.size() > 0) {
      HashMap<String, String> currentHashMap = locationArray.get(position);
      Log.d("bothLocationString", "Jsonlist_address = " + Jsonlist_address);
      if (listaddress) {
        try {
          String lat = Jsonlist_address.getJSONObject(position).getString("lat");
          String lon = Jsonlist_address.getJSONObject(position).getString("lon");
          lats = Double.parseDouble(lat);
          longs = Double.parseDouble(lon);
          MoveToHomeCordinate(lats, longs);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        recycle_address_location.setVisibility(View.GONE);
        RelativeLayout layout_address_location = findViewById(R.id.layout_address_location);
        layout_address_location.setVisibility(View.GONE);
        listaddress = false;
      } else {
          try {
            String lat = Jsonlist_address.getJSONObject(position).getString("lat");
            String lon = Jsonlist_address.getJSONObject(position).getString("lon");
            Log.d("bothLocationString", "Jsonlist_address = " + lat + " " + lon);

            lats = Double.parseDouble(lat);
            longs = Double.parseDouble(lon);
            MoveToHomeCordinate(lats, longs);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          recycle_address_location.setVisibility(View.GONE);
          RelativeLayout layout_address_location = findViewById(R.id.layout_address_location);
          layout_address_location.setVisibility(View.GONE);
          edt_pickup_location.setText(currentHashMap.get("location name"));
          // Records that the pickup came from a search result.
          LocationSelectBox = 1;
      }

      CardView mCardView = findViewById(R.id.pick_drop_llCardView);
      mCardView.setVisibility(View.GONE);
      pick_drop_ll.setVisibility(View.GONE);
    }

    // The search panel closes even when the list was empty.
    layout_pickup_drag_location.setVisibility(View.GONE);

  }

  /**
   * Set to 1 when a search result is picked in PickupDropClick.
   */
  int LocationSelectBox = 0;

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Clears view, dialog and map references once the screen is gone.
    txt_home = null;
    layout_slidemenu = null;
    edt_pickup_location = null;
    edt_drop_location = null;
    bt_now = null;
    googleMap = null;
    cabDetailArray = null;
    marker = null;
    PickupLarLng = null;
    DropLarLng = null;
    DropLarLng2 = null;
    NowDialog = null;
    ReservationDialog = null;
    cabDetailAdapter = null;
    txt_car_header = null;
    txt_car_descriptin = null;
    home_marker_iv = null;

    // Dropping pending callbacks stops the 60 s no-driver timeout and the 15 s trip list after a
    // booking from starting a new screen after this one is gone.
    if (carAnimHandler != null) {
      carAnimHandler.removeCallbacksAndMessages(null);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
    super.onActivityResult(requestCode, resultCode, returnedIntent);

    // Request code 3 with update_user_profile set to "1" rebuilds the side menu; other codes are
    // ignored.
    switch (requestCode) {
      case 3:
        if (returnedIntent != null) {
          String responseFrom = returnedIntent.getStringExtra("update_user_profile").toString();
          if (responseFrom.equals("1"))
            common.SlideMenuDesign(resideMenu, this, "home");

        }
        break;
    }
  }

  /**
   * Back undoes one step at a time, checked in this order: open menu, waiting for a driver, both
   * points pinned, only the pickup pinned, then an exit confirmation.
   */
  @Override
  public void onBackPressed() {

    if (resideMenu.isOpened()) {
      resideMenu.closeMenu();
    } else if (isShowingCarAnim) {
      isFixedDropMarkerSelected = false;
      isFixedDropMarkerSelected2 = false;
      isFixedDropMarkerSelected3 = false;
      isFixedDropMarkerSelected4 = false;
      edt_pickup_location.setFocusable(true);
      edt_drop_location.setFocusable(true);

      imapset = 0;
      iv_marker.setImageResource(R.drawable.drop_location_icon);
      iv_marker.setVisibility(View.VISIBLE);
      iv_marker.setEnabled(true);

      path_details_layout.setVisibility(View.GONE);
      RemoveDriverMarkers();
      recycle_cab_detail.setVisibility(View.VISIBLE);

      fixedPickupMarker.remove();
      iv_marker.setImageResource(R.drawable.pickup_location_icon);
      isFixedPickupMarkerSelected = false;
      isFixedPickupMarkerSelected2 = false;

      isShowingCarAnim = false;
      bt_cancel_trip.setVisibility(View.GONE);

      Intent intent = new Intent(HomeActivity.this, DrivernotfindActivity.class);
      startActivity(intent);
      finish();

    } else if (isFixedPickupMarkerSelected && isFixedDropMarkerSelected) {


      // fixedDropMarker is set at the same time as isFixedDropMarkerSelected, so it exists here.
      // The extra drop markers are removed only if they are present.
      fixedDropMarker.remove();

      if (fixedDropMarker2 != null) {
        fixedDropMarker2.remove();
      }
      if (fixedDropMarker3 != null) {
        fixedDropMarker3.remove();
      }
      if (fixedDropMarker4 != null) {
        fixedDropMarker4.remove();
      }
      isFixedDropMarkerSelected = false;
      isFixedDropMarkerSelected2 = false;
      isFixedDropMarkerSelected3 = false;
      isFixedDropMarkerSelected4 = false;

      iv_marker.setImageResource(R.drawable.drop_location_icon);
      iv_marker.setVisibility(View.VISIBLE);
      iv_marker.setEnabled(true);

      path_details_layout.setVisibility(View.GONE);
      RemoveDriverMarkers();
    } else if (isFixedPickupMarkerSelected && !isFixedDropMarkerSelected) {

      // Removes the pinned pickup and restores the pickup pin, so the next tap sets the pickup
      // again.
      fixedPickupMarker.remove();
      iv_marker.setImageResource(R.drawable.pickup_location_icon);
      iv_marker.setVisibility(View.VISIBLE);
      isFixedPickupMarkerSelected = false;

      recycle_cab_detail.setVisibility(View.VISIBLE);

    } else {
      new AlertDialog.Builder(this)
              .setTitle(getResources().getString(R.string.really_exit))
              .setMessage(getResources().getString(R.string.are_you_sure))
              .setNegativeButton(getResources().getString(R.string.no), null)
              .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                  // Only a yes answer runs the default back, which finishes the activity.
                  HomeActivity.super.onBackPressed();
                }
              }).create().show();
    }
  }

  private void CenterMarkers() {
    // Frames the pickup marker alone, using the full screen size as the map size.
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    builder.include(fixedPickupMarker.getPosition());
    LatLngBounds bounds = builder.build();
    int width = getResources().getDisplayMetrics().widthPixels;
    int height = getResources().getDisplayMetrics().heightPixels;
    int padding = (int) (width * 0.30); // offset from edges of the map, 30% of screen width

    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
    googleMap.animateCamera(cu);
  }

  /**
   * Returns true when fine location is already granted. Otherwise it asks under code 99, after an
   * explanation dialog when the system says one should be shown, and returns false at once without
   * waiting for the answer.
   */
  public boolean checkLocationPermission(){
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.ACCESS_FINE_LOCATION)) {

        // Show an explanation, then request the permission
        new AlertDialog.Builder(HomeActivity.this)
                .setTitle(R.string.title_location_permission)
                .setMessage(R.string.text_location_permission)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityCompat.requestPermissions(HomeActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_LOCATION);
                  }
                })
                .create()
                .show();


      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_LOCATION);
      }
      return false;
    } else {
      return true;
    }
  }

  public void setvis_search() {
    // Shows the search card; PickupDropClick hides it again.
    CardView mCardView = findViewById(R.id.pick_drop_llCardView);
    mCardView.setVisibility(View.VISIBLE);
    pick_drop_ll.setVisibility(View.VISIBLE);
  }

  /**
   * Prices the leg from the first drop marker to the second and adds its amount, km and minutes to
   * the running totals. fixedDropMarker and fixedDropMarker2 must both be on the map when this is
   * called.
   */
  public void secpath() {
    Ion.with(HomeActivity.this)
            .load(Url.secpath)
            .setTimeout(60 * 60 * 1000)
            .setBodyParameter("app_token", Common.AppToken)
            .setBodyParameter("cid", CabId)
            .setBodyParameter("flat", Double.toString(fixedDropMarker.getPosition().latitude))
            .setBodyParameter("flng", Double.toString(fixedDropMarker.getPosition().longitude))
            .setBodyParameter("tlat", Double.toString(fixedDropMarker2.getPosition().latitude))
            .setBodyParameter("tlng", Double.toString(fixedDropMarker2.getPosition().longitude))
            .asString()
            .setCallback(new FutureCallback<String>() {
              @Override
              public void onCompleted(Exception e, String result) {
                if (e != null) {
                  Common.ShowHttpErrorMessage(HomeActivity.this, e.getMessage());
                  return;
                }
                Log.d("secpath", result);

                try {
                  JSONObject json = new JSONObject(result);
                  // An empty final_amount, or one of the values below that does not parse, shows
                  // the error and closes the price dialog; the totals stay unchanged.
                  if (json.get("final_amount").toString().equals("")) {
                    Common.showMkError(HomeActivity.this, "مشکل در اطلاعات مسیر دوم، دوباره تلاش کنید");
                    NowDialog.cancel();
                    return;
                  }
                  SecPrice = Integer.parseInt(json.get("final_amount").toString());
                  Seckm = Double.parseDouble(json.get("km").toString());
                  Secmin = Integer.parseInt(json.get("atim").toString());
                  // Values add to the current totals. For example, totlePrice 50000 with
                  // final_amount 20000 becomes 70000, and distance 5.2 with km 3.1 becomes 8.3.
                  totalTime += Secmin;
                  totlePrice += SecPrice;
                  distance += Seckm;
                  txt_trip_distance.setText(distance + " کیلومتر ");
                  txt_trip_price.setText(Math.round(totlePrice) + " تومان ");
                  txt_trip_time.setText(totalTime + " دقیقه ");
                } catch (Exception ec) {
                  Common.showMkError(HomeActivity.this, "مشکل در اطلاعات مسیر دوم، دوباره تلاش کنید");
                  NowDialog.cancel();
                }
              }
            });
  }

  /**
   * Resets the fare to the selected cab's base rate and searches for drivers around the pinned
   * pickup.
   */
  public void GetTripDetailsF() {
    try {
      // The base rate of the cab at CabPositon, parsed as an integer. A value such as "25000.5", a
      // null, or an index out of range drops into the catch and leaves the fare unchanged.
      SecPrice = Integer.parseInt(cabDetailArray.get(CabPositon).getFromintailrate());
      totlePrice = SecPrice;
      // totlePrice is a float, so "25000" shows as 25000.0.
      txt_trip_price.setText(totlePrice + " تومان ");

      path_details_layout.setVisibility(View.GONE);
      // The driver search uses the pinned pickup, not the camera centre as CarDetailTab does.
      GetAroundDrivers(PickupLatitude,PickupLongtude,CabId);
    } catch (Exception e) {
      Log.d("e",e.toString());
    }
  }

  /**
   * Sends the booking with the current totlePrice, payment type and coupon. The coupon amount is
   * the discount of the last accepted coupon (discountPrice); the book handler has already
   * cleared the dialog's texts.
   */
  private void SendRequest() {
    try {
      // amount is the float text of totlePrice, such as "25000.0", before any discount; the coupon
      // and its amount go in separate fields. person, checkback and approx_time are sent as the
      // empty strings they start with, because nothing in this class changes them.
      Ion.with(this)
              .load(Url.bookCabUrl)
              .setTimeout(60 * 60 * 1000)
              .setBodyParameter("description", edt_desc.getText().toString().trim())
              .setBodyParameter("amount", String.valueOf(totlePrice))
              .setBodyParameter("pickup_lat", String.valueOf(PickupLatitude))
              .setBodyParameter("pickup_longs", String.valueOf(PickupLongtude))
              .setBodyParameter("isdevice", "1")
              .setBodyParameter("taxi_id", CabId)
              .setBodyParameter("taxi_sub_id", subcabid)
              .setBodyParameter("comment", edt_desc.getText().toString().trim())
              .setBodyParameter("person", person)
              .setBodyParameter("checkback", checkback)
              .setBodyParameter("payment_type", PaymentType)
              .setBodyParameter("transaction_id", transaction_id)
              .setBodyParameter("approx_time", AstTime)
              .setBodyParameter("coupon", edit_discount_code.getText().toString())
              .setBodyParameter("coupon_amount", String.valueOf(discountPrice))
              .setBodyParameter("app_token", Common.AppToken)
              .asString()
              .setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                  Log.e("Booking result", "Booking result = " + result + "==" + e);
                  ProgressDialog.cancel();
                  cusRotateLoading.stop();
                  if (e == null) {
                    try {
                      JSONObject jsonObject = new JSONObject(result);
                      Log.e("Booking result", "Booking result = " + jsonObject);
                      // Three outcomes: success stores the booking id and schedules the trip list,
                      // "false" signs the user out, and anything else shows the server's error
                      // code field.
                      if (jsonObject.getString("status").equals("success")) {
                        BookId = jsonObject.optString("book_id");
                        // Online payment opens the browser at once. After 15 s the trip list
                        // opens, whatever the payment result, unless the screen is gone (a cancel).
                        if (PaymentType.equals("online")){
                          GoPayment();
                        }
                        carAnimHandler.postDelayed(new Runnable() {

                          @Override
                          public void run() {
                            Intent intent = new Intent(HomeActivity.this, AllTripActivity.class);
                            intent.putExtra("is_waiting_driver", "true");
                            startActivity(intent);
                            finish();
                          }
                        }, 15000);
                      } else if (jsonObject.getString("status").equals("false")) {
                        // Marks the user inactive with the server's message, wipes every saved
                        // preference including the user id, and opens the recover-password screen
                        // with CLEAR_TOP and NEW_TASK flags.
                        Common.user_InActive = 1;
                        Common.InActive_msg = jsonObject.getString("message");
                        SharedPreferences.Editor edit = userPref.edit();
                        edit.clear();
                        edit.commit();
                        Intent intent = new Intent(HomeActivity.this, RecoverPasswordActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                      } else {
                        Common.showMkError(HomeActivity.this, jsonObject.getString("error code"));
                      }
                    } catch (JSONException e1) {
                      e1.printStackTrace();
                    }
                  } else {
                    Common.ShowHttpErrorMessage(HomeActivity.this, e.getMessage());
                  }

                }
              });

    } catch (Exception e1) {
      Log.e("exception",e1.toString());
    }
  }

  /**
   * Shows a marker for each driver the server returns near the point, for the given cab id.
   */
  private void GetAroundDrivers(double latitude, double longitude, String cartype) {
    Ion.with(this)
            .load(Url.aroundDriversUrl)
            .setTimeout(60 * 60 * 1000)
            .setBodyParameter("lat", String.valueOf(latitude))
            .setBodyParameter("lng", String.valueOf(longitude))
            .setBodyParameter("cartype", cartype)
            .setBodyParameter("app_token", Common.AppToken)
            .asJsonArray()
            .setCallback(new FutureCallback<JsonArray>() {
              @Override
              public void onCompleted(Exception e, JsonArray result) {
                // Closes the progress dialog opened by the pin tap, whether or not the request
                // worked.
                ProgressDialog.cancel();
                try {
                  cusRotateLoading.stop();
                  if (e == null) {
                    JsonArray responsearray = result.getAsJsonArray();
                    if (responsearray != null) {
                      for (int i = 0; i < responsearray.size(); i++) {
                        // lat and lng must be JSON numbers, since toString gives the raw JSON
                        // text. Text that does not parse sends control to the catch and stops the
                        // loop at that driver.
                        double lat = Double.parseDouble(responsearray.get(i).getAsJsonObject().get("lat").toString());
                        double lng = Double.parseDouble(responsearray.get(i).getAsJsonObject().get("lng").toString());
                        // The cab id passed in picks each marker's icon.
                        createMarker(lat, lng, cartype);
                      }
                    } else {
                      Common.showMkError(HomeActivity.this, "error code");
                    }

                  } else {
                    Common.ShowHttpErrorMessage(HomeActivity.this, e.getMessage());
                  }
                } catch (Exception e1) {
                  Log.d("e",e1.toString());
                }
              }
            });

  }

  /**
   * Animates the camera close in on one point, then eases back out.
   */
  private void MoveToHomeCordinate(double latitude, double longitude){
    // Any failure in this block, such as a null googleMap before onMapReady, is ignored, and the
    // camera stays where it is.
    try{
      // Replaces the shared builder, which drops any points the pin handler had added to it.
      builder = new LatLngBounds.Builder();
      builder.include(new LatLng(latitude, longitude));
      LatLngBounds bounds = builder.build();
      // Bounds of one point have a diagonal of 0 m, so this test always passes here.
      if (areBoundsTooSmall(bounds, 300)) {
        // Animates to zoom 30, which the map limits to its maximum, then zooms out by 4.5 levels
        // when that animation ends. For example, if the maximum is 21, the camera ends at 16.5.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 30);
        googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
          @Override
          public void onFinish() {
            CameraUpdate zout = CameraUpdateFactory.zoomBy(-4.5f);
            googleMap.animateCamera(zout);
          }

          // A cancelled animation, such as one interrupted by a gesture or a new camera move,
          // skips the zoom-out.
          @Override
          public void onCancel() {

          }

        });
      }
    }catch (Exception e)
    {

    }
  }

  /**
   * Opens the payment page in an external viewer with the fare as the amount; the booking flow
   * here continues regardless.
   */
  private void GoPayment(){
    String PaymentUrl = AddParameterToUrl(Url.Bookpay,String.valueOf(totlePrice));
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(PaymentUrl));
    startActivity(i);
  }

  /**
   * Each of the len characters is drawn independently from 62 letters and digits using
   * SecureRandom, so a len of 5 gives strings such as aB3x9.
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
   * Appends "?" only when the base does not already end with one, then adds orderid (5 random
   * characters followed by Common.AppToken) and amount, for example "25000.0" taken from
   * totlePrice.
   */
  protected String AddParameterToUrl(String baseUrl, String charge_money) {

    String finalUrl = "";

    if (!baseUrl.endsWith("?"))
      finalUrl = baseUrl + "?";
    else finalUrl = baseUrl;

    finalUrl += "orderid="+ randomString(5)+Common.AppToken;
    finalUrl += "&amount="+ charge_money;

    return finalUrl;
  }



  /**
   * Adds a marker centred on the driver's position, with an icon chosen by cab id; ids not listed
   * get the standard icon. Each marker is recorded for RemoveDriverMarkers.
   */
  protected Marker createMarker(double latitude, double longitude, String Type) {

    MarkerOptions mMarkerOptions = new MarkerOptions()
            .position(new LatLng(latitude, longitude))
            .anchor(0.5f, 0.5f);
    Marker mMarker = googleMap.addMarker(mMarkerOptions);
    if (Type.equals("70")) {
      mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_standard));
    } else if (Type.equals("69")) {
      mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_women));
    } else if (Type.equals("65")) {
      mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_truck));
    } else if (Type.equals("66")) {
      mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_truck));
    } else if (Type.equals("64")) {
      mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_truck));
    } else if (Type.equals("68")) {
      mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_motor));
    } else if (Type.equals("67")) {
      mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_van));
    } else {
      mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_standard));
    }
    driverMarkersArray.add(mMarker);
    return mMarker;
  }

  /**
   * Returning false lets the map apply its default handling of a marker click.
   */
  @Override
  public boolean onMarkerClick(Marker marker) {
    return false;
  }
  /**
   * Removes every tracked driver marker from the map, then empties the list so the next search
   * starts clean.
   */
  private void RemoveDriverMarkers() {
    if (driverMarkersArray != null && driverMarkersArray.size() > 0) {
      Marker marker;
      for (int i = 0; i < driverMarkersArray.size(); i++) {
        marker = driverMarkersArray.get(i);
        marker.remove();
      }
      driverMarkersArray.clear();
    }
  }

  /**
   * Empty LocationListener callbacks; provider changes are not used by this screen.
   */
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onProviderDisabled(String provider) {

  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops fused updates while the screen is hidden; onResume registers the same callback again.
    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
  }

  /**
   * Keeps only the newest fix in mLastLocation and hands it to onFusedLocationChanged. The list is
   * ordered oldest to newest, so the last element is the freshest.
   */
  LocationCallback mLocationCallback = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult locationResult) {
      List<Location> locationList = locationResult.getLocations();
      // An empty result is ignored.
      if (locationList.size() > 0) {
        //The last location in the list is the newest
        Location location = locationList.get(locationList.size() - 1);
        Log.i("MapsActivity", "Location: " + location.getLatitude() + " " + location.getLongitude());
        mLastLocation = location;
        onFusedLocationChanged(location);
      }
    }
  };
}
