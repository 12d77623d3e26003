/*
 * Handles the screen where the user types the one-time code received by SMS. On creation it asks
 * the server to send the SMS when Common reports the permissions granted, and starts a 60-second
 * countdown that keeps the resend link disabled. A successful send restarts the countdown. Submit
 * needs a non-empty code and a network, then after 50 ms branches on the "ActivityName" extra. The
 * sign-up, change-mobile and login flows pass the code to RegisterActivity. The change-password
 * flow requires a new password and posts it with the code to the change-password service, opening
 * LoginActivity on success. The timer field is shared by resendsms and onDestroy.
 */
package com.welviza.ipacoeruser;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONException;
import org.json.JSONObject;

public class OneTimePasswordActivity extends AppCompatActivity {


    /**
     * Set from the launching intent; it is compared to exact strings to decide whether the
     * password field is shown and which branch Submit takes.
     */
    String ActivityName = "";
    RelativeLayout rlMainView;
    TextView tvTitle;
    Typeface regularRoboto;
    Typeface Roboto_Bold;
    TextView txt_resend_sms;
    Button submit_button;
    EditText edit_one_time_pass;
    EditText edit_pass;
    Dialog ProgressDialog;
    RotateLoading cusRotateLoading;

    /**
     * Decremented on every tick, but the text shown comes from millisUntilFinished, not from this
     * value.
     */
    int counter;
    /**
     * Holds the one live countdown; resendsms cancels and replaces it, and onDestroy cancels it so
     * no tick touches views after the activity is gone.
     */
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_time_password);

        ActivityName = getIntent().getStringExtra("ActivityName");
        //Initialize the relative layout
        rlMainView = findViewById(R.id.rlMainView);

        tvTitle = findViewById(R.id.tvTitle);
        regularRoboto = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        Roboto_Bold = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");

        ProgressDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        ProgressDialog.setContentView(R.layout.custom_progress_dialog);
        // Unlike a blocking dialog, this one can be dismissed by the user.
        ProgressDialog.setCancelable(true);
        cusRotateLoading = ProgressDialog.findViewById(R.id.rotateloading_register);


        // The first SMS goes out only when Common reports the permissions granted; otherwise the
        // user must wait for the countdown and use the resend link.
        if (Common.checkAndRequestPermissions(this))
        {
            sendsms();
        }

        edit_one_time_pass = findViewById(R.id.edit_one_time_pass);
        txt_resend_sms = findViewById(R.id.txt_resend_sms);
        edit_pass = findViewById(R.id.edit_pass);

        edit_one_time_pass.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit_one_time_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        String digits = "1234567890";
        DigitsKeyListener digit = DigitsKeyListener.getInstance(digits);
        edit_one_time_pass.setKeyListener(digit);

        submit_button = findViewById(R.id.txtSubmit);
        submit_button.setTypeface(Roboto_Bold);

        // The new-password field is made visible only in the change-password flow.
        if (ActivityName.equals("ChangePassword")) {
            edit_pass.setVisibility(View.VISIBLE);
        }

        //If te user press the resend sms button
        txt_resend_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendsms();
            }
        });

        //If the user press the Submit button
        submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //If the code field is empty
                if (edit_one_time_pass.getText().toString().trim().length() == 0) {
                    Common.showMkError(OneTimePasswordActivity.this, getResources().getString(R.string.one_time_pass_val));
                }

                //The server checks the code: sign-up sends it with the new user, change password with the new password
                else
                {
                    if (Common.isNetworkAvailable(OneTimePasswordActivity.this)) {
                        // Posts the branching to the main thread with a 50 ms delay; each branch
                        // reads the field values when it runs, not when the button was pressed.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //If the Call Linked From Sign Up Page
                                if (ActivityName.equals("SighnUp")) {
                                    // The sign-up, change-mobile and login branches do the same
                                    // thing: they forward the trimmed code in the "code" extra to
                                    // RegisterActivity.
                                    Intent i = new Intent(OneTimePasswordActivity.this, RegisterActivity.class);
                                    i.putExtra("code", edit_one_time_pass.getText().toString().trim());
                                    startActivity(i);

                                }
                                //If the Call Linked From Edit Profile Page
                                else if (ActivityName.equals("ChangeMobile")) {
                                    Intent i = new Intent(OneTimePasswordActivity.this, RegisterActivity.class);
                                    i.putExtra("code", edit_one_time_pass.getText().toString().trim());
                                    startActivity(i);
                                }
                                //If the Call Linked From Login Page
                                else if (ActivityName.equals("Login")) {
                                    Intent i = new Intent(OneTimePasswordActivity.this, RegisterActivity.class);
                                    i.putExtra("code", edit_one_time_pass.getText().toString().trim());
                                    startActivity(i);
                                }
                                //If the Call Linked From Change Password Page
                                else if (ActivityName.equals("ChangePassword")) {
                                    if (edit_pass.getText().toString().trim().length() == 0) {
                                        //Error Message
                                        Common.showMkError(OneTimePasswordActivity.this ,"لطفا پسورد جدید را وارد نمایید" );
                                    }else{
                                        // The code is trimmed but the password is sent exactly as
                                        // typed.
                                        checkforgetcode(edit_one_time_pass.getText().toString().trim() , edit_pass.getText().toString());
                                    }
                                }
                            }
                        },50);

                    } else {
                        // Closes the dialog if it is open, then shows the no-internet notice.
                        ProgressDialog.cancel();
                        cusRotateLoading.stop();
                        Common.showInternetInfo(OneTimePasswordActivity.this, "");
                    }

                }

            }
        });

        // Starts the countdown at once whether or not an SMS was requested, so the resend link
        // stays disabled for the first 60 seconds.
        resendsms();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    //Ask the server to make a one-time code and send it by SMS
    void sendsms() {
        // The timeout is 60 × 60 × 1000 = 3,600,000 ms, one hour; the token comes from
        // Url.token_app, and the type is fixed as "user".
        Ion.with(OneTimePasswordActivity.this).load(Url.SendSMS)
                .setTimeout(60 * 60 * 1000)
                .setBodyParameter("mobile", Common.Mobile)
                .setBodyParameter("type", "user")
                .setBodyParameter("app_token", Url.token_app)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.e("img_pickup_add", result + "==" + e);
                        ProgressDialog.cancel();
                        cusRotateLoading.stop();
                        // A null result means the request failed; the callback stops before
                        // restarting the countdown, so the link keeps its current state.
                        if (result == null) {
                            Common.showInternetInfo(OneTimePasswordActivity.this, "");
                            return;
                        }
                        // After a send, the countdown restarts and the link is locked again for 60
                        // seconds.
                        resendsms();
                        Toast.makeText(OneTimePasswordActivity.this, "اس ام اس ارسال شد", Toast.LENGTH_SHORT).show();


                    }
                });
    }

    //Counter of 1  minute on text box
    void resendsms() {

        counter = 59;
        if (timer != null) timer.cancel();
        // Runs for 60,000 ms and ticks every 1,000 ms; a tick at 45,000 ms left shows 45, and the
        // first tick shows 59.
        timer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Set on every tick so the link cannot be pressed while the countdown runs.
                txt_resend_sms.setClickable(false);
                txt_resend_sms.setText(String.valueOf(counter));
                txt_resend_sms.setText((millisUntilFinished / 1000) + "  " + "ثانیه برای ارسال کد مجدد ");
                counter--;
            }

            // The second setText replaces the first, so the link ends with the resend label and
            // becomes clickable again.
            public void onFinish() {
                txt_resend_sms.setText("Finished");
                txt_resend_sms.setText("ارسال دوباره کد تایید");
                txt_resend_sms.setClickable(true);

            }
        }.start();

    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled before the activity's own teardown.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    //Send the code and the new password to the change password service
    void checkforgetcode(String code, String password) {
        Ion.with(OneTimePasswordActivity.this).load(Url.ChangePassword)
                .setTimeout(60 * 60 * 1000)
                .setBodyParameter("mobile", Common.Mobile)
                .setBodyParameter("code", code)
                .setBodyParameter("password", password)
                .setBodyParameter("app_token", Url.token_app)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.e("ChangePassword", result + "==" + e);
                        // When Common's check returns false, the callback stops without parsing
                        // the reply.
                        if (!Common.ShowHttpErrorMessage(OneTimePasswordActivity.this, result)) return;
                        try {
                            JSONObject response = new JSONObject(result);
                            // Only a "status" string equal to "true" counts as success; otherwise
                            // the server's "message" is shown, and optString gives an empty string
                            // when that key is absent.
                            if (!response.getString("status").equals("true")) {
                                Common.showMkError(OneTimePasswordActivity.this, response.optString("message"));
                                return;
                            }
                        } catch (JSONException ex) {
                            Common.showMkError(OneTimePasswordActivity.this, "خطایی رخ داده است لطفا دوباره امتحان کنید");
                            return;
                        }

                        Toast.makeText(OneTimePasswordActivity.this, "پسورد شما با موفقیت تغییر کرد.", Toast.LENGTH_SHORT).show();

                        // On success it opens the login screen; this activity is not finished
                        // here.
                        Intent intent = new Intent(OneTimePasswordActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                });
    }


}
