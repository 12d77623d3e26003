/*
 * Lets the user set a new numeric password by typing it twice, then sends it to the
 * change-password service. A click on the change button runs its checks in a fixed order: both
 * fields filled, both at least six characters after trimming, the two values equal, then the
 * network available. Only when all four pass does it post the app token, the mobile number held in
 * Common and the password with Ion, showing a blocking progress dialog until the callback runs. On
 * a reply whose status is "true" it blanks the username and password stored in the default shared
 * preferences.
 */
package com.welviza.ipacoeruser;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;
import com.victor.loading.rotate.RotateLoading;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class NewPasswordActivity extends AppCompatActivity {
    Typeface regularRoboto , Roboto_Bold;

    RotateLoading cusRotateLoading;
    /**
     * Full-screen translucent dialog that holds the spinner; it is shown just before the request
     * and closed only from the Ion callback.
     */
    Dialog ProgressDialog;

    TextView txt_change_password;
    EditText edt_change_password, edt_change_password_confirm;
    Button layout_change_password;
    RelativeLayout layout_back_arrow;

    /**
     * Default shared preferences; the "username" and "password" keys are set to empty after a
     * successful change.
     */
    SharedPreferences userPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);

        ProgressDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        ProgressDialog.setContentView(R.layout.custom_progress_dialog);
        // Not cancelable, so the user cannot dismiss the spinner while the request runs; the
        // callback is the only place that closes it.
        ProgressDialog.setCancelable(false);
        // The spinner lives in the dialog's layout, so it must be looked up on the dialog and not
        // on the activity.
        cusRotateLoading = ProgressDialog.findViewById(R.id.rotateloading_register);

        userPref = PreferenceManager.getDefaultSharedPreferences(this);

        regularRoboto = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        Roboto_Bold = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");


        txt_change_password = findViewById(R.id.txt_change_password);
        txt_change_password.setTypeface(Roboto_Bold);

        /*
          *Back Button of Activity
         */

        layout_back_arrow = findViewById(R.id.layout_back_arrow);
        layout_back_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        /**
         * password input boxes accept digits only
         */

        String digits = "1234567890";
        // One listener instance is shared by both password fields and limits typed characters to 0
        // to 9.
        DigitsKeyListener digit = DigitsKeyListener.getInstance(digits);

        edt_change_password = findViewById(R.id.edt_change_password);
        edt_change_password.setTypeface(regularRoboto);
        edt_change_password.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Masks the typed digits in the field.
        edt_change_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        edt_change_password.setKeyListener(digit);

        edt_change_password_confirm = findViewById(R.id.edt_change_password_confirm);
        edt_change_password_confirm.setTypeface(regularRoboto);
        edt_change_password_confirm.setInputType(InputType.TYPE_CLASS_NUMBER);
        edt_change_password_confirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
        edt_change_password_confirm.setKeyListener(digit);

        layout_change_password = findViewById(R.id.layout_change_password);
        layout_change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each failed check shows its own error and stops, so later checks run only when
                // earlier ones pass; this first test uses untrimmed text.
                if(!edt_change_password.getText().toString().equals("") &&
                        !edt_change_password_confirm.getText().toString().equals("")) {
                    // Lengths are measured after trimming, so "12345" gets the length error while
                    // "123456" passes; text of only spaces passes the empty check above but fails
                    // here with length 0.
                    if(edt_change_password.getText().toString().trim().length() >= 6 && edt_change_password_confirm.getText().toString().trim().length() >= 6)
                    {
                        // Compares the trimmed values; the trimmed first field is the value sent
                        // to the server.
                        if(edt_change_password.getText().toString().trim().equals(edt_change_password_confirm.getText().toString().trim()))
                        {
                            // The network is checked before the dialog is shown, so no spinner
                            // appears when offline.
                            if (Common.isNetworkAvailable(NewPasswordActivity.this)) {
                                ProgressDialog.show();
                                cusRotateLoading.start();
                                Ion.with(NewPasswordActivity.this).load(Url.ChangePassword)
                                        .setBodyParameter("app_token", Common.AppToken)
                                        .setBodyParameter("mobile", Common.Mobile)
                                        .setBodyParameter("password", edt_change_password.getText().toString().trim())
                                        .asJsonObject()
                                        .setCallback(new FutureCallback<JsonObject>() {
                                            @Override
                                            public void onCompleted(Exception e, JsonObject result) {
                                                Log.e("Change Password", String.valueOf(result));
                                                // Ion passes a null result when the request fails,
                                                // so the null test must come before reading
                                                // "status"; success needs the string "true".
                                                if (result != null && result.get("status").getAsString().equals("true")) {

                                                    Common.showMkSucess(NewPasswordActivity.this, "رمز عبور با موفقیت تغییر یافت", "no");

                                                    SharedPreferences.Editor editor = userPref.edit();
                                                    editor.putString("username", "");
                                                    editor.putString("password", "");
                                                    // commit writes synchronously, so the stored login
                                                    // values are blank before the dialog closes.
                                                    editor.commit();

                                                } else {
                                                    Common.showMkError(NewPasswordActivity.this, "مشکلی بوجود آمد دوباره تلاش کنید!");
                                                }

                                                // Reached on both success and error, so the spinner
                                                // never stays open after a reply.
                                                ProgressDialog.cancel();
                                                cusRotateLoading.stop();
                                            }
                                        });
                            } else {
                                Common.showInternetInfo(NewPasswordActivity.this, "");
                            }
                        }else{
                            Common.showMkError(NewPasswordActivity.this , "رمزعبورهای وارد شده برابر نیست!");
                        }
                    }else{
                        Common.showMkError(NewPasswordActivity.this , "رمز عبور باید بیش از 6 کاراکتر داشته باشد!");
                    }
                }else{
                    Common.showMkError(NewPasswordActivity.this , "رمز عبور خالی است!");
                }
            }
        });
        layout_change_password.setTypeface(Roboto_Bold);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
