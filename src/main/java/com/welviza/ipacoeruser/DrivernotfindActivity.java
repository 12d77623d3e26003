/*
 * Screen shown when no driver was found, offering a phone call to a fixed number or a jump to
 * HomeActivity. The call button places the call directly and first asks for the CALL_PHONE
 * permission if it has not been granted. A grant comes back through onRequestPermissionsResult,
 * which clicks the button again. The back arrow finishes at once, while the system back key first
 * closes an open side menu.
 */
package com.welviza.ipacoeruser;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.special.ResideMenu.ResideMenu;
import com.welviza.ipacoeruser.utils.Common;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class DrivernotfindActivity extends AppCompatActivity{

    RelativeLayout layout_back_arrow, layout_slidemenu;
    ResideMenu resideMenu;
    Typeface OpenSans_Bold, OpenSans_Regular, Roboto_Bold;
    TextView txt_about_us_email, txt_about_us_code;
    Button  call_button,home_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_not_find);

        // Same side-menu setup as the other screens: left swipes are disabled, and the menu button
        // opens the right side.
        resideMenu = new ResideMenu(this, R.layout.left_menu, R.layout.left_menu);
        resideMenu.setBackground(R.drawable.background);
        resideMenu.attachToActivity(this);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setUse3D(true);

        layout_back_arrow = findViewById(R.id.layout_back_arrow);
        layout_back_arrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        new Common().SlideMenuDesign(resideMenu, DrivernotfindActivity.this, "about us");

        layout_slidemenu = findViewById(R.id.layout_slidemenu);
        layout_slidemenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(resideMenu.isOpened()){
                    resideMenu.closeMenu();
                }else{
                    resideMenu.openMenu(ResideMenu.DIRECTION_RIGHT);
                }
            }
        });

        // All three typeface fields load one font file, so the names do not change the look.
        OpenSans_Bold = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        OpenSans_Regular = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        Roboto_Bold = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");

        txt_about_us_email = findViewById(R.id.txt_about_us_email);
        txt_about_us_code = findViewById(R.id.txt_about_us_code);
        call_button = findViewById(R.id.call_dnotf);
        home_button = findViewById(R.id.home_button);

        txt_about_us_email.setTypeface(OpenSans_Regular);
        txt_about_us_code.setTypeface(OpenSans_Regular);
        call_button.setTypeface(Roboto_Bold);
        home_button.setTypeface(Roboto_Bold);

        // ACTION_CALL dials without a confirmation screen, so it needs the runtime CALL_PHONE
        // grant; any exception is caught and the click then does nothing visible.
        call_button.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:01234567890"));
                    // Without the grant the permission is asked for, and onRequestPermissionsResult
                    // taps this button again once it is granted.
                    if (ActivityCompat.checkSelfPermission(DrivernotfindActivity.this, Manifest.permission.CALL_PHONE) !=  PackageManager.PERMISSION_GRANTED){
                        // Request code 1 is not checked in onRequestPermissionsResult; this is the
                        // only permission request made in this activity.
                        ActivityCompat.requestPermissions(DrivernotfindActivity.this,new String[]{Manifest.permission.CALL_PHONE},1);
                        return;
                    }
                    startActivity(intent);
                }catch (Exception e){

                }
            }
        });

        home_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(DrivernotfindActivity.this, HomeActivity.class);
                // This activity is not finished here, so it is left behind when HomeActivity
                // starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });

    }

    /**
     * Only the first result is looked at; on a grant the click is replayed so the call goes ahead,
     * and on a denial nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            call_button.performClick();
        }
    }

    @Override
    public void onBackPressed() {

        if(resideMenu.isOpened()){

            resideMenu.closeMenu();

        }else{

            finish();

        }

    }

    /**
     * Routes view inflation through ViewPump's interceptors, as the charge screen does.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
