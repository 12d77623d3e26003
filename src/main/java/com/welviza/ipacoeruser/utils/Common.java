/*
 * Gathers the static helpers and shared state that the app's activities use: timed slide-up
 * message panels, a login error dialog, routing of HTTP error text to a toast or panel, a fare
 * estimate, network, package and permission checks, device-token registration, and the wiring of
 * the right-side slide menu. Most helpers first check that the activity is not finishing, then
 * show a translucent dialog built from the mkinfopanel layout and post its cancel 2000 ms later on
 * a Handler. The static fields hold session values that any activity can read or overwrite.
 * SlideMenuDesign and intentMessageTelegram are instance methods, so they need a Common object,
 * while the rest are called statically.
 */
package com.welviza.ipacoeruser.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.special.ResideMenu.ResideMenu;
import com.squareup.picasso.Picasso;
import com.welviza.ipacoeruser.AboutUsActivity;
import com.welviza.ipacoeruser.AllTripActivity;
import com.welviza.ipacoeruser.ChargeMoneyActivity;
import com.welviza.ipacoeruser.HomeActivity;
import com.welviza.ipacoeruser.HomeUserInformationActivity;
import com.welviza.ipacoeruser.LoginActivity;
import com.welviza.ipacoeruser.MessagesActivity;
import com.welviza.ipacoeruser.OneTimePasswordActivity;
import com.welviza.ipacoeruser.OurSupportActivity;
import com.welviza.ipacoeruser.R;
import com.welviza.ipacoeruser.RecoverPasswordActivity;
import com.welviza.ipacoeruser.UserInformationActivity;
import com.welviza.ipacoeruser.UserProfileActivity;
import com.welviza.ipacoeruser.gpsLocation.GPSTracker;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * State lives mostly in static fields, so a value set by one activity is seen by every other for
 * the life of the process; only the menu layout fields belong to an instance.
 */
public class Common {

    /**
     * One socket shared process-wide; nothing in this class assigns it, so readers must allow for
     * null until some caller sets it.
     */
    public static Socket socket;
    /**
     * These instance fields stay null until SlideMenuDesign looks them up in the right menu view
     * and attaches their click listeners.
     */
    RelativeLayout layout_book_my_trip, layout_my_trip, layout_cahnge_password, layout_footer_logout, layout_cahnge_mobile,
            layout_about_us, layout_support, layout_learning, layout_invite_friends, layout_user_information, layout_charge, layout_messages;

    public static AllTripFeed allTripFeeds;

    public static AllTripFeed tracktruck;
    /**
     * Session values default to empty strings (Ratting to "0"), so readers get "" rather than null
     * before they are filled; setDevice_token posts AppToken as is.
     */
    public static String UserName = "", UserImage = "", AppToken = "", Currency = "", FacebookId = "", TwitterId = "", Ratting = "0";
    public static JSONArray CabDetail;

    public static int Sharge = 0;
    public static String Name = "", Email = "", Mobile = "", Password = "", CountryCode = "",
            DateOfBirth = "", Gender = "", Country = "";

    public static int user_InActive = 0, MoneyAmount = 0;
    public static double RegLattude = 0, RegLontude = 0;
    public static String InActive_msg = "";
    public static GPSTracker gpsTracker = null;
    /**
     * device_token is overwritten both by setDevice_token and by the CallDeviceTaken constructor,
     * so the last of the two to run wins.
     */
    public static String device_token = "", device_refresh_token = "";
    /**
     * Holds the tag of the last menu item tapped; each SlideMenuDesign listener that sets it
     * writes its own tag before deciding whether to navigate.
     */
    public static String ActiveActivity = "book my trips";
    public static int is_pusnotification = 0;

    public static BroadcastReceiver receiver = null;


