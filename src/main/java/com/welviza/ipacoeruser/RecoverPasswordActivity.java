/*
 * Gives three actions that take a mobile number from one field, convert Persian and Arabic-Indic
 * digits to ASCII and store the result in Common's static fields. Forgot-password opens
 * OneTimePasswordActivity with "ChangePassword". The recover button opens LoginActivity with
 * "Login" after a short delay. Sign-up builds a name, user name, email and generated password from
 * the number, then opens OneTimePasswordActivity with "SighnUp". onCreate also starts the intro
 * once if it has not been shown.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;
import com.victor.loading.rotate.RotateLoading;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.security.SecureRandom;
import java.util.Random;

public class RecoverPasswordActivity extends AppCompatActivity {

    Button recover_password_btn, signup_btn;
    EditText edit_mobile;
    Typeface OpenSans_Regular, Roboto_Bold, regularRoboto;
    TextView tv_forgot_password;
    RotateLoading cusRotateLoading;
    Dialog ProgressDialog;
    RelativeLayout rlMainView;
    TextView tvTitle;

    /**
     * A fixed literal that sign-up copies into Common.Gender as it stands.
     */
    String genderString = "gender";
    private String password;
    /**
     * Thirty-six symbols: ten digits and twenty-six lowercase letters, used by getRandomString.
     */
    private final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_pasword);

        ProgressDialog = new Dialog(RecoverPasswordActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        ProgressDialog.setContentView(R.layout.custom_progress_dialog);
        ProgressDialog.setCancelable(false);

        cusRotateLoading = ProgressDialog.findViewById(R.id.rotateloading_register);
        Roboto_Bold = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        OpenSans_Regular = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        regularRoboto = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");

        recover_password_btn = findViewById(R.id.recover_password_btn);
        signup_btn = findViewById(R.id.signup_btn);
        edit_mobile = findViewById(R.id.edit_mobile);

        // The intro is launched when the "is_showed" flag is missing or false; onCreate goes on
        // building this screen either way.
        SharedPreferences sharedPreferences = getSharedPreferences("intro", MODE_PRIVATE);
        boolean isShow = sharedPreferences.getBoolean("is_showed", false);

        if (!isShow) {
            IntroActivity.sendIntent(RecoverPasswordActivity.this);
        }

        tv_forgot_password = findViewById(R.id.tv_forgot_password);
        tv_forgot_password.setTypeface(OpenSans_Regular);

        tv_forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!edit_mobile.getText().toString().equals("")) {
                    // Forgot-password and recover both check the network first; sign-up below does
                    // not.
                    if (Common.isNetworkAvailable(RecoverPasswordActivity.this)) {
                        Common.Mobile = ArabicToEnglish(edit_mobile.getText().toString());
                        Intent intent = new Intent(RecoverPasswordActivity.this, OneTimePasswordActivity.class);
                        intent.putExtra("ActivityName", "ChangePassword");
                        startActivity(intent);
                        overridePendingTransition(R.anim.anim_slide_fade_in, R.anim.anim_null);
                    } else {
                        Common.showInternetInfo(RecoverPasswordActivity.this, "");
                    }
                } else {
                    Toast.makeText(RecoverPasswordActivity.this, "لطفا شماره همراه خود را وارد نمایید.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        rlMainView = findViewById(R.id.rlMainView);
        tvTitle = findViewById(R.id.tvTitle);

        TextView tv_accept = findViewById(R.id.tv_accept);
        edit_mobile.setTypeface(OpenSans_Regular);

        tv_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the terms address with ACTION_VIEW, so an external app such as a browser
                // handles it.
                intent.setData(Uri.parse(Url.term));
                startActivity(intent);
            }
        });

        recover_password_btn.setTypeface(Roboto_Bold);
        recover_password_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!edit_mobile.getText().toString().equals("")) {
                    if (Common.isNetworkAvailable(RecoverPasswordActivity.this)) {
                        // The field is rewritten with ASCII digits before Common.Mobile is read
                        // from it again, so both hold the same value.
                        edit_mobile.setText(ArabicToEnglish(edit_mobile.getText().toString()));
                        Common.Mobile = ArabicToEnglish(edit_mobile.getText().toString());

                        // Starts LoginActivity 100 ms later on a Handler bound to the main looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(RecoverPasswordActivity.this, LoginActivity.class);
                                intent.putExtra("ActivityName", "Login");
                                startActivity(intent);
                                overridePendingTransition(R.anim.anim_slide_fade_in, R.anim.anim_null);
                            }
                        }, 100);
                    } else {
                        Common.showInternetInfo(RecoverPasswordActivity.this, "");
                    }
                } else {
                    Toast.makeText(RecoverPasswordActivity.this, "لطفا شماره همراه خود را وارد نمایید.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        signup_btn.setTypeface(Roboto_Bold);
        signup_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!edit_mobile.getText().toString().equals("")) {
                    edit_mobile.setText(ArabicToEnglish(edit_mobile.getText().toString()));

                    // The password is the converted number followed by five random symbols, for
                    // example "09121234567" plus "k3x0a" gives "09121234567k3x0a".
                    password = ArabicToEnglish(edit_mobile.getText().toString()) + getRandomString(5);

                    Common.Name = ArabicToEnglish(edit_mobile.getText().toString());

                    Common.UserName = ArabicToEnglish(edit_mobile.getText().toString());

                    Common.Email = "u" + edit_mobile.getText().toString() + "@" + Url.baseSite;

                    Common.Mobile = ArabicToEnglish(edit_mobile.getText().toString());

                    Common.Password = password;

                    Common.Gender = genderString;

                    Intent intent = new Intent(RecoverPasswordActivity.this, OneTimePasswordActivity.class);
                    // The extra value is passed exactly as spelled here, so any check against it
                    // must match this spelling.
                    intent.putExtra("ActivityName", "SighnUp");
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_fade_in, R.anim.anim_null);

                } else {
                    Toast.makeText(RecoverPasswordActivity.this, "لطفا شماره همراه خود را وارد نمایید.", Toast.LENGTH_SHORT).show();

                }
            }
        });

    }

    /**
     * Draws each symbol from SecureRandom, uniformly over ALLOWED_CHARACTERS; a length of 0
     * returns "".
     */
    private String getRandomString(int length) {
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    // Converts Arabic-Indic and Persian digits to ASCII digits
    private String ArabicToEnglish(String text) {
        // Maps U+0660–U+0669 and U+06F0–U+06F9 to '0'–'9' by subtracting the block offset; for
        // example U+06F5 minus (0x06F0 - 0x30) gives 0x35, which is '5'. Other characters pass
        // through unchanged, and the length stays the same.
        char[] chars = new char[text.length()];
        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);
            if (ch >= 0x0660 && ch <= 0x0669)
                ch -= 0x0660 - '0';
            else if (ch >= 0x06f0 && ch <= 0x06F9)
                ch -= 0x06f0 - '0';
            chars[i] = (char) ch;
        }
        return new String(chars);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Same ViewPump wrapping as the other activities, so inflated views here go through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
