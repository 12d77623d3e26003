/*
 * Shows the launch screen, animates the logo once its layout is known, and then decides where the
 * user goes next. When the animation ends and the GPS provider was found off, a dialog offers the
 * location settings. Confirming, cancelling or dismissing that dialog all lead to Initialize, as
 * does any return from the settings screen through onActivityResult. Initialize either sends the
 * stored username and password to the login endpoint with Ion or, when either is blank, opens
 * LoginActivity. A successful login copies user fields into the default SharedPreferences and
 * static Common fields before opening HomeUserInformationActivity.
 */
package com.welviza.ipacoeruser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views, the typeface and the preferences handle are fields so that the nested listeners and the
 * asynchronous login callback can still reach them after onCreate returns.
 */
public class SplashActivity extends AppCompatActivity {

    Button bt_reload;
    ImageView img_location;
    TextView txt_loading, txt_brand;
    Typeface Roboto_Bold;
    SharedPreferences userPref;
    /**
     * Set once in onCreate from the location manager. It stays false if that query throws, and
     * false makes the end of the logo animation show the location dialog.
     */
    private boolean gps_enabled=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The one typeface loaded from assets is applied to both the loading label and the brand
        // label.
        Roboto_Bold = Typeface.createFromAsset(SplashActivity.this.getAssets(), "fonts/IRANSansMobile.ttf");
        img_location = findViewById(R.id.img_location);
        txt_loading = findViewById(R.id.txt_loading);
        txt_loading.setTypeface(Roboto_Bold);
        txt_brand = findViewById(R.id.txt_brand);
        bt_reload = findViewById(R.id.bt_reload);
        txt_brand.setTypeface(Roboto_Bold);
        // If getting the push token throws, the exception is only printed and Common.device_token
        // keeps its previous value.
        try {
            Common.device_token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }

