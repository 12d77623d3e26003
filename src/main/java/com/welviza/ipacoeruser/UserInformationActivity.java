/*
 * Shows the signed-in user's account summary: trip count, distance, an amount, cancelled trips,
 * wallet balance and a referral code. onCreate builds the views and side menu, fills them with
 * placeholders, then posts the stored user id and app token to the user-information endpoint while
 * a blocking progress dialog spins. The response callback closes the dialog, fills the views and
 * writes the balance into the static Common.MoneyAmount, which other screens also read. Sharing
 * and copying the referral code only act once the code view holds text, which first happens when a
 * successful response arrives.
 */
package com.welviza.ipacoeruser;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.special.ResideMenu.ResideMenu;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;
import com.victor.loading.rotate.RotateLoading;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class UserInformationActivity extends AppCompatActivity {

    RelativeLayout layout_back_arrow, layout_slidemenu;
    TextView txt_travel_number_value, txt_travel_distance_value, txt_score_value, txt_discount_value;
    Button charge_btn, share_app_btn;
    ResideMenu resideMenu;
    TextView txt_travel_distance_title, txt_travel_number_title, txt_score_title, txt_discount_title;
    TextView txt_user_information, txt_money_value, txt_money_title, txt_reagent_code_title, txt_reagent_code_value;
    Typeface OpenSans_Regular, OpenSans_Bold;
    /**
     * Full-screen translucent loading dialog that cannot be cancelled, so the user waits until the
     * request callback cancels it on success or failure.
     */
    Dialog ProgressDialog;
    RotateLoading cusRotateLoading;
    /**
     * Default preferences, read for the "id" sent to the server and the "share_key" placed in the
     * share message; both are written elsewhere.
     */
    SharedPreferences userPref;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_information);

        userPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The translucent theme lets the loading layout cover the whole screen, and
        // setCancelable(false) leaves only the callback in GetUserInformation able to dismiss it.
        ProgressDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        ProgressDialog.setContentView(R.layout.custom_progress_dialog);
        ProgressDialog.setCancelable(false);
        cusRotateLoading = ProgressDialog.findViewById(R.id.rotateloading_register);


        layout_back_arrow = findViewById(R.id.layout_back_arrow);
        // Both menu sides use the same layout, but only the right side is used: left swipe is
        // disabled below and the menu button opens DIRECTION_RIGHT.
        resideMenu = new ResideMenu(UserInformationActivity.this, R.layout.left_menu,
                R.layout.left_menu);
        resideMenu.setBackground(R.drawable.background);
        resideMenu.attachToActivity(UserInformationActivity.this);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setUse3D(true);
        // Hands this activity and a screen label to the shared menu setup in Common, which fills
        // the menu items.
        new Common().SlideMenuDesign(resideMenu, UserInformationActivity.this, "user information");
        layout_slidemenu = findViewById(R.id.layout_slidemenu);

        // The menu button toggles the menu, so a second tap closes it rather than reopening it.
        layout_slidemenu.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (resideMenu.isOpened()) {
                            resideMenu.closeMenu();
                        } else {
                            resideMenu.openMenu(ResideMenu.DIRECTION_RIGHT);
                        }
                    }
                });

        layout_back_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Both typeface fields load the same font file, so the bold/regular split only decides
        // which field each view is given.
        OpenSans_Bold = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        OpenSans_Regular = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        txt_user_information = findViewById(R.id.txt_user_information);
        txt_travel_number_value = findViewById(R.id.txt_travel_number_value);
        txt_travel_number_title = findViewById(R.id.txt_travel_number_title);
        txt_travel_distance_value = findViewById(R.id.txt_travel_distance_value);
        txt_travel_distance_title = findViewById(R.id.txt_travel_distance_title);
        txt_score_value = findViewById(R.id.txt_score_value);
        txt_score_title = findViewById(R.id.txt_score_title);
        txt_discount_value = findViewById(R.id.txt_discount_value);
        txt_discount_title = findViewById(R.id.txt_discount_title);
        txt_travel_distance_title = findViewById(R.id.txt_travel_distance_title);
        charge_btn = findViewById(R.id.charge_btn);
        share_app_btn = findViewById(R.id.share_app_btn);
        txt_money_value = findViewById(R.id.txt_money_value);
        txt_money_title = findViewById(R.id.txt_money_title);
        txt_reagent_code_value = findViewById(R.id.txt_reagent_code_value);
        txt_reagent_code_title = findViewById(R.id.txt_reagent_code_title);

        txt_user_information.setTypeface(OpenSans_Bold);
        txt_travel_number_value.setTypeface(OpenSans_Regular);
        txt_travel_number_title.setTypeface(OpenSans_Bold);
        txt_travel_distance_value.setTypeface(OpenSans_Regular);
        txt_travel_distance_title.setTypeface(OpenSans_Bold);
        txt_score_value.setTypeface(OpenSans_Regular);
        txt_score_title.setTypeface(OpenSans_Bold);
        txt_discount_value.setTypeface(OpenSans_Regular);
        txt_discount_title.setTypeface(OpenSans_Bold);
        txt_travel_distance_title.setTypeface(OpenSans_Bold);
        charge_btn.setTypeface(OpenSans_Bold);
        share_app_btn.setTypeface(OpenSans_Bold);
        txt_money_value.setTypeface(OpenSans_Regular);
        txt_money_title.setTypeface(OpenSans_Bold);
        txt_reagent_code_value.setTypeface(OpenSans_Bold);
        txt_reagent_code_title.setTypeface(OpenSans_Bold);

        charge_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInformationActivity.this, ChargeMoneyActivity.class);
                startActivity(intent);
            }
        });

        share_app_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the response the code view is empty, so a tap does nothing; after any
                // successful response it holds either the key or "-", so sharing is enabled even
                // when the server sent no key. The message itself uses the "share_key" preference,
                // not the text shown on screen.
                if (txt_reagent_code_value.getText().toString().trim().length() != 0) {
                    String share = " " + "ایپاکو سامانه درخواست آنلاین سرویسکار است  با معرفی اپلیکیشن به دوستان خود با نصب و کار در آن از تخفیف سایت استفاده کنید. " +
                            "  \n" +
                            "   کد قرعه کشی و تخفیف شما: " + userPref.getString("share_key", "") + "\n لینک دانلود :https://cafebazaar.ir/app/com.welviza.ipacoeruser"+ "\n";

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, " ایپاکو");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, share);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_ctapp_reagent_code)));

                }
            }
        });

        // Copies whatever the code view shows, which may be the "-" placeholder when the server
        // returned no key.
        txt_reagent_code_value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txt_reagent_code_value.getText().toString().trim().length() != 0) {
                    setClipboard(txt_reagent_code_value.getText().toString());
                }
            }
        });

        // Placeholders until the response arrives; the balance starts from the static
        // Common.MoneyAmount, so it shows the last value any screen stored, or the field's initial
        // value before that.
        txt_travel_number_value.setText("0 عدد ");
        txt_travel_distance_value.setText("0 کیلومتر ");
        txt_score_value.setText("0");
        txt_discount_value.setText("0");
        txt_money_value.setText(Common.MoneyAmount + " تومان ");
        txt_reagent_code_value.setText("");

        // The request is queued before the dialog is shown; the dialog stays up until onCompleted
        // runs.
        GetUserInformation();
        ProgressDialog.show();
        cusRotateLoading.start();
    }

    /**
     * Back closes an open side menu first and only finishes the activity when the menu is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        if (resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            finish();
        }
    }

    /**
     * Posts "id" and "app_token" as form fields with a 60-second timeout and parses the reply as a
     * JSON object. On an exception it shows the server-error message and the views keep their
     * placeholders; otherwise it fills every stat view from the fields of the result.
     */
    private void GetUserInformation() {
        // A missing preference gives an empty id, which is still sent.
        String userId = userPref.getString("id", "");
        Log.e("UserInformation", "UserInformation UserID = " + userId);
        Ion.with(UserInformationActivity.this)
                .load(Url.UserInformation)
                .setTimeout(60 * 1000)
                .setBodyParameter("id", userId)
                .setBodyParameter("app_token", Common.AppToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Log.e("UserInformation", "UserInformation = " + result + "==" + e);
                        // The dialog and spinner are stopped before the success check, so they
                        // close on both the success and error paths.
                        ProgressDialog.cancel();
                        cusRotateLoading.stop();
                        if (e == null) {
                            Log.e("UserInformation", "UserInformation JSON = " + result);

                            // A JSON null amount becomes 0; the value goes into the shared static
                            // first and is shown below at the money view, e.g. amount 25000
                            // displays as "25000" followed by the currency word.
                            if (!result.get("amount").isJsonNull()) {
                                Common.MoneyAmount = result.get("amount").getAsInt();
                            } else {
                                Common.MoneyAmount = 0;
                            }

                            // A null distance falls back to the same "0" text used as the
                            // placeholder in onCreate.
                            if (!result.get("distance").isJsonNull()) {
                                txt_travel_distance_value.setText(result.get("distance").getAsString() + " کیلومتر ");
                            } else {
                                txt_travel_distance_value.setText("0 کیلومتر ");
                            }
                            // complete_travel, final_amount and cancel_travel are read directly
                            // without the JSON-null checks used for amount, distance and
                            // share_user_key.
                            txt_travel_number_value.setText(result.get("complete_travel").getAsString() + " عدد ");
                            // The score view is filled from final_amount and given the currency
                            // suffix, unlike its "0" placeholder.
                            txt_score_value.setText(result.get("final_amount").getAsString()+" تومان ");
                            txt_discount_value.setText(result.get("cancel_travel").getAsString() + " عدد ");
                            txt_money_value.setText(Common.MoneyAmount + " تومان ");

                            // A null key shows "-", which is non-empty, so the share button and
                            // copy-on-tap become active either way.
                            if (!result.get("share_user_key").isJsonNull()) {
                                txt_reagent_code_value.setText(result.get("share_user_key").getAsString());
                            } else {
                                txt_reagent_code_value.setText("-");
                            }
                        } else {
                            Common.showMkError(UserInformationActivity.this, getResources().getString(R.string.server_error));
                        }
                    }
                });
    }

    /**
     * Copies text and shows the same "copied" toast on both paths; devices below Honeycomb use the
     * older android.text ClipboardManager, newer ones set a plain-text ClipData labelled "Copied
     * Text" as the primary clip.
     */
    private void setClipboard(String text) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.code_copied), Toast.LENGTH_SHORT).show();
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.code_copied), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Wraps the base context with ViewPump so inflated views pass through whatever ViewPump
     * interceptors the app has registered.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