    /**
     * Shows subHeading in a sliding info panel that closes itself after two seconds; unlike
     * showMkError it does no error-code mapping and no logout.
     */
    public static void showLoginRegisterMkError(final Activity act, String subHeading) {
        if (!act.isFinishing()) {

            // The translucent no-title theme leaves only the panel layout visible over the current
            // screen.
            final Dialog MKInfoPanelDialog = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
            MKInfoPanelDialog.setContentView(R.layout.mkinfopanel);
            MKInfoPanelDialog.show();
            Animation slideUpMap = AnimationUtils.loadAnimation(act.getApplicationContext(),
                    R.anim.slide_up_map);
            RelativeLayout rlMainView = MKInfoPanelDialog.findViewById(R.id.layout_info_panel);
            rlMainView.startAnimation(slideUpMap);
            TextView txtSubheading = MKInfoPanelDialog.findViewById(R.id.subtitle);
            txtSubheading.setText(subHeading);

            // new Handler() binds to the calling thread's looper, so this must be called on the UI
            // thread; the cancel runs 2000 ms after the panel is shown.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {

                        // By the time the delay ends the panel may already be gone or the activity
                        // closing, so the cancel is skipped in either case and any exception is
                        // only printed.
                        if (MKInfoPanelDialog.isShowing() && !act.isFinishing()) {
                            MKInfoPanelDialog.cancel();

                        }


                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 2000);
        }
    }


    /**
     * Builds and shows a modal dialog whose title and body come from string resources chosen by
     * mkInfoSubheading; the text passed in is logged, not displayed.
     */
    public static void LoginMkError(final Activity activity, String mkInfoTitle, String mkInfoSubheading) {
        // Both typefaces load the same font asset, so the title and body render alike; each call
        // reads the asset again.
        Typeface face_iran = Typeface.createFromAsset(activity.getAssets(), "fonts/IRANSansMobile.ttf");
        Typeface robotoSlab_Regular = Typeface.createFromAsset(activity.getAssets(), "fonts/IRANSansMobile.ttf");

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.login_error_dialog, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog LoginErrorDialog = dialogBuilder.create();
        // getWindow can be null before the dialog is attached, so the transparent background and
        // slide animation are set only when a window exists.
        if (LoginErrorDialog.getWindow() != null) {
            LoginErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LoginErrorDialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnimation;
        }
        TextView txtInvalidLogin = dialogView.findViewById(R.id.txt_invalid_login);
        TextView txtErrorMsg = dialogView.findViewById(R.id.txt_error_msg);

        Log.d("code", "code = " + mkInfoSubheading);
        // The match ignores case, so "Invalid Login" and "INVALID LOGIN" both pick the
        // invalid-login texts; any other value, including "", gets the recheck texts, and a null
        // value throws.
        if (mkInfoSubheading.toLowerCase().equals("invalid login")) {
            txtInvalidLogin.setText(activity.getResources().getString(R.string.invalid_login));
            txtErrorMsg.setText(activity.getResources().getString(R.string.correct_login_detail));
        } else {
            txtInvalidLogin.setText(activity.getResources().getString(R.string.recheck_your_login_detail_title));
            txtErrorMsg.setText(activity.getResources().getString(R.string.recheck_your_login_detail));
        }


        txtInvalidLogin.setTypeface(face_iran);
        txtErrorMsg.setTypeface(robotoSlab_Regular);


        TextView txtOk = dialogView.findViewById(R.id.txtOk);

        // The OK text is the only control wired to close the dialog.
        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginErrorDialog.cancel();

            }
        });

        LoginErrorDialog.show();
    }

    /**
     * Turns a numeric server error code into a localized message, shows it in the sliding panel
     * for two seconds, and for codes "1" and "5" then clears the stored session and opens the
     * login screen.
     */
    public static void showMkError(final Activity act, String subHeading) {
        if (!act.isFinishing()) {

            Log.d("error_code", "error_code = " + subHeading);
            // Only the codes listed here are replaced, using string equality; "15" and "16" share
            // one message, and any other text, such as "Internal Server Error", is shown
            // unchanged.
            if (subHeading.equals("2")) {
                subHeading = act.getResources().getString(R.string.enter_correct_login_detail);
            } else if (subHeading.equals("7")) {
                subHeading = act.getResources().getString(R.string.email_username_mobile_exit);
            } else if (subHeading.equals("8")) {
                subHeading = act.getResources().getString(R.string.email_username_exit);
            } else if (subHeading.equals("9")) {
                subHeading = act.getResources().getString(R.string.email_mobile_exit);
            } else if (subHeading.equals("10")) {
                subHeading = act.getResources().getString(R.string.mobile_username_exit);
            } else if (subHeading.equals("11")) {
                subHeading = act.getResources().getString(R.string.email_exit);
            } else if (subHeading.equals("12")) {
                subHeading = act.getResources().getString(R.string.user_exit);
            } else if (subHeading.equals("13")) {
                subHeading = act.getResources().getString(R.string.mobile_exit);
            } else if (subHeading.equals("14")) {
                subHeading = act.getResources().getString(R.string.somthing_worng);
            } else if (subHeading.equals("15") || subHeading.equals("16")) {
                subHeading = act.getResources().getString(R.string.data_not_found);
            } else if (subHeading.equals("19")) {
                subHeading = act.getResources().getString(R.string.vehicle_numbet_exits);
            } else if (subHeading.equals("20")) {
                subHeading = act.getResources().getString(R.string.license_numbet_exits);
            } else if (subHeading.equals("22")) {
                subHeading = act.getResources().getString(R.string.dublicate_booking);
            }
            final SharedPreferences userPref = PreferenceManager.getDefaultSharedPreferences(act);
            // error_code is captured after the mapping, so only codes that the chain leaves
            // unchanged can still equal "1" or "5" in the delayed check; both are absent from the
            // chain and so survive.
            final String error_code = subHeading;

            final Dialog MKInfoPanelDialog = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
            MKInfoPanelDialog.setContentView(R.layout.mkinfopanel);
            MKInfoPanelDialog.show();
            Animation slideUpMap = AnimationUtils.loadAnimation(act.getApplicationContext(),
                    R.anim.slide_up_map);
            RelativeLayout rlMainView = MKInfoPanelDialog.findViewById(R.id.layout_info_panel);
            rlMainView.startAnimation(slideUpMap);


            // Unlike the other panels this one is forced to full width, height_40 tall and pushed
            // down by a top margin of height_50.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) act.getResources().getDimension(R.dimen.height_40));
            layoutParams.setMargins(0, (int) act.getResources().getDimension(R.dimen.height_50), 0, 0);
            rlMainView.setLayoutParams(layoutParams);
            TextView txtSubheading = MKInfoPanelDialog.findViewById(R.id.subtitle);
            txtSubheading.setText(subHeading);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {

                        if (MKInfoPanelDialog.isShowing() && !act.isFinishing()) {
                            MKInfoPanelDialog.cancel();

                        }
                        // Codes "1" and "5" end the session: default preferences are cleared with
                        // a synchronous commit, then the login screen is started.
                        if (error_code.equals("1") || error_code.equals("5")) {


                            SharedPreferences.Editor edit = userPref.edit();
                            edit.clear();
                            edit.commit();

                            Intent intent1 = new Intent(act, LoginActivity.class);
                            // CLEAR_TOP removes activities above an existing login instance, and
                            // NEW_TASK allows the start from a callback that outlives the panel.
                            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            act.startActivity(intent1);


                        }

                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 2000);
        }


    }

    /**
     * Shows user_Name in a success-coloured panel for two seconds; FullWidth of exactly "yes" also
     * resizes and offsets the panel.
     */
    public static void showMkSucess(final Activity act, String user_Name, String FullWidth) {

        if (!act.isFinishing()) {

            // sucess_color
            final Dialog MKInfoPanelDialog = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
            MKInfoPanelDialog.setContentView(R.layout.mkinfopanel);
            MKInfoPanelDialog.show();
            Animation slideUpMap = AnimationUtils.loadAnimation(act.getApplicationContext(),
                    R.anim.slide_up_map);
            // The loaded animation's duration is overridden to 2000 ms, the same as the dismiss
            // delay, and fill-after keeps the panel at its end position until it is cancelled.
            slideUpMap.setFillAfter(true);
            slideUpMap.setDuration(2000);
            RelativeLayout rlMainView = MKInfoPanelDialog.findViewById(R.id.layout_info_panel);
            rlMainView.setBackgroundResource(R.color.sucess_color);
            rlMainView.startAnimation(slideUpMap);


            // Matching is exact and case-sensitive, so "Yes" or "" leave the layout's own size
            // untouched.
            if (FullWidth.equals("yes")) {

                // Full-width mode gives the panel height_50 in height and a top margin of
                // height_50.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) act.getResources().getDimension(R.dimen.height_50));
                layoutParams.setMargins(0, (int) act.getResources().getDimension(R.dimen.height_50), 0, 0);

                rlMainView.setLayoutParams(layoutParams);

            }


            TextView txtSubheading = MKInfoPanelDialog.findViewById(R.id.subtitle);
            txtSubheading.setText(user_Name);


            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {

                        if (MKInfoPanelDialog.isShowing() && !act.isFinishing()) {
                            MKInfoPanelDialog.cancel();

                        }


                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 2000);
        }

    }


    /**
     * Returns true only when there is an active network that reports itself connected; no active
     * network gives null and so false.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }


    /**
     * Shows the internet info panel with the fixed title "SUCCESS!" and the given subheading; it
     * closes when its OK image is tapped.
     */
    public static void showInternetInfo(final Activity act, String subHeading) {
        if (!act.isFinishing()) {

            // The 2000 is passed through to the InternetInfoPanel constructor; no timer is posted
            // here.
            final InternetInfoPanel mk = new InternetInfoPanel(act, InternetInfoPanel.InternetInfoPanelType.MKInfoPanelTypeInfo, "SUCCESS!",
                    subHeading, 2000);
            mk.show();
            mk.getIv_ok().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    try {
                        if (mk.isShowing() && !act.isFinishing()) {
                            mk.cancel();
                        }

                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        }

    }

    /**
     * Picks a reaction for an HTTP error text and returns false once it has shown something, or
     * true when the text matches none of the known cases so the caller can handle it.
     */
    public static boolean ShowHttpErrorMessage(Activity activity, String ErrorMessage) {

        Log.d("ErrorMessage", "ErrorMessage = " + ErrorMessage);
        // Null or empty error text is treated as a server time-out and shown as a long toast.
        if (ErrorMessage == null || ErrorMessage.equals("")) {

            Toast.makeText(activity, "Server Time Out", Toast.LENGTH_LONG).show();

        } else if (ErrorMessage.contains("Connect to")) {

            // contains() is case-sensitive, so this branch catches "Connect to" but not "failed to
            // connect to", which falls through to the next branch.
            showInternetInfo(activity, "");


        } else if (ErrorMessage.contains("failed to connect to")) {


            // The subheading is the fixed text "network not available", whereas the branch above
            // passes an empty subheading.
            showInternetInfo(activity, "network not available");


        } else if (ErrorMessage.contains("Internal Server Error")) {


            // showMkError leaves this text and "Request Timeout" unchanged because neither is a
            // mapped code.
            showMkError(activity, "Internal Server Error");


        } else if (ErrorMessage.contains("Request Timeout")) {

            showMkError(activity, "Request Timeout");


        } else {

            // Only unknown error texts reach here; every branch above shows a message and falls to
            // return false.
            return true;
        }

        return false;
    }


    /**
     * Same two-second sliding panel as the others, with a yellow background and no code mapping.
     */
    public static void showMkHitMessage(final Activity activity, String subHeading) {
        if (!activity.isFinishing()) {

            final Dialog MKInfoPanelDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            MKInfoPanelDialog.setContentView(R.layout.mkinfopanel);
            MKInfoPanelDialog.show();
            Animation slideUpMap = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                    R.anim.slide_up_map);
            RelativeLayout rlMainView = MKInfoPanelDialog.findViewById(R.id.layout_info_panel);
            rlMainView.startAnimation(slideUpMap);
            rlMainView.setBackgroundResource(R.color.yellow);
            TextView txtSubheading = MKInfoPanelDialog.findViewById(R.id.subtitle);
            txtSubheading.setText(subHeading);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (MKInfoPanelDialog.isShowing() && !activity.isFinishing()) {
                            MKInfoPanelDialog.cancel();

                        }

                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 2000);
        }
    }

    /**
     * Returns BaseFare plus a charge for the distance still short of MinKm, rounded up to a
     * thousand. Example: BaseFare "12000", Distance 2, MinKm 3, RateKm "2500" gives remaining 1
     * km, 2500 added, 14500 total, and 15000 returned. MinTime and timeRun are only logged.
     */
    public static Float getTotalPrice(String BaseFare, float Distance, Float MinKm, String RateKm, String MinTime, int timeRun) {

        float TimeRate = 0;
        // BaseFare must parse as a float, otherwise parseFloat throws; TotalKmPrice stays null to
        // mark that no distance charge applies.
        Float TotalPrice = Float.parseFloat(BaseFare);
        Float TotalKmPrice = null;

        Log.d("fromintailrate", "fromintailrate FirstKm= " + Distance + "==" + MinKm);


        // MinKm is unboxed here, so it must not be null; a zero MinKm or a trip at or past MinKm
        // adds nothing for distance.
        if (MinKm != 0 && Distance < MinKm) {
            Float RemainingKm = MinKm - Distance;
            Log.d("fromintailrate", "fromintailrate distance= " + RateKm + "==" + RemainingKm);

            // An empty rate counts as zero, so the distance charge becomes 0 instead of a parse
            // failure.
            if (RateKm.equals("")) {
                RateKm = "0";
            }
            TotalKmPrice = RemainingKm * Float.parseFloat(RateKm);
            Log.d("total price", "total price = " + MinKm + "==" + Distance + "==" + RemainingKm);
        }
        Log.d("totalTime", "totalTime = " + timeRun + "==" + MinTime);

        float Total_Price = 0;

        // Without a distance charge the total is the base fare plus TimeRate, which is 0 in this
        // method.
        if (TotalKmPrice != null) {
            Total_Price = TotalPrice + TotalKmPrice + TimeRate;
        } else {

            Total_Price = TotalPrice + TimeRate;
        }

        // round up to the next thousand: any fraction of a thousand rounds up, so 15000.0 stays
        // 15000 and 15000.5 becomes 16000. A zero total stays zero.
        return (float) (Math.ceil(Total_Price / 1000.0) * 1000);
    }

    /**
     * Reads the width in pixels of the activity's default display.
     */
    public static int getDisplayWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Shows an inline error strip inside the caller's own layout: it sets the error colour, the
     * text and the typeface, then slides it in. The caller owns rlMainView and txtSubheading.
     */
    public static void showMKPanelError(final Activity activity, String subheading, final RelativeLayout rlMainView, TextView txtSubheading, Typeface face) {

        if (!activity.isFinishing()) {

            // Only a GONE strip is refreshed, so while the strip is visible new messages are
            // ignored until ValidationGone hides it again.
            if (rlMainView.getVisibility() == View.GONE) {
                Log.d("rlMainView", "rlMainView = " + rlMainView.getVisibility() + "==" + View.GONE);

                if (rlMainView.getVisibility() == View.GONE) {
                    rlMainView.setVisibility(View.VISIBLE);
                }
                rlMainView.setBackgroundResource(R.color.dialog_error_color);
                txtSubheading.setText(subheading);
                txtSubheading.setTypeface(face);
                Animation slideUpMap = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                        R.anim.slide_up_map);
                rlMainView.startAnimation(slideUpMap);

            }
        }

    }


    /**
     * Stores the current Firebase token in device_token and posts it with AppToken to
     * Url.subscribeUrl; the response or error is only logged.
     */
    public static void setDevice_token(final Activity activity) {


        // getToken can return null before a token exists, in which case null is stored and sent.
        device_token = FirebaseInstanceId.getInstance().getToken();
        Ion.with(activity)
                .load(Url.subscribeUrl)
                .setTimeout(60 * 60 * 1000)
                .setBodyParameter("app_token", AppToken)
                .setBodyParameter("token", device_token).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {

                // Both the body and the exception are logged; the outcome is not stored or
                // reported to the user.
                Log.e("subscribeUrl", result + "==" + e);


            }
        });


    }

    /**
     * Sends text through a chooser limited to the messenger package named here, or shows a short
     * toast when that package is not installed.
     */
    void intentMessageTelegram(Activity activity, String text) {

        if (isAppAvailable(activity.getApplicationContext(), "org.telegram.messenger")) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.setPackage("org.telegram.messenger");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(sendIntent, "Share with"));
        } else {
            Toast.makeText(activity, "Telegram not Installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when the package manager can resolve appName; a NameNotFoundException means it
     * is absent and gives false.
     */
    public static boolean isAppAvailable(Context context, String appName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * AsyncTask whose constructor stores the given token in the static device_token and whose
     * completion marks id_device_token as "1" in preferences when the result holds an HTTP 200
     * status line.
     */
    public static class CallDeviceTaken extends AsyncTask<String, Void, String> {

        String DeviceToken;
        private SharedPreferences userPref;

        public CallDeviceTaken(Activity activity, String device_token_) {

            DeviceToken = device_token_;
            userPref = PreferenceManager.getDefaultSharedPreferences(activity);
            // The static device_token is overwritten at construction time, before the task is
            // executed.
            device_token = DeviceToken;

        }


        @Override
        protected String doInBackground(String... strings) {
            // The background step returns the static device_token as it is when the task runs; no
            // request is made here.
            return device_token;
        }

        @Override
        protected void onPostExecute(String result) {
            // The flag is written only when the result text contains the status line "HTTP/1.1 200
            // OK"; any other result leaves preferences as they are.
            if (result.contains("HTTP/1.1 200 OK")) {


                SharedPreferences.Editor edit = userPref.edit();
                edit.putString("id_device_token", "1");
                edit.commit();
            }

        }
    }


    /**
     * Fills the right menu of slidingMenu with the user's name, fonts, click handlers and avatar.
     * clickMenu is the tag of the screen that owns the menu; each item compares it with its own
     * tag and skips navigation when the user is already there.
     */
    public void SlideMenuDesign(final ResideMenu slidingMenu, final Activity activity, final String clickMenu) {

        // Default preferences supply the name, share_key, facebook_id and userImage shown or sent
        // by the menu, and the logout item clears them.
        final SharedPreferences userPref = PreferenceManager.getDefaultSharedPreferences(activity);
        View right_menu_view = slidingMenu.getRightMenuView();

        Typeface face_iran = Typeface.createFromAsset(activity.getAssets(), "fonts/IRANSansMobile.ttf");
        Typeface robotoSlab_Regular = Typeface.createFromAsset(activity.getAssets(), "fonts/IRANSansMobile.ttf");


        // Shows the stored name, or an empty string if none is saved.
        TextView txt_user_name = right_menu_view.findViewById(R.id.txt_user_name);
        txt_user_name.setTypeface(face_iran);
        txt_user_name.setText(userPref.getString("name", ""));

        TextView txtBookMyTrip = right_menu_view.findViewById(R.id.txt_book_my_trip);
        TextView txtMyTrip = right_menu_view.findViewById(R.id.txt_my_trip);
        TextView txtChangePassword = right_menu_view.findViewById(R.id.txt_cahnge_password);
        TextView txtSignOut = right_menu_view.findViewById(R.id.txt_sign_out);
        TextView txt_cahnge_mobile = right_menu_view.findViewById(R.id.txt_cahnge_mobile);
        TextView txt_about_us = right_menu_view.findViewById(R.id.txt_about_us);
        TextView txt_support = right_menu_view.findViewById(R.id.txt_support);
        TextView txt_invite_friends = right_menu_view.findViewById(R.id.txt_invite_friends);
        TextView txt_user_information = right_menu_view.findViewById(R.id.txt_user_information);
        TextView txt_charge = right_menu_view.findViewById(R.id.txt_charge);
        TextView txt_messages = right_menu_view.findViewById(R.id.txt_messages);

        txtBookMyTrip.setTypeface(robotoSlab_Regular);
        txtMyTrip.setTypeface(robotoSlab_Regular);
        txtChangePassword.setTypeface(robotoSlab_Regular);
        txtSignOut.setTypeface(robotoSlab_Regular);
        txt_cahnge_mobile.setTypeface(robotoSlab_Regular);
        txt_about_us.setTypeface(robotoSlab_Regular);
        txt_support.setTypeface(robotoSlab_Regular);
        txt_invite_friends.setTypeface(robotoSlab_Regular);
        txt_user_information.setTypeface(robotoSlab_Regular);
        txt_charge.setTypeface(robotoSlab_Regular);
        txt_messages.setTypeface(robotoSlab_Regular);

        // The looked-up views go into the instance fields, so this must run before anything uses
        // those fields.
        layout_book_my_trip = right_menu_view.findViewById(R.id.layout_book_my_trip);
        layout_my_trip = right_menu_view.findViewById(R.id.layout_my_trip);
        layout_cahnge_password = right_menu_view.findViewById(R.id.layout_cahnge_password);
        layout_footer_logout = right_menu_view.findViewById(R.id.layout_footer_logout);
        layout_cahnge_mobile = right_menu_view.findViewById(R.id.layout_cahnge_mobile);
        layout_about_us = right_menu_view.findViewById(R.id.layout_about_us);
        layout_support = right_menu_view.findViewById(R.id.layout_support);
        layout_learning = right_menu_view.findViewById(R.id.layout_learning);
        layout_invite_friends = right_menu_view.findViewById(R.id.layout_invite_friends);
        layout_user_information = right_menu_view.findViewById(R.id.layout_user_information);
        layout_charge = right_menu_view.findViewById(R.id.layout_charge);
        layout_messages = right_menu_view.findViewById(R.id.layout_messages);


        RelativeLayout layout_user = right_menu_view.findViewById(R.id.layout_user);
        RelativeLayout layoutShop = right_menu_view.findViewById(R.id.layout_Shop);
        RelativeLayout layoutTool = right_menu_view.findViewById(R.id.layout_tool);

        // Every item begins with the same toggle: close the menu when it is open, otherwise open
        // it from the right; only then does it record ActiveActivity and navigate.
        layout_book_my_trip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }
                ActiveActivity = "book my trips";
                // Leaving for the home screen finishes the current activity, so back does not
                // return to it; the home screen itself passes "home" and skips the relaunch.
                if (!clickMenu.equals("home")) {


                    Intent intent = new Intent(activity, HomeActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }

            }

        });
        layoutShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }
                ActiveActivity = "layout_Shop";
                if (!clickMenu.equals("layout_Shop")) {
                    // Opens Url.shop in whatever app handles ACTION_VIEW; the current activity
                    // stays open.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(Url.shop));
                    activity.startActivity(intent);
                }
            }
        });


        layoutTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }
                ActiveActivity = "layout_tool";

                // Like the home item, this item finishes the current activity after starting
                // HomeUserInformationActivity.
                if (!clickMenu.equals("layout_tool")) {
                    Intent intent = new Intent(activity, HomeUserInformationActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        });

        RelativeLayout layout_sharetrip = right_menu_view.findViewById(R.id.layout_sharetrip);
        layout_sharetrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }

                // This item checks the tag "help" and does not set ActiveActivity.
                if (!clickMenu.equals("help")) {

                    // The link is Url.ShareTrip with a key query built from the stored share_key
                    // between two fixed strings; an unset share_key leaves only the fixed strings.
                    String SharTrip_link = Url.ShareTrip + "?key=XvpuMis" + userPref.getString("share_key", "") + "RnE5se6Des";

                    // The shared text is the fixed message plus the link on a new line; the
                    // subject and chooser title are fixed strings as well.
                    String text = " لینک ناظر درخواست من. " + " \n " +
                            "  : " + SharTrip_link;

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "ایپاکو");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    activity.startActivity(Intent.createChooser(sharingIntent, "ناظر درخواست"));

                }
            }
        });

        layout_cahnge_mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }
                ActiveActivity = "change mobile number";
                if (!clickMenu.equals("change mobile number")) {
                }
            }
        });

        layout_about_us.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }
                ActiveActivity = "about us";
                if (!clickMenu.equals("about us")) {
                    // About us, support, user information, charge, my trips and messages start
                    // their screen on top of the current one without finishing it.
                    Intent intent = new Intent(activity, AboutUsActivity.class);
                    activity.startActivity(intent);
                }
            }
        });
        layout_support.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }
                ActiveActivity = "support";
                if (!clickMenu.equals("support")) {
                    Intent intent = new Intent(activity, OurSupportActivity.class);
                    activity.startActivity(intent);
                }
            }
        });


        layout_learning.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }

                // Opens Url.help with no clickMenu check; any exception, such as no app handling
                // the view intent, is swallowed and nothing is shown.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(Url.help));
                    activity.startActivity(intent);

                } catch (Exception e) {

                }

            }
        });


        layout_invite_friends.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }
                ActiveActivity = "invite";
                if (!clickMenu.equals("invite")) {

                    // The invite text embeds the stored share_key on its own line followed by a
                    // download line; the chooser title comes from R.string.invite_friends.
                    String text = " ایپاکو سامانه درخواست آنلاین سرویسکار است. با معرفی اپلیکیشن به دوستان خود با نصب و کار در آن از  تخفیف سایت استفاده کنید.   " + "\n" +
                            "   کد شما: " + userPref.getString("share_key", "") + "\n" +
                            " لینک دانلود مستقیم اپلیکیشن مسافر : https://cafebazaar.ir/app/com.welviza.ipacoeruser";

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, " ایپاکو");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    activity.startActivity(Intent.createChooser(sharingIntent, activity.getResources().getString(R.string.invite_friends)));

                }
            }
        });
        layout_user_information.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }
                ActiveActivity = "user information";

                if (!clickMenu.equals("user information")) {
                    Intent intent = new Intent(activity, UserInformationActivity.class);
                    activity.startActivity(intent);
                }
            }
        });
        layout_charge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }
                ActiveActivity = "charge";

                if (!clickMenu.equals("charge")) {
                    Intent intent = new Intent(activity, ChargeMoneyActivity.class);
                    activity.startActivity(intent);
                }
            }
        });


        layout_my_trip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }
                ActiveActivity = "my trips";
                // The tag recorded is "my trips" but the tag compared is "all trip", so the
                // all-trips screen must pass "all trip" as clickMenu to avoid relaunching itself.
                if (!clickMenu.equals("all trip")) {
                    Intent intent = new Intent(activity, AllTripActivity.class);
                    activity.startActivity(intent);
                }
            }
        });

        layout_messages.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Here ActiveActivity is set before the menu toggle; for the result the order
                // makes no difference.
                ActiveActivity = "messages";

                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }

                if (!clickMenu.equals("messages")) {
                    Intent intent = new Intent(activity, MessagesActivity.class);
                    activity.startActivity(intent);
                }
            }
        });

        layout_cahnge_password.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }
                ActiveActivity = "change password";
                if (!clickMenu.equals("change password")) {
                    Intent intent = new Intent(activity, OneTimePasswordActivity.class);
                    // OneTimePasswordActivity receives ActivityName "ChangePassword" as an extra
                    // to tell it which flow to run.
                    intent.putExtra("ActivityName", "ChangePassword");
                    activity.startActivity(intent);
                }
            }
        });


        layout_footer_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }


                // Logout first asks for confirmation; cancel only dismisses the dialog and leaves
                // the session in place.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(activity.getResources().getString(R.string.are_you_sure_logout))
                        .setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                                // Confirming clears every default preference with a synchronous
                                // commit, so the next screen finds no stored session.
                                SharedPreferences.Editor edit = userPref.edit();
                                edit.clear();
                                edit.commit();

                                // After the clear, RecoverPasswordActivity is started with
                                // CLEAR_TOP and NEW_TASK; the current activity is not finished
                                // explicitly.
                                Intent intent1 = new Intent(activity, RecoverPasswordActivity.class);
                                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent1);

                            }
                        }).setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();


            }
        });


        layout_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (slidingMenu.isOpened()) {
                    slidingMenu.closeMenu();
                } else {
                    slidingMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }

                // The profile screen opens on every tap, since this item does no clickMenu check.
                Intent intent = new Intent(activity, UserProfileActivity.class);
                activity.startActivity(intent);
            }
        });

        ImageView imgUser = right_menu_view.findViewById(R.id.img_user);
        String FacebookId = userPref.getString("facebook_id", "");
        Log.d("facebook_id", "facebook_id = " + FacebookId);

        // A Facebook id other than "" or "null", combined with no stored userImage, loads the
        // fixed logo.jpg from Url.userImageUrl instead of a user picture.
        if (FacebookId != null && !FacebookId.equals("") && !FacebookId.equals("null") && userPref.getString("userImage", "").equals("")) {

            String facebookImage = Url.userImageUrl + "logo.jpg";
            Log.d("facebookImage", "facebookImage = " + facebookImage);
            // The image is resized to 200 by 200 before CircleTransform crops it round, with the
            // avatar placeholder shown while loading.
            Picasso.with(activity).load(facebookImage).placeholder(R.drawable.avatar_placeholder).resize(200, 200).transform(new CircleTransform()).into(imgUser);

        } else {
            Log.d("userImage", "user Image = " + Url.userImageUrl + userPref.getString("userImage", ""));
            // A stored userImage other than "" or "null" is loaded from Url.userImageUrl; when
            // both checks fail, imgUser keeps whatever the layout shows.
            if (!userPref.getString("userImage", "").equals("") && !userPref.getString("userImage", "").equals("null")) {

                Picasso.with(activity).load(Uri.parse(Url.userImageUrl + userPref.getString("userImage", ""))).transform(new CircleTransform()).placeholder(R.drawable.mail_defoult).into(imgUser);
            }

        }


    }

    /**
     * Hides an inline error strip, such as one shown by showMKPanelError, as soon as the user
     * types into editText, so the two methods share the same rlMainView.
     */
    public static void ValidationGone(final Activity activity, final RelativeLayout rlMainView, EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("charSequence", "charSequence = " + s.length() + "==" + rlMainView.getVisibility() + "==" + View.VISIBLE);

                // Hiding starts only when the text is non-empty, the strip is visible and the
                // activity is alive; deleting text down to empty leaves the strip alone.
                if (s.length() > 0 && rlMainView.getVisibility() == View.VISIBLE && !activity.isFinishing()) {
                    // The Y delta is -100 times the view's own height, so the strip moves far
                    // above its position.
                    TranslateAnimation animate = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0F,
                            TranslateAnimation.RELATIVE_TO_SELF, 0F,
                            TranslateAnimation.RELATIVE_TO_SELF, 0F,
                            TranslateAnimation.RELATIVE_TO_SELF, -100);
                    // A 10 ms duration makes the slide effectively instant, and fill-after keeps
                    // the strip off-screen until the end callback sets it GONE.
                    animate.setDuration(10);
                    animate.setFillAfter(true);
                    rlMainView.startAnimation(animate);
                    animate.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Setting GONE is what lets showMKPanelError show the strip again,
                            // since it acts only on a GONE strip.
                            rlMainView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Returns true when fine and coarse location are both granted; otherwise it requests the
     * missing ones and returns false.
     */
    public static boolean checkAndRequestPermissions(final Activity activity) {
        int AccessFineLocation = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int accessCoarseLocation = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (AccessFineLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (accessCoarseLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // Request code 3 identifies this request in the activity's permission result callback,
            // where the user's answer arrives later.
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 3);
            return false;
        }
        return true;
    }
}