        userPref = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
        // Without a connection only the reload button is revealed. Nothing here stops the
        // animation or the later login attempt.
        if (!Common.isNetworkAvailable(this)) {
            bt_reload.setVisibility(View.VISIBLE);
        }
        bt_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recreate() rebuilds this activity, so onCreate runs again and rechecks the
                // network and GPS state from scratch.
                recreate();
            }
        });

        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // Any exception is swallowed, which leaves gps_enabled false, so the user is asked to turn
        // on location.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {

        }


        img_logo = findViewById(R.id.img_logo);

        // Waits for the first layout pass so the logo has real size before the translate animation
        // starts. The end of that animation drives the rest of startup.
        img_logo.getViewTreeObserver().addOnGlobalLayoutListener(new
                                                                           ViewTreeObserver.OnGlobalLayoutListener() {
                                                                               @Override
                                                                               public void onGlobalLayout() {

                                                                                   Animation logoAnimation = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.translate_down_anim);
                                                                                   logoAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                                                       @Override
                                                                                       public void onAnimationStart(Animation animation) {
                                                                                       }
                                                                                       @Override
                                                                                       public void onAnimationEnd(Animation animation) {
                                                                                           // With GPS off, Initialize is put off until the user
                                                                                           // answers the dialog. Otherwise it runs as soon as
                                                                                           // the animation ends.
                                                                                           if(!gps_enabled){
                                                                                               AlertDialog.Builder builder = new AlertDialog.Builder( SplashActivity.this );
                                                                                               builder.setTitle( "موقعیت یاب" );
                                                                                               builder.setMessage( "برای موقعیت مکانی دقیق شما، لازم است موقعیت یاب خود را فعال کنید." );
                                                                                               builder.setPositiveButton( getString( R.string.ok ), new DialogInterface.OnClickListener() {

                                                                                                   @Override
                                                                                                   public void onClick(DialogInterface dialog, int which) {
                                                                                                       Intent viewIntent =
                                                                                                               new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                                                                                       // Request code 1 is never checked. onActivityResult
                                                                                                       // calls Initialize for any result, so startup goes
                                                                                                       // on after settings whether or not location was
                                                                                                       // turned on.
                                                                                                       startActivityForResult(viewIntent, 1);
                                                                                                   }

                                                                                               } );

                                                                                               builder.setNegativeButton( getString( R.string.cancel ), new DialogInterface.OnClickListener() {
                                                                                                   @Override
                                                                                                   public void onClick(DialogInterface dialog, int which) {
                                                                                                       Initialize();
                                                                                                   }
                                                                                               } );
                                                                                               // Cancelling the dialog, for example with the back
                                                                                               // key, must also continue startup, or the user would
                                                                                               // be left on the splash screen.
                                                                                               builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                                                                                                   @Override
                                                                                                   public void onCancel(DialogInterface dialog) {
                                                                                                       Initialize();
                                                                                                   }
                                                                                               } );
                                                                                               builder.show();
                                                                                           }else {
                                                                                               Initialize();
                                                                                           }
                                                                                       }
                                                                                       @Override
                                                                                       public void onAnimationRepeat(Animation animation) {
                                                                                       }
                                                                                   } );
                                                                                   img_logo.startAnimation(logoAnimation);
                                                                                   // Removing the listener after its first call keeps
                                                                                   // later layout passes from restarting the animation
                                                                                   // and running Initialize again. The API check picks
                                                                                   // the method name that exists on older releases.
                                                                                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                                                       img_logo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                                                   } else {
                                                                                       img_logo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                                                   }
                                                                               }
                                                                           });

    }


    @Override
    public void onResume() {
        super.onResume();
        // Only an empty token is replaced with the refresh token. A null token stays null.
        if (Common.device_token != null && Common.device_token.equals("")) {
            Common.device_token = Common.device_refresh_token;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code and result, including the user backing out of settings, so
        // startup always continues from here.
        Initialize();

    }

    /**
     * Both stored credentials must be non-empty for an automatic login. A missing key reads as the
     * empty default, which sends the user to LoginActivity instead.
     */
    private void Initialize(){
        if (!userPref.getString("username", "" ).isEmpty()
                && !userPref.getString( "password", "" ).isEmpty() ) {
            // The password is kept in Common so that the success branch writes the same value back
            // to preferences.
            Common.Password = userPref.getString("password", "");
            Ion.with( SplashActivity.this ).
                    load( Url.loginUrl )
                    .setBodyParameter( "username", userPref.getString( "username", "" ) )
                    .setBodyParameter( "password", userPref.getString( "password", "" ) )
                    .setBodyParameter( "app_token", Url.token_app )

                    .asString()
                    // to get the response after calling .asString(), do this (result = response)
                    .setCallback( new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {

                            // The body is parsed only when this helper returns true. On false
                            // nothing else happens in this callback, and the splash stays open.
                            boolean unhandled = Common.ShowHttpErrorMessage(SplashActivity.this, result);
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);

                            if(unhandled) {
                                try {
                                    JSONObject jsonResponse = new JSONObject( result );
                                    Log.d( "signupUrl", "signupUrl= " + jsonResponse.optString( "status" ) );
                                    // getString throws JSONException when status is absent, which
                                    // lands in the catch below and opens password recovery.
                                    if (jsonResponse.getString( "status" ).equals( "success" )) {
                                        // cabDetails is read as text and parsed again into the
                                        // array that Common keeps. user_Detail below is handled
                                        // the same way as an object.
                                        Common.CabDetail = new JSONArray( jsonResponse.getString( "cabDetails" ) );

                                        JSONObject jsonObj_user = new JSONObject( jsonResponse.getString( "user_Detail" ) );

                                        // Each field is committed synchronously through its own
                                        // editor. If a later user field is missing, getString
                                        // throws, but the fields written before it stay saved.
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString( "id", jsonObj_user.getString( "id" ) );            // User ID
                                        editor.commit();

                                        SharedPreferences.Editor editor1 = preferences.edit();
                                        editor1.putString( "name", jsonObj_user.getString( "name" ) );
                                        editor1.commit();

                                        SharedPreferences.Editor editor2 = preferences.edit();
                                        editor2.putString( "password", Common.Password);
                                        editor2.commit();

                                        SharedPreferences.Editor editor3 = preferences.edit();
                                        editor3.putString( "username", jsonObj_user.getString( "username" ) );
                                        editor3.commit();

                                        SharedPreferences.Editor editor4 = preferences.edit();
                                        editor4.putString( "mobile", jsonObj_user.getString( "mobile" ) );
                                        editor4.commit();

                                        SharedPreferences.Editor editor5 = preferences.edit();
                                        editor5.putString( "share_key", jsonObj_user.getString( "share_key" ) );
                                        editor5.commit();

                                        SharedPreferences.Editor isLogin = preferences.edit();
                                        // The login flag is stored as the string "1", not as a
                                        // boolean.
                                        isLogin.putString( "isLogin", "1" );
                                        isLogin.commit();

                                        SharedPreferences.Editor editor6 = preferences.edit();
                                        editor6.putString( "userImage", jsonObj_user.getString( "image" ) );
                                        editor6.commit();

                                        // getInt also accepts a numeric string. It throws if
                                        // wallet_amount is absent or not numeric, which routes to
                                        // recovery like any other missing field.
                                        Common.MoneyAmount = jsonObj_user.getInt("wallet_amount");

                                        Common.AppToken = jsonObj_user.getString("AppToken");

                                        Intent intent = new Intent( SplashActivity.this, HomeUserInformationActivity.class );
                                        startActivity( intent );

                                        // Finishing the splash keeps Back on the home screen from
                                        // returning here.
                                        finish();
                                    } else if (jsonResponse.getString( "status" ).equals( "failed" )) {
                                        Common.showLoginRegisterMkError( SplashActivity.this,
                                                jsonResponse.getString( "message" ) );
                                        Intent intent = new Intent( SplashActivity.this, RecoverPasswordActivity.class );
                                        startActivity( intent );
                                    }

                                } catch ( JSONException ex ) {
                                    // An unparsable body or a missing key also opens recovery
                                    // without finishing the splash.
                                    Intent intent = new Intent( SplashActivity.this, RecoverPasswordActivity.class );
                                    startActivity( intent );
                                }
                            }
                        }
                    } );
        }else {
            // With no saved credentials the user goes to the login screen, and the splash is
            // removed from the back stack.
            Intent intent = new Intent( SplashActivity.this, LoginActivity.class );
            startActivity( intent );
            finish();
        }
    }
    /**
     * Assigned in onCreate before the layout listener is added, so the listener can read it when
     * the first layout pass arrives.
     */
    private ImageView img_logo;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets its interceptors process every view this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
