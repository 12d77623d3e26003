/*
 * Keeps a list of remote devices and sends them configuration commands by SMS. Each device is a
 * name, phone number and password, stored as a JSON array under the sendsms_json preference.
 * Choosing a device in the spinner fills the jsonname, jsonphone, jsonpassword and jsonid fields,
 * which the command buttons read. Each command text is the device password, then a code, then the
 * typed value. Savesms sends that text through sendsms on the SIM slot chosen in the radio group,
 * then posts it with the device list to a server. A send that lacks the SEND_SMS grant waits, and
 * onRequestPermissionsResult replays the tapped button once the grant arrives.
 */
package com.welviza.ipacoeruser;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.special.ResideMenu.ResideMenu;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;
import com.victor.loading.rotate.RotateLoading;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in fields shared with the anonymous listeners built in onCreate, and each
 * listener reads those fields when it is clicked, not when it is created.
 */
public class SmsSettingActivity extends AppCompatActivity {

    Typeface Roboto_Bold;
    Typeface OpenSans_Bold;
    Typeface OpenSans_Regular;
    RelativeLayout layout_back_arrow;
    RelativeLayout layout_slidemenu;
    ResideMenu resideMenu;
    TextView tvTitle;
    RelativeLayout rlMainView;
    RotateLoading cusRotateLoading;
    Dialog ProgressDialog;
    LinearLayout boxfunction1;
    Button save;
    Button sphone;
    Button saveramz;
    Button savephone;
    Button saverel;
    Button off;

    EditText name;
    EditText phone;
    EditText password;
    EditText pass;
    EditText newphone;
    EditText mobile;
    EditText newramz;
    EditText rel;

    /**
     * Index of the selected device, taken from the spinner position minus one and reset to the
     * last index after a password change; it means something only once jsonphone is non-null.
     */
    private int jsonid ;
    /**
     * Null until the spinner selects a device; each command button tests it to choose between
     * sending and showing the choose-device error.
     */
    String jsonphone;
    String jsonpassword;
    String jsonname;
    /**
     * Parsed copy of sendsms_json that backs the spinner: entry i is shown at spinner position
     * i+1, behind the header item. It is read once in onCreate.
     */
    private JSONArray phonearray;
    /**
     * The list that sphone and saveramz edit and write back to sendsms_json; it stays null if the
     * stored text does not parse.
     */
    private JSONArray resObj = null;
    private Spinner spinner_phone;

