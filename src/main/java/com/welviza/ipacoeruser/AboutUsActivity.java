/*
 * Shows a fixed about-us text under the app's side menu. onCreate builds a ResideMenu, wires the
 * back arrow and the menu button, and sets the bundled font on both text views. The back key
 * closes an open menu before it leaves the screen.
 */
package com.welviza.ipacoeruser;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.special.ResideMenu.ResideMenu;
import com.welviza.ipacoeruser.utils.Common;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * About the service: a short text.
 */
public class AboutUsActivity extends AppCompatActivity {

    RelativeLayout layout_back_arrow, layout_slidemenu;
    ResideMenu resideMenu;
    TextView txt_about_us_title, txt_about_us_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        // The same menu layout is passed for both sides, but left-side swiping is turned off below
        // and the button opens only the right side, so the right menu is the one the user sees.
        resideMenu = new ResideMenu(this, R.layout.left_menu, R.layout.left_menu);
        resideMenu.setBackground(R.drawable.background);
        resideMenu.attachToActivity(this);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setUse3D(true);
        new Common().SlideMenuDesign(resideMenu, AboutUsActivity.this, "about us");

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

        // The font is loaded from assets each time the screen is created and is applied only to
        // the two text views.
        Typeface face_iran = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        txt_about_us_title = findViewById(R.id.txt_about_us_title);
        txt_about_us_text = findViewById(R.id.txt_about_us_text);
        txt_about_us_title.setTypeface(face_iran);
        txt_about_us_text.setTypeface(face_iran);
    }

    /**
     * Back closes the menu first, so one press never both closes the menu and finishes the screen.
     */
    @Override
    public void onBackPressed() {
        if (resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
