/*
 * Runs the sign-up screen: it collects a name, an optional coupon code and a digits-only password
 * typed twice, and requires the terms box to be ticked. A tap on the button checks the network,
 * waits 50 ms, validates the form and then posts it with Ion to Url.signupUrl. On success the
 * reply's user record is saved to the default SharedPreferences and copied into Common's static
 * fields, and HomeActivity replaces this screen. The screen relies on state set before it opens:
 * Common.UserName and Common.Mobile, and an intent extra named "code". It also writes Common.Name,
 * Common.Password, Common.CabDetail, Common.MoneyAmount and Common.AppToken for later screens.
 */
package com.welviza.ipacoeruser;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;
import com.victor.loading.rotate.RotateLoading;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view and dialog fields are filled once in onCreate and then read from the click handler, the
 * network callback and the validation method, so onCreate must run before any of them.
 */
public class RegisterActivity extends AppCompatActivity {

    TextView tv_mobile_title, tv_mobile_value;
    EditText edit_name, edit_reagent_code, edit_password, edit_repeat_password;
    CheckBox accept;
    Button signup_btn;
    TextView tvTitle;
    Typeface OpenSans_Regular, regularRoboto, Roboto_Bold;
    Dialog ProgressDialog;
    RotateLoading cusRotateLoading;

    RelativeLayout rlMainView, layout_info_panel;
    TextView subtitle,tv_accept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // A full-screen translucent dialog serves as a blocking spinner while the request runs; it
        // is not cancelable, so the user cannot dismiss it, and each handled reply path below
        // cancels it and stops the spinner.
        ProgressDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        ProgressDialog.setContentView(R.layout.custom_progress_dialog);
        ProgressDialog.setCancelable(false);
        cusRotateLoading = ProgressDialog.findViewById(R.id.rotateloading_register);

        layout_info_panel = findViewById(R.id.layout_info_panel);
        subtitle = findViewById(R.id.subtitle);


        // All three typeface fields load the same asset file, so the bold and regular fields
        // render identically.
        OpenSans_Regular = Typeface.createFromAsset(RegisterActivity.this.getAssets(), "fonts/IRANSansMobile.ttf");
        regularRoboto = Typeface.createFromAsset(RegisterActivity.this.getAssets(), "fonts/IRANSansMobile.ttf");
        Roboto_Bold = Typeface.createFromAsset(RegisterActivity.this.getAssets(), "fonts/IRANSansMobile.ttf");


        signup_btn = findViewById(R.id.signup_btn);

        accept = findViewById(R.id.accept);
        tv_accept = findViewById(R.id.tv_accept);

        edit_name = findViewById(R.id.edit_name);
        edit_reagent_code = findViewById(R.id.edit_reagent_code);
        edit_password = findViewById(R.id.edit_password);
        // Passwords are numeric only
        edit_password.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // One digits-only listener instance is shared by both password fields; it accepts only the
        // keys 0 to 9, which together with the numeric input type keeps letters out of the
        // password.
        DigitsKeyListener number_listener = DigitsKeyListener.getInstance("1234567890");
        edit_password.setKeyListener(number_listener);
        edit_repeat_password = findViewById(R.id.edit_repeat_password);
        edit_repeat_password.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit_repeat_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        edit_repeat_password.setKeyListener(number_listener);

        tv_mobile_title = findViewById(R.id.tv_mobile_title);
        tv_mobile_value = findViewById(R.id.tv_mobile_value);

        rlMainView = findViewById(R.id.rlMainView);
        tvTitle = findViewById(R.id.tvTitle);


        edit_name.setTypeface(OpenSans_Regular);
        edit_reagent_code.setTypeface(OpenSans_Regular);
        edit_password.setTypeface(OpenSans_Regular);
        edit_repeat_password.setTypeface(OpenSans_Regular);
        tv_mobile_title.setTypeface(Roboto_Bold);
        tv_mobile_value.setTypeface(Roboto_Bold);
        // Shows the mobile number that an earlier step stored in Common.Mobile; it is not editable
        // here.
        tv_mobile_value.setText(Common.Mobile);

