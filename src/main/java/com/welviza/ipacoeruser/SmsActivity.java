/*
 * Lists the SMS devices stored locally as JSON text, with no network use. onResume calls
 * loadDevices, which rebuilds the devices list from the "sendsms_json" preference and refreshes
 * the adapter, so changes saved in SmsSettingActivity appear on return. The adapter binds each
 * JSONObject's name and phone. Both the settings button and a row tap open SmsSettingActivity with
 * no extras.
 */
package com.welviza.ipacoeruser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.special.ResideMenu.ResideMenu;
import com.welviza.ipacoeruser.utils.Common;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SMS devices saved on this phone: SmsSettingActivity keeps them in the default preference
 * "sendsms_json" as a JSON array of {name, phone, pass}. The list is read again on every resume;
 * the button (or a tap on a device) opens SmsSettingActivity.
 */
public class SmsActivity extends AppCompatActivity {

    RelativeLayout layout_back_arrow, layout_slidemenu;
    ResideMenu resideMenu;
    TextView txt_sms_title, txt_no_device;
    RecyclerView recycle_sms_device;
    Button btn_sms_setting;
    Typeface face_iran;
    SharedPreferences userPref;
    /**
     * Shared between loadDevices, which refills it, and the adapter, which reads it by position.
     * It holds the parsed JSONObjects themselves.
     */
    final List<JSONObject> devices = new ArrayList<>();
    DeviceAdapter deviceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);
        userPref = PreferenceManager.getDefaultSharedPreferences(this);

        resideMenu = new ResideMenu(this, R.layout.left_menu, R.layout.left_menu);
        resideMenu.setBackground(R.drawable.background);
        resideMenu.attachToActivity(this);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setUse3D(true);
        new Common().SlideMenuDesign(resideMenu, SmsActivity.this, "sms");

        layout_back_arrow = findViewById(R.id.layout_back_arrow);
        layout_back_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        layout_slidemenu = findViewById(R.id.layout_slidemenu);
        layout_slidemenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (resideMenu.isOpened()) {
                    resideMenu.closeMenu();
                } else {
                    resideMenu.openMenu(ResideMenu.DIRECTION_RIGHT);
                }
            }
        });

        // The font is kept in a field because the adapter applies it to each bound row.
        face_iran = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        txt_sms_title = findViewById(R.id.txt_sms_title);
        txt_no_device = findViewById(R.id.txt_no_device);
        btn_sms_setting = findViewById(R.id.btn_sms_setting);
        txt_sms_title.setTypeface(face_iran);
        txt_no_device.setTypeface(face_iran);
        btn_sms_setting.setTypeface(face_iran);

        recycle_sms_device = findViewById(R.id.recycle_sms_device);
        recycle_sms_device.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceAdapter();
        recycle_sms_device.setAdapter(deviceAdapter);

        // The settings screen is started with no extras, and this screen stays under it, so
        // onResume reloads the list on return.
        btn_sms_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SmsActivity.this, SmsSettingActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading happens here rather than in onCreate, so the first display and every return both
        // read the current saved text.
        loadDevices();
    }

    private void loadDevices() {
        // The list is cleared first, so each load replaces rather than appends. The default "[]"
        // turns a missing preference into an empty list. Entries that are not objects are skipped:
        // for [{"name":"","phone":"123"}, 5], one device is kept.
        devices.clear();
        try {
            JSONArray saved = new JSONArray(userPref.getString("sendsms_json", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject device = saved.optJSONObject(i);
                if (device != null) {
                    devices.add(device);
                }
            }
        } catch (JSONException e) {
            // Only the JSONArray constructor throws here, so on bad text the list stays empty and
            // the no-device text is shown.
            Log.d("SmsActivity", "bad sendsms_json: " + e);
        }
        deviceAdapter.notifyDataSetChanged();
        txt_no_device.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder> {

        class DeviceHolder extends RecyclerView.ViewHolder {
            TextView txt_device_name, txt_device_phone;

            DeviceHolder(View itemView) {
                super(itemView);
                txt_device_name = itemView.findViewById(R.id.txt_device_name);
                txt_device_phone = itemView.findViewById(R.id.txt_device_phone);
            }
        }

        @NonNull
        @Override
        public DeviceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sms_device_item, parent, false);
            return new DeviceHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceHolder holder, int position) {
            JSONObject device = devices.get(position);
            holder.txt_device_name.setTypeface(face_iran);
            holder.txt_device_phone.setTypeface(face_iran);
            String name = device.optString("name");
            // optString gives "" for a missing or empty name, and that is replaced by the
            // scr_device_no_name text. A missing phone shows as an empty line. Example:
            // {"phone":"123"} shows the no-name text above 123.
            holder.txt_device_name.setText(name.isEmpty() ? getString(R.string.scr_device_no_name) : name);
            holder.txt_device_phone.setText(device.optString("phone"));
            // The row tap opens the same settings screen as the button; which device was tapped is
            // not passed on.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SmsActivity.this, SmsSettingActivity.class));
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count is the size of the devices list, so the list must change only together
            // with notifyDataSetChanged, as loadDevices does.
            return devices.size();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open side menu before finishing.
        if (resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
