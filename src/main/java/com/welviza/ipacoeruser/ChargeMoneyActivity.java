/*
 * Lets a signed-in user add money to their balance, either by paying through an external browser
 * or by redeeming a gift-card code with the server. onCreate finds the views, sets fonts, builds
 * the side menu and wires every button. Each fixed-amount button passes its amount to GoPayment,
 * and the custom amount goes there only after ValidateCustomMoney accepts it. GoPayment builds the
 * address through AddParameterToUrl, which uses randomString for the order id, and then hands it
 * to whatever app opens web links. The gift-card button posts the code with the stored user id and
 * shows the server's reply as toasts.
 */
package com.welviza.ipacoeruser;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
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
import com.special.ResideMenu.ResideMenu;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;
import com.victor.loading.rotate.RotateLoading;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.security.SecureRandom;

import org.json.JSONObject;

public class ChargeMoneyActivity extends AppCompatActivity{

    RelativeLayout layout_back_arrow, layout_slidemenu,rlMainView;
    ResideMenu resideMenu;
    Dialog ProgressDialog;
    RotateLoading cusRotateLoading;
    Typeface OpenSans_Bold,OpenSans_Regular, Roboto_Bold;
    TextView txt_charge_money, txt_money_20000_title, txt_money_30000_title, txt_money_40000_title, txt_money_50000_title,tvTitle;
    Button charge_btn_2, charge_btn_3, charge_btn_4, charge_btn_5, charge_btn_6, gift_card_btn;
    EditText edit_money_custom, edit_gift_card_code;
    /**
     * Default preferences of the app; the gift-card request reads the user id from them under "id"
     * and sends an empty string when the key is missing.
     */
    SharedPreferences userPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_money);

        userPref = PreferenceManager.getDefaultSharedPreferences(ChargeMoneyActivity.this);

        // Full-screen translucent dialog that cannot be dismissed with back, holding the rotating
        // loading view looked up just below.
        ProgressDialog = new Dialog(ChargeMoneyActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        ProgressDialog.setContentView(R.layout.custom_progress_dialog);
        ProgressDialog.setCancelable(false);
        cusRotateLoading = ProgressDialog.findViewById(R.id.rotateloading_register);


        layout_back_arrow = findViewById(R.id.layout_back_arrow);
        layout_back_arrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Goes through the override below, so the arrow closes an open side menu before it
                // closes the screen.
                onBackPressed();
            }
        });


        // The same layout serves both sides; left swipes are disabled, and the button below opens
        // the right side.
        resideMenu = new ResideMenu(this, R.layout.left_menu, R.layout.left_menu);
        resideMenu.setBackground(R.drawable.background);
        resideMenu.attachToActivity(this);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setUse3D(true);

        new Common().SlideMenuDesign(resideMenu, ChargeMoneyActivity.this, "charge");

        layout_slidemenu = findViewById(R.id.layout_slidemenu);
        layout_slidemenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (resideMenu.isOpened()) {
                    resideMenu.closeMenu();
                } else {
                    resideMenu.openMenu(ResideMenu.DIRECTION_RIGHT);
                }
            }
        });

        // All three typeface fields load the same font file, so the bold and regular names do not
        // change how the text looks.
        OpenSans_Bold = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        OpenSans_Regular = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        Roboto_Bold = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");

        rlMainView = findViewById(R.id.rlMainView);
        tvTitle = findViewById(R.id.tvTitle);

        txt_charge_money = findViewById(R.id.txt_charge_money);
        txt_money_20000_title = findViewById(R.id.txt_money_20000_title);
        txt_money_30000_title = findViewById(R.id.txt_money_30000_title);
        txt_money_40000_title = findViewById(R.id.txt_money_40000_title);
        txt_money_50000_title = findViewById(R.id.txt_money_50000_title);

        charge_btn_2 = findViewById(R.id.charge_btn_2);
        charge_btn_3 = findViewById(R.id.charge_btn_3);
        charge_btn_4 = findViewById(R.id.charge_btn_4);
        charge_btn_5 = findViewById(R.id.charge_btn_5);
        charge_btn_6 = findViewById(R.id.charge_btn_6);
        gift_card_btn = findViewById(R.id.gift_card_btn);

        edit_money_custom = findViewById(R.id.edit_money_custom);
        edit_gift_card_code = findViewById(R.id.edit_gift_card_code);

        txt_charge_money.setTypeface(OpenSans_Bold);
        txt_money_20000_title.setTypeface(OpenSans_Regular);
        txt_money_30000_title.setTypeface(OpenSans_Regular);
        txt_money_40000_title.setTypeface(OpenSans_Regular);
        txt_money_50000_title.setTypeface(OpenSans_Regular);

        charge_btn_2.setTypeface(Roboto_Bold);
        charge_btn_3.setTypeface(Roboto_Bold);
        charge_btn_4.setTypeface(Roboto_Bold);
        charge_btn_5.setTypeface(Roboto_Bold);
        charge_btn_6.setTypeface(Roboto_Bold);
        gift_card_btn.setTypeface(Roboto_Bold);

        edit_money_custom.setTypeface(OpenSans_Regular);
        // The number input type and the digits-only key listener limit typing to 0-9, so no sign,
        // separator or decimal point reaches ValidateCustomMoney.
        edit_money_custom.setInputType(InputType.TYPE_CLASS_NUMBER);
        DigitsKeyListener keyListener = DigitsKeyListener.getInstance("1234567890");
        edit_money_custom.setKeyListener(keyListener);

        edit_gift_card_code.setTypeface(OpenSans_Regular);

        charge_btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fixed amounts skip ValidateCustomMoney and go to the payment address unchanged.
                GoPayment("50000");
            }
        });

        charge_btn_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoPayment("100000");
            }
        });

        charge_btn_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoPayment("200000");
            }
        });

        charge_btn_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoPayment("500000");
            }
        });

        charge_btn_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ValidateCustomMoney()) {
                    // The trimmed text is sent, and it is the same text that passed validation.
                    GoPayment(edit_money_custom.getText().toString().trim());
                }
            }
        });

        gift_card_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The body carries the stored user id, the code exactly as typed (not trimmed) and
                // the app token.
                Ion.with(ChargeMoneyActivity.this).load(Url.chargecodeUrl).setHeader("token", "g").setBodyParameter("id", userPref.getString("id", ""))
                        .setBodyParameter("code", String.valueOf(edit_gift_card_code.getText()))
                        .setBodyParameter("app_token", Common.AppToken)
                        .asString().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {

                            // A transport or request failure is reported as a connection error.
                            if (e != null) {
                                Common.showMkError(ChargeMoneyActivity.this, getResources().getString(R.string.server_error));
                            } else {
                                JSONObject jsonObject = new JSONObject(result);
                                Log.d("jsonObject", "jsonObject = " + jsonObject);
                                // Only a "true" status shows the success toast; both branches then
                                // show the server's message. A reply that is not JSON or has no
                                // "message" ends in the catch below, which shows an error.
                                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("true")) {
                                    Toast.makeText(ChargeMoneyActivity.this, "کد شارژ برای شما فعال شد", Toast.LENGTH_LONG).show();
                                    Toast.makeText(ChargeMoneyActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(ChargeMoneyActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            Common.showMkError(ChargeMoneyActivity.this, getResources().getString(R.string.server_error));
                        }
                    }
                });
            }
        });

    }

    /**
     * A back press first closes an open side menu; only a press with the menu closed finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {

        if(resideMenu.isOpened()){

            resideMenu.closeMenu();

        }else{

            finish();

        }

    }

    /**
     * Checks the custom amount and reports failure with an error panel. Text that will not parse
     * as an int leaves money at 0. For example, an empty field or "9999999999", which is beyond
     * the int range, both end up rejected. Input below 30000 is also rejected, so "25000" returns
     * false and moves focus back to the field, while "30000" returns true.
     */
    private boolean ValidateCustomMoney() {

        int money=0;
        try{
            money=Integer.parseInt(edit_money_custom.getText().toString());
        } catch (NumberFormatException e){
            System.out.println("Could not parse " + e);
        }

        if (edit_money_custom.getText().toString().trim().length() == 0 ||

                (money < 30000 )) {

            Common.showMKPanelError(ChargeMoneyActivity.this, getResources().getString(R.string.money_custom_warning_message), rlMainView, tvTitle, OpenSans_Regular);
            edit_money_custom.requestFocus();
            return false;

        }
        return true;
    }

    /**
     * Payment continues outside the app in whichever app handles the link, and nothing comes back
     * to this activity. The balance is not refreshed here.
     */
    private void GoPayment(String money) {

        String Surl = AddParameterToUrl(Url.Payment, money);

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(Surl));
        startActivity(i);

    }

    /**
     * Builds len characters, each drawn from a 62-character alphabet with SecureRandom, so
     * randomString(5) gives something like "aZ3kQ".
     */
    String randomString( int len ){
        SecureRandom rnd = new SecureRandom();
        String AB = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        return sb.toString();
    }

    /**
     * The order id is the five random characters followed directly by Common.AppToken, and the
     * amount is appended after it. For example, url "U" and money "50000" give "U?orderid=" + 5
     * characters + token + "&amount=50000". A "?" is always added, so url must not already contain
     * a query string. No value is URL-encoded; the amount holds only digits because of the fixed
     * buttons and the digits-only field.
     */
    protected String AddParameterToUrl(String url ,String money) {
        String code=randomString(5);
        String UrlFinal = url+"?orderid="+code+Common.AppToken;
        UrlFinal+="&amount="+money;
        Log.e("ChargeMoneyActivity Url", UrlFinal);
        return UrlFinal;
    }

    /**
     * Wraps the base context with ViewPump so that view inflation in this activity goes through
     * its interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