        tv_accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the terms address in whatever app handles ACTION_VIEW for it, usually a
                // browser.
                intent.setData(Uri.parse(Url.term));
                startActivity(intent);
            }
        });

        signup_btn.setTypeface(Roboto_Bold);
        signup_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connectivity check runs before validation, so with no network the user sees
                // the internet notice even if the form is also invalid.
                if (Common.isNetworkAvailable(RegisterActivity.this)) {
                    // The Handler is created on the main thread inside the click, so validation
                    // and the request start there 50 ms later.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (ValidateRegisteration()) {
                                // Common.Name and Common.Password are set before the request
                                // because its body parameters read them, and the success branch
                                // later saves Common.Password.
                                Common.Name = edit_name.getText().toString();
                                Common.Password = edit_password.getText().toString();
                                ProgressDialog.show();
                                cusRotateLoading.start();

                                // Sends a form-encoded POST. The username comes from
                                // Common.UserName, not from a field on this screen. The coupon
                                // code is trimmed. "code" is the extra passed by the launching
                                // screen; it is null if that screen did not supply it.
                                Ion.with(RegisterActivity.this).load(Url.signupUrl).setBodyParameter("username", Common.UserName).setBodyParameter("password", Common.Password).setBodyParameter("name", Common.Name).setBodyParameter("keycoupon", edit_reagent_code.getText().toString().trim()).setBodyParameter("code", getIntent().getStringExtra("code")).setBodyParameter("app_token", Url.token_app).asString().setCallback(new FutureCallback<String>() {
                                    @Override
                                    public void onCompleted(Exception e, String result) {

                                        SharedPreferences preferences_pref = PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this);
                                        Log.d("signupUrl", "signupUrl result= " + result);
                                        // A null result means the request produced no body; the
                                        // exception argument is not examined, and every such case
                                        // is shown as an internet problem.
                                        if (result == null) {
                                            ProgressDialog.cancel();
                                            cusRotateLoading.stop();
                                            Common.showInternetInfo(RegisterActivity.this, "");
                                            return;
                                        }
                                        try {

                                            JSONObject jsonObject = new JSONObject(result);
                                            Log.d("signupUrl", "signupUrl two= " + jsonObject);
                                            // getString throws JSONException when "status" is
                                            // missing, which sends control to the catch block
                                            // below.
                                            if (jsonObject.getString("status").equals("success")) {

                                                // "cabDetails" and "user_Detail" are read as strings
                                                // and parsed again as JSON arrays; only the first
                                                // user entry is used, and an empty array throws
                                                // JSONException.
                                                Common.CabDetail = new JSONArray(jsonObject.getString("cabDetails"));

                                                JSONArray jsonArray_user_Detail = new JSONArray(jsonObject.getString("user_Detail"));
                                                JSONObject jsonObject_user_Detail = jsonArray_user_Detail.getJSONObject(0);


                                                // Each preference is written through its own editor
                                                // with a synchronous commit(). If a later getString
                                                // fails, keys committed before it stay saved, and
                                                // the catch block then shows the error.
                                                SharedPreferences.Editor editor_id = preferences_pref.edit();
                                                editor_id.putString("id", jsonObject_user_Detail.getString("id"));
                                                editor_id.commit();

                                                SharedPreferences.Editor editor_name = preferences_pref.edit();
                                                editor_name.putString("name", jsonObject_user_Detail.getString("name"));
                                                editor_name.commit();

                                                SharedPreferences.Editor editor_password = preferences_pref.edit();
                                                editor_password.putString("password", Common.Password);
                                                editor_password.commit();

                                                SharedPreferences.Editor editor_username = preferences_pref.edit();
                                                editor_username.putString("username", jsonObject_user_Detail.getString("username"));
                                                editor_username.commit();

                                                SharedPreferences.Editor editor_mobile = preferences_pref.edit();
                                                editor_mobile.putString("mobile", jsonObject_user_Detail.getString("mobile"));
                                                editor_mobile.commit();

                                                SharedPreferences.Editor editor_email = preferences_pref.edit();
                                                editor_email.putString("email", jsonObject_user_Detail.getString("email"));
                                                editor_email.commit();

                                                SharedPreferences.Editor editor_isLogin = preferences_pref.edit();
                                                // The string "1" under "isLogin" marks the device as
                                                // signed in for later launches.
                                                editor_isLogin.putString("isLogin", "1");
                                                editor_isLogin.commit();

                                                SharedPreferences.Editor editor_userImage = preferences_pref.edit();
                                                editor_userImage.putString("userImage", jsonObject_user_Detail.getString("image"));
                                                editor_userImage.commit();

                                                // getInt throws if wallet_amount is missing or not
                                                // numeric; by then every preference above, including
                                                // isLogin, is already committed.
                                                Common.MoneyAmount = jsonObject_user_Detail.getInt("wallet_amount");
                                                Common.AppToken = jsonObject_user_Detail.getString("AppToken");

                                                Toast.makeText(RegisterActivity.this, getResources().getString(R.string.register_success), Toast.LENGTH_LONG).show();
                                                // After a 100 ms delay the dialog closes and
                                                // HomeActivity starts; finish() removes this screen
                                                // so Back does not return to the form.
                                                new Handler().postDelayed(new Runnable() {
                                                    public void run() {
                                                        ProgressDialog.cancel();
                                                        cusRotateLoading.stop();
                                                        Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                }, 100);
                                            } else if (jsonObject.getString("status").equals("failed")) {
                                                Log.d("signupUrl", "signupUrl status = " + jsonObject.getString("status"));
                                                ProgressDialog.cancel();
                                                cusRotateLoading.stop();
                                                // A "failed" status shows the server's own message
                                                // text to the user.
                                                Common.showLoginRegisterMkError(RegisterActivity.this, jsonObject.getString("message"));
                                            }
                                        } catch (JSONException e2) {
                                            Log.d("signupUrl", "signupUrl error = " + e2.getMessage());
                                            e2.printStackTrace();
                                            ProgressDialog.cancel();
                                            cusRotateLoading.stop();
                                            // Parse errors show a fixed message instead of the
                                            // server's reply.
                                            Common.showLoginRegisterMkError(RegisterActivity.this, "خطایی رخ داده است لطفا دوباره امتحان کنید");
                                        }
                                    }
                                });

                            }
                        }
                    }, 50);
                } else {
                    Common.showInternetInfo(RegisterActivity.this,"");
                }
            }
        });
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing its message and
     * focusing a field; it returns true only when every check passes. For example, name "Ali"
     * fails the second check because 3 < 4. Password "12345" with repeat "12345" passes the empty
     * checks but fails the length check because 5 < 6.
     */
    private boolean ValidateRegisteration() {
        if (edit_name.getText().toString().trim().length() == 0) {
            Common.showMKPanelError(RegisterActivity.this, getResources().getString(R.string.please_enter_name), rlMainView, tvTitle, regularRoboto);
            edit_name.requestFocus();
            return false;
        } else if (edit_name.getText().toString().trim().length() < 4) {
            // This check alone uses the animated info panel; the others use
            // Common.showMKPanelError with the main layout and title.
            LayoutEnimation(R.color.dialog_error_color, getResources().getString(R.string.please_min_name));
            edit_name.requestFocus();
            return false;
        } else if (edit_password.getText().toString().trim().length() == 0) {
            Common.showMKPanelError(RegisterActivity.this, getResources().getString(R.string.please_enter_password), rlMainView, tvTitle, regularRoboto);
            edit_password.requestFocus();
            return false;
        } else if (edit_repeat_password.getText().toString().trim().length() == 0) {
            Common.showMKPanelError(RegisterActivity.this, getResources().getString(R.string.please_enter_password), rlMainView, tvTitle, regularRoboto);
            edit_repeat_password.requestFocus();
            return false;
        } else if (edit_password.getText().toString().trim().length() < 6 || edit_password.getText().toString().trim().length() > 32) {
            Common.showMKPanelError(RegisterActivity.this, getResources().getString(R.string.password_length), rlMainView, tvTitle, regularRoboto);
            edit_password.requestFocus();
            return false;
        } else if (!accept.isChecked()) {
            Common.showMKPanelError(RegisterActivity.this, "شرایط و قوانین را حتما باید پذیرفته شود", rlMainView, tvTitle, regularRoboto);
            edit_password.requestFocus();
            return false;
        } else if (!edit_password.getText().toString().trim().equals(edit_repeat_password.getText().toString().trim())) {
            Common.showMKPanelError(RegisterActivity.this, getResources().getString(R.string.password_confirm), rlMainView, tvTitle, regularRoboto);
            edit_password.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows the message in the info panel and slides it in. The panel is later hidden by setting
     * its alpha to 0 while it stays VISIBLE, so onAnimationStart must set alpha back to 1 or a
     * second message would stay invisible.
     */
    public void LayoutEnimation(int color, String message) {
        if (layout_info_panel.getVisibility() == View.GONE) {
            layout_info_panel.setVisibility(View.VISIBLE);
        }
        subtitle.setText(message);

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_map);
        layout_info_panel.startAnimation(animation);

        // Fill-after keeps the panel at the animation's final position instead of snapping back
        // when the slide ends.
        animation.setFillAfter(true);
        animation.setDuration(2000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                layout_info_panel.setAlpha(1.0f);
                if (layout_info_panel.getVisibility() == View.GONE) {
                    layout_info_panel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animation.cancel();
                // The panel stays readable for one more second after the slide ends, then becomes
                // fully transparent.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        layout_info_panel.setAlpha(0.0f);
                    }
                }, 1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Wrapping the base context lets ViewPump's inflation interceptors process this activity's
     * views as they are inflated.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
