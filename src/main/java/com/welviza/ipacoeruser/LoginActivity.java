/*
 * Verifies a mobile number by SMS code and logs the user in. On creation it sends a code to the
 * number held in Common.Mobile, or redirects to RecoverPasswordActivity when that is empty. The
 * sign-in button posts the number and the numeric code to the login endpoint. On a "success" reply
 * it saves the user's details to default SharedPreferences and Common, then opens
 * HomeUserInformationActivity. sendsms and the resend link both restart a 60-second countdown
 * through resendsms, and onDestroy cancels it.
 */
package com.welviza.ipacoeruser;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;
import com.victor.loading.rotate.RotateLoading;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText edit_username, edit_password;
    Button bt_signin;
    RelativeLayout rlMainView;
    TextView tvTitle;
    LinearLayout layout_login_main;
    Typeface Roboto_Bold, OpenSans_Bold, OpenSans_Regular, regularRoboto;
    Dialog ProgressDialog;
    RotateLoading cusRotateLoading;
    TextView txt_sign_in_logo, txt_resend_sms;
    /**
     * Set to 59 at each countdown start and decremented on every tick, but the label it is written
     * to is overwritten in the same tick by the seconds-remaining text.
     */
    int counter;
    /**
     * The single live countdown for the resend link; resendsms cancels it before replacing it, and
     * onDestroy cancels it.
     */
    CountDownTimer timer;
    Common common = new Common();
    /**
     * Chooses the sign-in action: 0 stores the typed number and sends a new code, 1 logs in; it
     * starts at 1 and this class never assigns it again.
     */
    int state = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        rlMainView = findViewById(R.id.rlMainView);
        tvTitle = findViewById(R.id.tvTitle);
        layout_login_main = findViewById(R.id.layout_login_main);
        edit_username = findViewById(R.id.edit_username);
        edit_password = findViewById(R.id.edit_password);
        edit_password.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit_password.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Limits typed characters to the ten digits, so the masked code field can only hold a
        // number.
        DigitsKeyListener keyListener = DigitsKeyListener.getInstance("1234567890");
        edit_password.setKeyListener(keyListener);
        bt_signin = findViewById(R.id.btnSignIn);
        Button bt_tv_register = findViewById(R.id.btnSignUp);
        TextView txt_forgot_pass = findViewById(R.id.txt_forgot_pass);
        txt_sign_in_logo = findViewById(R.id.txt_sign_in_logo);
        // Full-screen translucent dialog that the user cannot dismiss; the SMS callback cancels it
        // and stops its spinner.
        ProgressDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        ProgressDialog.setContentView(R.layout.custom_progress_dialog);
        ProgressDialog.setCancelable(false);
        cusRotateLoading = ProgressDialog.findViewById(R.id.rotateloading_register);
        // All four typefaces are loaded from the same asset file, so bold and regular text look
        // the same.
        OpenSans_Bold = Typeface.createFromAsset(getAssets(), "fonts/s.ttf");
        OpenSans_Regular = Typeface.createFromAsset(getAssets(), "fonts/s.ttf");
        regularRoboto = Typeface.createFromAsset(getAssets(), "fonts/s.ttf");
        Roboto_Bold = Typeface.createFromAsset(getAssets(), "fonts/s.ttf");
        edit_username.setTypeface(OpenSans_Regular);
        edit_password.setTypeface(OpenSans_Regular);
        bt_signin.setTypeface(Roboto_Bold);
        txt_sign_in_logo.setTypeface(Roboto_Bold);
        // Prefills the number the code is sent to, so the user normally only types the code.
        edit_username.setText(Common.Mobile);
        txt_resend_sms = findViewById(R.id.txt_resend_sms);
        // Resending is blocked while the countdown runs, because each tick marks this link
        // unclickable; onFinish makes it clickable again.
        txt_resend_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendsms();
            }
        });

        // With no stored number there is nothing to text, so the user goes to
        // RecoverPasswordActivity; return skips the automatic SMS and all the listeners below.
        if(Common.Mobile.isEmpty())
        {
            Intent intent = new Intent(this, RecoverPasswordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // Requests a code as soon as the screen opens, which also starts the resend countdown.
        sendsms();

        TextView tv_accept = findViewById(R.id.tv_accept);
        tv_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(Url.term));
                startActivity(intent);
            }
        });
        bt_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edit_username.getText().toString().trim().length() == 0) {
                    Common.showMKPanelError(LoginActivity.this,
                            getResources().getString(R.string.please_enter_mobile), rlMainView,tvTitle, regularRoboto);

                } else {
                    if(state == 0)
                    {
                       Common.Mobile = edit_username.getText().toString();
                        randomString(5);
                        sendsms();
                    }
                    else if(state == 1)
                    {
                        if (edit_username.getText().toString().trim().length() == 0) {
                            Common.showMKPanelError(LoginActivity.this,
                                    getResources().getString(R.string.please_enter_mobile), rlMainView,tvTitle, regularRoboto);
                        } else if (edit_password.getText().toString().trim().length() == 0) {
                            Common.showMKPanelError(LoginActivity.this,
                                    getResources().getString(R.string.please_enter_password), rlMainView,tvTitle, regularRoboto);

                        } else {
                            // Length is checked after trimming: "1234" gets the password_length
                            // error, while "12345" and anything up to 32 digits goes on to the
                            // network check.
                            if (edit_password.getText().toString().trim().length() >= 5 && edit_password.getText().toString().trim().length() <= 32) {
                                if (Common.isNetworkAvailable(LoginActivity.this)) {
                                    final String username = edit_username.getText().toString().trim();
                                    // The chained assignment also keeps the trimmed code in
                                    // Common.Password, which the success branch saves to
                                    // preferences.
                                    final String pass = Common.Password = edit_password.getText().toString().trim();
                                    Common.Mobile = edit_username.getText().toString().trim();
                                    try {
                                        // Asynchronous form POST of number, code and app token;
                                        // the callback decides whether login succeeded.
                                        Ion.with(LoginActivity.this)
                                                .load(Url.loginUrl)
                                                .setBodyParameter("username", username)
                                                .setBodyParameter("password", pass)
                                                .setBodyParameter("app_token",Url.token_app)
                                                .asString()
                                                .setCallback(new FutureCallback<String>() {
                                                    @Override
                                                    public void onCompleted(Exception e, String result) {
                                                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                                                        // A null or empty result counts as a failed request
                                                        // and shows the connection notice rather than a
                                                        // parse error.
                                                        if (result != null && !result.isEmpty()) {
                                                            try {
                                                                // The response carries the session token, so only its size is logged
                                                                Log.d("result", "result length = " + result.length());
                                                                JSONObject response = new JSONObject(result);

                                                                // A missing status, cabDetails or user_Detail field
                                                                // throws JSONException and is caught below as a
                                                                // generic error.
                                                                if (response.getString("status").equals("success")) {
                                                                    // cabDetails arrives as a string containing JSON and
                                                                    // is parsed into an array held in Common.
                                                                    Common.CabDetail = new JSONArray(response.getString("cabDetails"));

                                                                    JSONObject userData = new JSONObject(response.getString("user_Detail"));
                                                                    // Each key is committed separately and
                                                                    // synchronously. If a user_Detail field is missing,
                                                                    // the keys written before it stay saved, and isLogin
                                                                    // is left unset when the failure comes before it.
                                                                    SharedPreferences.Editor id = sp.edit();
                                                                    id.putString("id", userData.getString("id"));
                                                                    id.commit();
                                                                    SharedPreferences.Editor name = sp.edit();
                                                                    name.putString("name", userData.getString("name"));
                                                                    name.commit();
                                                                    SharedPreferences.Editor password = sp.edit();
                                                                    password.putString("password", Common.Password);
                                                                    password.commit();
                                                                    SharedPreferences.Editor user = sp.edit();
                                                                    user.putString("username", Common.Mobile);
                                                                    user.commit();
                                                                    SharedPreferences.Editor mobile = sp.edit();
                                                                    mobile.putString("mobile", userData.getString("mobile"));
                                                                    mobile.commit();
                                                                    SharedPreferences.Editor share_key = sp.edit();
                                                                    share_key.putString("share_key", userData.getString("share_key"));
                                                                    share_key.commit();
                                                                    SharedPreferences.Editor isLogin = sp.edit();
                                                                    isLogin.putString("isLogin", "1");
                                                                    isLogin.commit();
                                                                    SharedPreferences.Editor userImage = sp.edit();
                                                                    userImage.putString("userImage", userData.getString("image"));
                                                                    userImage.commit();
                                                                    // Wallet amount must be an integer-compatible value,
                                                                    // or getInt throws. AppToken is kept in Common and
                                                                    // sent as app_token by later requests, for example
                                                                    // by MessagesActivity.
                                                                    Common.MoneyAmount = userData.getInt("wallet_amount");
                                                                    Common.AppToken=userData.getString("AppToken");
                                                                    Common.setDevice_token(LoginActivity.this);

                                                                    Toast.makeText(LoginActivity.this, "تبریک می گم ورود با موفقت انجام شده و در حال وارد شدن هستید.", Toast.LENGTH_LONG).show();
                                                                    Intent intent = new Intent(LoginActivity.this, HomeUserInformationActivity.class);
                                                                    // Clears activities above the home screen in the
                                                                    // task so that back does not return to this login
                                                                    // screen.
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    startActivity(intent);

                                                                    finish();
                                                                } else if (response.getString("status").equals("failed")) {
                                                                    Log.d("signupUrl", "signupUrl status = " + response.getString("status"));
                                                                    Common.showLoginRegisterMkError(LoginActivity.this, response.getString("message"));
                                                                }


                                                            } catch (JSONException ee) {
                                                                Log.d("signupUrl", "signupUrl error = " + ee.getMessage());
                                                                Common.showLoginRegisterMkError(LoginActivity.this, "خطایی رخ داده است لطفا دوباره امتحان کنید");
                                                                ee.printStackTrace();
                                                            }

                                                        } else {
                                                            Common.showInternetInfo(LoginActivity.this, "");
                                                        }
                                                    }
                                                });

                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                        Log.d("signupUrl", "signupUrl error = " + ee.toString());

                                    }
                                } else {
                                    // No network: nothing is sent and the connection notice is
                                    // shown.
                                    Common.showInternetInfo(LoginActivity.this, "");

                                }
                            } else {

                                Common.showMKPanelError(LoginActivity.this,
                                        getResources().getString(R.string.password_length), rlMainView,tvTitle, regularRoboto);
                            }
                        }
                    }
                }
            }
        });

        bt_tv_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), RecoverPasswordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_fade_in, R.anim.anim_null);
            }
        });

        txt_forgot_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), RecoverPasswordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_fade_in, R.anim.anim_null);
            }
        });
        layout_login_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hides the error panel on a tap, only when it is showing and the activity is not
                // closing.
                if (rlMainView.getVisibility() == View.VISIBLE && !isFinishing()) {
                    // Moves the panel up by 100 times its own height over 10 ms, and fillAfter
                    // keeps it there; the end callback then sets it to GONE.
                    TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -100f);
                    animation.setDuration(10);
                    animation.setFillAfter(true);
                    rlMainView.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            rlMainView.setVisibility(View.GONE);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }
        });
        // Hooks the error panel to the username field through Common; its behaviour is defined
        // there.
        Common.ValidationGone(LoginActivity.this,rlMainView,edit_username);
    }
    /**
     * Builds a string of len characters, each one independently picked from the ten digits by
     * SecureRandom; for example, len 5 gives something like "40718". For len 0 it returns an empty
     * string.
     */
    String randomString(int len){
        final String AB = "0123456789";
        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder(len);
        for(int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }
    /**
     * Restarts the countdown before the request, so the link is locked even if sending fails. It
     * then posts Common.Mobile with sendtype "user"; the timeout is 60*60*1000 = 3,600,000 ms, one
     * hour.
     */
    void sendsms()
    {
        resendsms();
        Ion.with(this)
                .load(Url.SendSMS)
                .setTimeout(60 * 60 * 1000)
                .setBodyParameter("mobile", Common.Mobile)
                .setBodyParameter("sendtype", "user")
                .setBodyParameter("app_token",Url.token_app)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.e("img_pickup_add", result + "==" + e);
                        // The dialog and spinner are stopped on every outcome, before the result
                        // is checked.
                        ProgressDialog.cancel();
                        cusRotateLoading.stop();
                        // Only a null result counts as failure; any non-null reply, whatever its
                        // content, shows the "sent" toast.
                        if (result == null) {
                            Common.showInternetInfo(LoginActivity.this, "");
                            return;
                        }
                        Toast.makeText(LoginActivity.this,"اس ام اس ارسال شد",Toast.LENGTH_SHORT).show();
                    }
                });
    }
    /**
     * Starts a 60,000 ms countdown ticking each 1,000 ms. The label shows whole seconds left, for
     * example 45,300 ms remaining shows 45.
     */
    void resendsms()
    {
        counter = 59;
        // Without the cancel, an earlier timer would keep ticking and both would write to the same
        // label.
        if (timer != null) timer.cancel();
        timer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                txt_resend_sms.setClickable(false);
                txt_resend_sms.setText(String.valueOf(counter));

                txt_resend_sms.setText((int)(millisUntilFinished / 1000) + "  ثانیه برای ارسال کد مجدد ");
                counter--;
            }
            public void onFinish() {
                txt_resend_sms.setText("Finished");
                // Replaces the "Finished" text set just above with the resend prompt and
                // re-enables the link.
                txt_resend_sms.setText("ارسال دوباره کد تایید");
                txt_resend_sms.setClickable(true);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so its callbacks do not touch views after the activity is destroyed.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }
}
