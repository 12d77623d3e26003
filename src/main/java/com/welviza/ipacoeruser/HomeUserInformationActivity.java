/*
 * Shows a greeting with the stored user name and three buttons, each of which starts another
 * screen that stays on the back stack above this one. onCreate sets up the side menu, the fonts
 * and the click listeners. onResume refreshes the name from the default preferences each time the
 * screen comes back to the front. Unlike the other screens, it has no back arrow, only the menu
 * button.
 */
package com.welviza.ipacoeruser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.special.ResideMenu.ResideMenu;
import com.welviza.ipacoeruser.utils.Common;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The hub after login: the user's name and the ways on: book a trip (HomeActivity), the SMS devices
 * (SmsActivity) and the web tool page (Support).
 */
public class HomeUserInformationActivity extends AppCompatActivity {

    RelativeLayout layout_slidemenu;
    ResideMenu resideMenu;
    TextView txt_hub_title, txt_hub_user_name;
    Button btn_hub_book_trip, btn_hub_sms, btn_hub_tool;
    Typeface face_iran;
    SharedPreferences userPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_user_information);
        userPref = PreferenceManager.getDefaultSharedPreferences(this);

        resideMenu = new ResideMenu(this, R.layout.left_menu, R.layout.left_menu);
        resideMenu.setBackground(R.drawable.background);
        resideMenu.attachToActivity(this);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setUse3D(true);
        new Common().SlideMenuDesign(resideMenu, HomeUserInformationActivity.this, "layout_tool");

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

        face_iran = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        txt_hub_title = findViewById(R.id.txt_hub_title);
        txt_hub_user_name = findViewById(R.id.txt_hub_user_name);
        btn_hub_book_trip = findViewById(R.id.btn_hub_book_trip);
        btn_hub_sms = findViewById(R.id.btn_hub_sms);
        btn_hub_tool = findViewById(R.id.btn_hub_tool);

        // All five views get the bundled font; the greeting text itself is set only in onResume.
        txt_hub_title.setTypeface(face_iran);
        txt_hub_user_name.setTypeface(face_iran);
        btn_hub_book_trip.setTypeface(face_iran);
        btn_hub_sms.setTypeface(face_iran);
        btn_hub_tool.setTypeface(face_iran);

        // Each button starts its target without finishing this screen, so back from there returns
        // here.
        btn_hub_book_trip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeUserInformationActivity.this, HomeActivity.class));
            }
        });
        btn_hub_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeUserInformationActivity.this, SmsActivity.class));
            }
        });
        btn_hub_tool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeUserInformationActivity.this, Support.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The name is read in onResume, not onCreate, so a name changed on another screen shows on
        // return. With no "name" stored, the greeting gets "".
        txt_hub_user_name.setText(getString(R.string.scr_hub_hello, userPref.getString("name", "")));
    }

    @Override
    public void onBackPressed() {
        // Back closes an open side menu first; otherwise it finishes the hub.
        if (resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context for view inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
