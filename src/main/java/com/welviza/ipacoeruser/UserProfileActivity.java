/*
 * Shows the signed-in user's name, mobile and avatar from the default shared preferences, and
 * wires up the side menu and the change-password button. onCreate reads the stored values once, so
 * edits made elsewhere appear only when the activity is recreated. The side menu opens from the
 * right, and both the back key and the back arrow close an open menu before leaving the screen.
 * The password button copies the stored mobile into Common.Mobile when that field is empty, then
 * starts NewPasswordActivity.
 */
package com.welviza.ipacoeruser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.special.ResideMenu.ResideMenu;
import com.squareup.picasso.Picasso;
import com.welviza.ipacoeruser.utils.CircleTransform;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The signed-in user's profile: avatar, name and mobile as stored at login, and a
 * button to change the password (NewPasswordActivity).
 */
public class UserProfileActivity extends AppCompatActivity {

    RelativeLayout layout_back_arrow, layout_slidemenu;
    ResideMenu resideMenu;
    ImageView img_profile_avatar;
    TextView txt_profile_title, txt_profile_name, txt_profile_mobile;
    Button btn_profile_change_password;
    SharedPreferences userPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        userPref = PreferenceManager.getDefaultSharedPreferences(this);

        resideMenu = new ResideMenu(this, R.layout.left_menu, R.layout.left_menu);
        resideMenu.setBackground(R.drawable.background);
        resideMenu.attachToActivity(this);
        // Only the right-hand menu is reachable: the same layout is passed for both sides and left
        // swipes are turned off.
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setUse3D(true);
        new Common().SlideMenuDesign(resideMenu, UserProfileActivity.this, "profile");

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

        // The font is loaded once here and applied to each of the four views below.
        Typeface face_iran = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        img_profile_avatar = findViewById(R.id.img_profile_avatar);
        txt_profile_title = findViewById(R.id.txt_profile_title);
        txt_profile_name = findViewById(R.id.txt_profile_name);
        txt_profile_mobile = findViewById(R.id.txt_profile_mobile);
        btn_profile_change_password = findViewById(R.id.btn_profile_change_password);
        txt_profile_title.setTypeface(face_iran);
        txt_profile_name.setTypeface(face_iran);
        txt_profile_mobile.setTypeface(face_iran);
        btn_profile_change_password.setTypeface(face_iran);

        txt_profile_name.setText(userPref.getString("name", ""));
        txt_profile_mobile.setText(userPref.getString("mobile", ""));

        String userImage = userPref.getString("userImage", "");
        // Skips both an empty value and the literal text "null", so no image request is made for a
        // user without a picture and the view keeps its layout image.
        if (!userImage.equals("") && !userImage.equals("null")) {
            // The stored file name is appended to Url.userImageUrl; the placeholder shows while
            // loading and CircleTransform crops the result to a circle.
            Picasso.with(this).load(Uri.parse(Url.userImageUrl + userImage))
                    .placeholder(R.drawable.avatar_placeholder)
                    .transform(new CircleTransform())
                    .into(img_profile_avatar);
        }

        btn_profile_change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NewPasswordActivity sends Common.Mobile, which only the login form sets; after a
                // silent login it is taken from the stored mobile.
                if (Common.Mobile.equals("")) {
                    Common.Mobile = userPref.getString("mobile", "");
                }
                startActivity(new Intent(UserProfileActivity.this, NewPasswordActivity.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open side menu, so one press never both closes the menu and leaves
        // the screen; the back arrow goes through here too.
        if (resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept the views this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