    SharedPreferences userPref;
    /**
     * Request code matched in onRequestPermissionsResult; no other request code is handled there.
     */
    private static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 1;
    // SIM slot used for sending: 0 = first SIM, 1 = second SIM
    private int smscard = 1;
    // the command button whose send waits for the SEND_SMS grant
    private View pendingCommand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_setting);

        // The default preferences hold every value this screen keeps, all as strings:
        // sendsms_json, sendsms_pass, sendsms_rel and sendsms_smscard.
        userPref = PreferenceManager.getDefaultSharedPreferences(this);

        sphone= findViewById(R.id.sphone);
        password=findViewById(R.id.password);
        phone=findViewById(R.id.phone);
        name=findViewById(R.id.name);
        pass=findViewById(R.id.pass);
        saveramz=findViewById(R.id.saveramz);
        newramz=findViewById(R.id.newramz);
        savephone=findViewById(R.id.savephone);
        newphone=findViewById(R.id.newphone);
        mobile=findViewById(R.id.mobile);
        saverel=findViewById(R.id.saverel);
        rel=findViewById(R.id.rel);
        save=findViewById(R.id.save);
        // A full-screen, translucent dialog that cannot be cancelled; cusRotateLoading is the
        // spinner view inside its layout.
        ProgressDialog = new Dialog(SmsSettingActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        ProgressDialog.setContentView(R.layout.custom_progress_dialog);
        ProgressDialog.setCancelable(false);
        cusRotateLoading = ProgressDialog.findViewById(R.id.rotateloading_register);

        //--------set actionbar
        layout_back_arrow = findViewById(R.id.layout_back_arrow);
        layout_back_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               onBackPressed();
            }
        });
        //--------MAIN CODES (SLIDE MENU)
        resideMenu = new ResideMenu(this, R.layout.left_menu, R.layout.left_menu);
        resideMenu.setBackground(R.drawable.background);
        resideMenu.attachToActivity(this);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setUse3D(true);
        Common common =new Common();
        common.SlideMenuDesign(resideMenu,SmsSettingActivity.this,"charge");
        layout_slidemenu = findViewById(R.id.layout_slidemenu);
        layout_slidemenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (resideMenu.isOpened())
                    resideMenu.closeMenu();
                else
                    resideMenu.openMenu(ResideMenu.DIRECTION_RIGHT);
            }
        });

        // Store the selected SIM slot when the choice changes
        final RadioGroup radioGroup = findViewById(R.id.payment_radio_group);
        radioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // indexOfChild gives the button's position among the group's children, so
                        // the second child gives 1, which sendsms maps to the second active
                        // subscription. The value is stored as a string because every reader uses
                        // getString.
                        RadioButton radioButton = radioGroup.findViewById(checkedId);
                        smscard = radioGroup.indexOfChild(radioButton);

                        SharedPreferences.Editor prefEditor = userPref.edit();
                        prefEditor.putString("sendsms_smscard", String.valueOf(smscard));
                        prefEditor.commit();
                        Toast.makeText(SmsSettingActivity.this,"سیم کارت با موفقیت ثبت شد",Toast.LENGTH_SHORT).show();
                    }
                }
        );

        try {
            // The "[]" default gives an empty list on first run, so later appends work without a
            // saved value.
            resObj = new JSONArray(userPref.getString("sendsms_json", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Restore saved fields
        try {
            pass.setText(userPref.getString("sendsms_pass", ""));
            rel.setText(userPref.getString("sendsms_rel", ""));
        }catch (Exception e){e.printStackTrace();}


        // Default: first SIM
        if(userPref.getString("sendsms_smscard", "0").equals("0"))
            radioGroup.check(R.id.cash_radio_button);

        // Second SIM
        if(userPref.getString("sendsms_smscard", "0").equals("1"))
            radioGroup.check(R.id.wallet_radio_button);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only stores the two fields and sends nothing; the restore step above reads them
                // back the next time the screen opens.
                SharedPreferences.Editor prefEditor3 = userPref.edit();
                prefEditor3.putString("sendsms_pass", pass.getText().toString());
                prefEditor3.commit();

                SharedPreferences.Editor prefEditor11 = userPref.edit();
                prefEditor11.putString("sendsms_rel", rel.getText().toString());
                prefEditor11.commit();

            }
        });

        spinner_phone=findViewById(R.id.spinner_phone);
        List<String> data = new ArrayList<String>();
        // The header occupies position 0, so every device sits one place later: with two stored
        // devices, the list is header, device 0, device 1.
        data.add("لیست دستگاه ها");

        String sendjson=userPref.getString("sendsms_json","");
        Log.d("sendjson",sendjson);
        if(sendjson!=null){
            try {
                phonearray = new JSONArray(userPref.getString("sendsms_json", "[]"));

                if (phonearray.length() > 0) {
                    for (int i = 0; i < phonearray.length(); i++) {
                        // Each label is the name and the phone joined by a space. If an entry
                        // lacks a key, getString throws, the adapter below is never set, and the
                        // spinner shows nothing.
                        data.add(phonearray.getJSONObject(i).getString("name")+" "+phonearray.getJSONObject(i).getString("phone"));
                    }
                }

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,R.layout.my_spinner_style,data);
                spinnerArrayAdapter.setDropDownViewResource(R.layout.my_spinner_style_drop);
                spinner_phone.setAdapter(spinnerArrayAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        spinner_phone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("spinner_phone",String.valueOf(position));
                // position 0 is the header entry
                int temp_pos=position-1;
                // Position 2 gives temp_pos 1, the second stored device. The header at position 0,
                // which the spinner also reports on first layout, leaves any earlier selection in
                // place.
                if(temp_pos>=0) {
                    try {
                        JSONObject json = phonearray.getJSONObject(temp_pos);
                        jsonpassword = json.getString("pass");
                        jsonphone = json.getString("phone");
                        jsonname = json.getString("name");
                        jsonid=temp_pos;
                        Log.d("phone",jsonphone);
                    } catch (JSONException e) {
                        Log.d("e",e.toString());
                    }
                }


            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Appends without checking for empty fields or an existing phone, so saving
                    // the same device twice stores two entries.
                    JSONObject json = new JSONObject();
                    json.put("name", name.getText().toString());
                    json.put("phone", phone.getText().toString());
                    json.put("pass", password.getText().toString());
                    resObj.put(json);
                    SharedPreferences.Editor prefEditor = userPref.edit();
                    prefEditor.putString("sendsms_json", resObj.toString());
                    prefEditor.commit();

                    name.setText("");
                    phone.setText("");
                    password.setText("");

                    Toast.makeText(SmsSettingActivity.this,"اطلاعات با موفقیت ثبت شده است.",Toast.LENGTH_SHORT).show();

                    // Open SmsActivity after a delay
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Intent i = new Intent(SmsSettingActivity.this, SmsActivity.class);
                            i.putExtra("is_waiting_driver", "true");
                            startActivity(i);
                            finish();
                        }
                    }, 3000);


                    Log.d("sendjson",json.toString());
                    Log.d("sendjson",resObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        saverel.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {

                       if(jsonphone!=null) {
                           try {

                               // With password "1234" and field "5", the text is "1234R1T5". A
                               // false result from Savesms means nothing was sent, so the value is
                               // not stored.
                               String text = jsonpassword + "R1T"+rel.getText();
                               if (!Savesms(v, text)) return;

                               SharedPreferences.Editor prefEditor = userPref.edit();
                               prefEditor.putString("sendsms_rel", rel.getText().toString());
                               prefEditor.commit();

                           }catch (Exception e){e.printStackTrace();}
                       }else Common.showMkError(SmsSettingActivity.this,"لطفا  دستگاه را انتخاب کنید");

                   }
               });

        savephone.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {

                                             if(jsonphone!=null) {
                                                 try {

                                                     // Built the same way as the other commands, with
                                                     // "ADR" before the new phone number; the success
                                                     // message appears only after Savesms returns true.
                                                     String text = jsonpassword + "ADR"+newphone.getText();
                                                     if (!Savesms(v, text)) return;
                                                     Common.showMkError(SmsSettingActivity.this, "اطلاعات با موفقیت ثبت شد");

                                                 }catch (Exception e){e.printStackTrace();}
                                             }else Common.showMkError(SmsSettingActivity.this,"لطفا  دستگاه را انتخاب کنید");

                                         }
                                     });

        saveramz.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {

                                                 if(jsonphone!=null) {
                                                     try {
                                                         // The stored password is replaced only after Savesms
                                                         // reports the send, so a send that fails or waits
                                                         // for permission leaves the list unchanged.
                                                         String text = jsonpassword + "CP"+newramz.getText();
                                                         if (!Savesms(v, text)) return;

                                                         // Replace the stored entry with the new password
                                                         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                                                             // Removing by jsonid and then appending moves the
                                                             // edited device to the end of the array; jsonid then
                                                             // follows it there, so a second tap replaces the same
                                                             // device. Below KitKat the old entry stays and a
                                                             // second entry for the same device is appended.
                                                             resObj.remove(jsonid);
                                                         }

                                                         JSONObject json = new JSONObject();
                                                         json.put("name", jsonname);
                                                         json.put("phone", jsonphone);
                                                         json.put("pass", newramz.getText());
                                                         resObj.put(json);
                                                         // Points jsonid at the entry just appended, which is
                                                         // where the edited device now sits.
                                                         jsonid = resObj.length() - 1;
                                                         SharedPreferences.Editor prefEditor = userPref.edit();
                                                         prefEditor.putString("sendsms_json", resObj.toString());
                                                         prefEditor.commit();

                                                         // Open SmsActivity after a delay
                                                         Handler handler = new Handler();
                                                         handler.postDelayed(new Runnable() {
                                                             public void run() {
                                                                 Intent i = new Intent(SmsSettingActivity.this, SmsActivity.class);
                                                                 i.putExtra("is_waiting_driver", "true");
                                                                 startActivity(i);
                                                                 finish();
                                                             }
                                                         }, 3000);
                                                     }  catch (Exception e) {
                                                     e.printStackTrace();
                                                 }
                                                 }else Common.showMkError(SmsSettingActivity.this,"لطفا  دستگاه را انتخاب کنید");

                                             }
                                         });
    }
    /**
     * Returns true only when sendsms ran without throwing and the upload was queued. It returns
     * false when no charge remains, when the permission is still pending, when no device phone is
     * set, or on an exception. Callers store their changes only on true.
     */
    private boolean Savesms(View command, final String text){
        try {
            // Common.Sharge must be positive to send. The upload callback decrements it once per
            // completed request, whether that request succeeded or failed.
            if(Common.Sharge>0) {
                // Without the SEND_SMS grant nothing is sent now: the permission is asked for and
                // onRequestPermissionsResult taps the same command again once it is granted. Any
                // exception the SMS throws is caught by the outer try and reported as not sent.
                if (!checkForSmsPermission()) {
                    pendingCommand = command;
                    return false;
                }
                if (jsonphone != null && jsonphone.length() > 0) {
                    sendsms(jsonphone, text);

                    // Ion posts these as form fields: the device phone, the command text, the
                    // whole stored device list and the app token. The request runs asynchronously,
                    // so Savesms returns before any response arrives; the timeout is 60*60*1000 =
                    // 3,600,000 ms, one hour.
                    Ion.with(SmsSettingActivity.this)
                            .load(Url.Savesms)
                            .setTimeout(60 * 60 * 1000)
                            .setBodyParameter("phone", jsonphone)
                            .setBodyParameter("msg", text)
                            .setBodyParameter("phonejson", userPref.getString("sendsms_json", "[]"))
                            .setBodyParameter("app_token", Common.AppToken)
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, final String result) {
                                    // When the request fails, e is non-null and result is null;
                                    // both are only logged.
                                    Log.e("Savesms", result + "==" + e);
                                    Common.Sharge--;

                                }
                            });
                    return true;
                } else {
                    Common.showMkError(this, "لطفا شماره موبایل و رمز عبور را در تنظیمات وارد نمایید");
                }
            }else{
                Common.showMkError(this,"اعتبار شارژ دستگاه شما به اتمام رسیده است لطفا با مدیریت تماس بگیرید.");
            }
        }catch (Exception e){e.printStackTrace(); Common.showMkError(this, "ارسال پیامک انجام نشد، لطفا دوباره تلاش کنید");}
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open slide menu, and only leaves the screen when the menu is
        // already shut.
        if (resideMenu.isOpened())
            resideMenu.closeMenu();
        else finish();
    }

    private void sendsms(String number, String text) {
        Log.e("sendsms",number);
        // A subscription-specific SmsManager exists only from API 22, LOLLIPOP_MR1; older devices
        // always send through the default manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.e("sendsms1",number);
            SubscriptionManager subscriptionManager = SubscriptionManager.from(getApplicationContext());
            ActivityCompat.checkSelfPermission(SmsSettingActivity.this, Manifest.permission.READ_PHONE_STATE);
            Log.e("sendsms2",number);
                Log.e("sendsms22",String.valueOf(subscriptionManager.getActiveSubscriptionInfoCount()));
                // With more than one active SIM, the stored slot chooses the subscription: "0"
                // picks the first in the returned list, "1" the second, and any other value sends
                // nothing. No toast is shown on this path.
                if (subscriptionManager.getActiveSubscriptionInfoCount() > 1) {
                    List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
                    Log.e("sendsms3",number);
                    SubscriptionInfo simInfo0 = subscriptions.get(0);
                    SubscriptionInfo simInfo1 = subscriptions.get(1);

                    if(userPref.getString("sendsms_smscard", "0").equals("0")) {
                        Log.e("sendsms4",number);
                        SmsManager.getSmsManagerForSubscriptionId(simInfo0.getSubscriptionId()).sendTextMessage(number, null, text, null, null);
                    }else {
                        if(userPref.getString("sendsms_smscard", "0").equals("1")){
                            SmsManager.getSmsManagerForSubscriptionId(simInfo1.getSubscriptionId()).sendTextMessage(number, null, text, null, null);
                        }
                        Log.e("sendsms5",number);
                    }
                }
                else{
                    // With one active SIM or none, the stored slot is ignored and the default
                    // manager sends the text.
                    SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
                    Toast.makeText(getBaseContext(), R.string.sms_sending,Toast.LENGTH_SHORT).show();
                }
        } else {
            Log.e("sendsms6",number);
            // The sent and delivery intents are null, so the code never learns whether the message
            // actually went out.
            SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
            Toast.makeText(getBaseContext(), R.string.sms_sending,Toast.LENGTH_SHORT).show();
        }
    }

    //============================================================================
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the SEND_SMS request code is handled; any other code falls through and does
        // nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SEND_SMS: {
                // A grant sends the command that waited for it. A denial only shows a toast; the
                // next send attempt asks again through checkForSmsPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingCommand != null) pendingCommand.performClick();
                } else {
                    Toast.makeText(this,"دسترسی داده نشده است. امکان ارسال پیام وجود ندارد",Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that views inflated by this activity pass through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    //============== Check For Sms Permission
    boolean checkForSmsPermission(){
        // This only requests SEND_SMS. READ_PHONE_STATE, needed for the subscription list in
        // sendsms, is never requested here. True when SEND_SMS is already granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous: false is returned at once, and the user's answer
            // arrives later in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.SEND_SMS},MY_PERMISSIONS_REQUEST_SEND_SMS);
            return false;
        }
        return true;
    }
}
