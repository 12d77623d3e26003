/*
 * Runs a support screen with two states, held in supportActivityState: a list of eight problem
 * categories, and a form for writing a message. Tapping a category switches to "write", swaps the
 * header and shows the form with the category title. Send posts the title and text with Ion. A
 * blocking progress dialog stays up until the callback closes it. onBackPressed and the second
 * back arrow reset the form and return to "main". ResideMenu provides a side menu that is opened
 * from the header and closed first on back.
 */
package com.welviza.ipacoeruser;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.special.ResideMenu.ResideMenu;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;
import com.victor.loading.rotate.RotateLoading;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class OurSupportActivity extends AppCompatActivity implements View.OnClickListener {

    ResideMenu resideMenu;
    RelativeLayout layout_slidemenu, layout_back_arrow, layout_back_arrow2;
    RelativeLayout header, header2;
    RotateLoading cusRotateLoading;
    Dialog ProgressDialog;
    TextView txt_box_problem, txt_recipe_problem, txt_pickup_problem, txt_car_problem, txt_driver_problem, txt_price_problem, txt_app_problem, txt_support_problem;
    TextView txt_problem_title, txt_problem_description;
    EditText et_problem_description;
    Button send_button;
    Typeface OpenSans_Regular, Roboto_Bold, regularRoboto;
    RelativeLayout rl_form, rlMainView;
    TextView tvTitle;
    SharedPreferences userPref;

    /**
     * Category number from 1 to 8 for the tapped row; it stays -1 until the first category tap.
     */
    int currentCategory;
    /**
     * Holds "main" (category list, first header) or "write" (form visible, second header); onClick
     * and onBackPressed branch on it, and any other value makes both of them do nothing.
     */
    String supportActivityState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_our_support);
        userPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Left swipe is disabled, so the menu opens only toward the right, through the slide
        // button below or a right swipe.
        resideMenu = new ResideMenu(this, R.layout.left_menu, R.layout.left_menu);
        resideMenu.setBackground(R.drawable.background);
        resideMenu.attachToActivity(OurSupportActivity.this);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setUse3D(true);

        header = findViewById(R.id.layout_header);
        header.setVisibility(View.VISIBLE);

        header2 = findViewById(R.id.layout_header2);
        header2.setVisibility(View.GONE);

        new Common().SlideMenuDesign(resideMenu, OurSupportActivity.this, "support");

        layout_slidemenu = findViewById(R.id.layout_slidemenu);
        layout_slidemenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (resideMenu.isOpened()) {
                    resideMenu.closeMenu();
                } else {
                    resideMenu.openMenu(ResideMenu.DIRECTION_RIGHT);
                }
            }
        });

        layout_back_arrow = findViewById(R.id.layout_back_arrow);
        layout_back_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        layout_back_arrow2 = findViewById(R.id.layout_back_arrow2);
        layout_back_arrow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Performs the same reset as onBackPressed in the "write" state; the two blocks
                // must stay in step or the screens will diverge.
                supportActivityState = "main";
                txt_problem_title.setText("");
                et_problem_description.setText("");
                rl_form.setVisibility(View.GONE);
                header.setVisibility(View.VISIBLE);
                header2.setVisibility(View.GONE);
            }
        });

        txt_box_problem = findViewById(R.id.txt_box_problem);
        txt_recipe_problem = findViewById(R.id.txt_recipe_problem);
        txt_pickup_problem = findViewById(R.id.txt_pickup_problem);
        txt_car_problem = findViewById(R.id.txt_car_problem);
        txt_driver_problem = findViewById(R.id.txt_driver_problem);
        txt_price_problem = findViewById(R.id.txt_price_problem);
        txt_app_problem = findViewById(R.id.txt_app_problem);
        txt_support_problem = findViewById(R.id.txt_support_problem);

        txt_problem_title = findViewById(R.id.txt_problem_title);
        txt_problem_description = findViewById(R.id.txt_problem_description);

        et_problem_description = findViewById(R.id.et_problem_description);
        send_button = findViewById(R.id.send_button);
        rl_form = findViewById(R.id.rl_form);

        // All three typefaces load the same asset, so the regular and bold views end up in one
        // font.
        OpenSans_Regular = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        regularRoboto = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        Roboto_Bold = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");

        txt_box_problem.setTypeface(OpenSans_Regular);
        txt_recipe_problem.setTypeface(OpenSans_Regular);
        txt_pickup_problem.setTypeface(OpenSans_Regular);
        txt_car_problem.setTypeface(OpenSans_Regular);
        txt_driver_problem.setTypeface(OpenSans_Regular);
        txt_price_problem.setTypeface(OpenSans_Regular);
        txt_app_problem.setTypeface(OpenSans_Regular);
        txt_support_problem.setTypeface(OpenSans_Regular);

        txt_problem_title.setTypeface(OpenSans_Regular);
        txt_problem_description.setTypeface(OpenSans_Regular);
        et_problem_description.setTypeface(OpenSans_Regular);
        send_button.setTypeface(Roboto_Bold);

        txt_box_problem.setOnClickListener(this);
        txt_recipe_problem.setOnClickListener(this);
        txt_pickup_problem.setOnClickListener(this);
        txt_car_problem.setOnClickListener(this);
        txt_driver_problem.setOnClickListener(this);
        txt_price_problem.setOnClickListener(this);
        txt_app_problem.setOnClickListener(this);
        txt_support_problem.setOnClickListener(this);
        send_button.setOnClickListener(this);

        // Hides the form at start so the layout matches the "main" state set at the end of
        // onCreate.
        rl_form.setVisibility(View.GONE);

        // The full-screen translucent dialog cannot be cancelled by the user, so only the request
        // callback dismisses it.
        ProgressDialog = new Dialog(OurSupportActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        ProgressDialog.setContentView(R.layout.custom_progress_dialog);
        ProgressDialog.setCancelable(false);

        cusRotateLoading = ProgressDialog.findViewById(R.id.rotateloading_register);


        rlMainView = findViewById(R.id.rlMainView);
        tvTitle = findViewById(R.id.tvTitle);

        currentCategory = -1;
        supportActivityState = "main";
    }

    @Override
    public void onClick(View v) {
        if (supportActivityState.equals("main")) {
            supportActivityState = "write";
            header.setVisibility(View.GONE);
            header2.setVisibility(View.VISIBLE);
            // A view id that matches no branch still moves the state to "write", and the title
            // keeps its old text, which is empty after a reset.
            if (v.getId() == R.id.txt_box_problem) {
                currentCategory = 1;
                txt_problem_title.setText(getResources().getString(R.string.support_box_problem));
            } else if (v.getId() == R.id.txt_recipe_problem) {
                currentCategory = 2;
                txt_problem_title.setText(getResources().getString(R.string.support_recipe_problem));
            } else if (v.getId() == R.id.txt_pickup_problem) {
                currentCategory = 3;
                txt_problem_title.setText(getResources().getString(R.string.support_pickup_problem));
            } else if (v.getId() == R.id.txt_car_problem) {
                currentCategory = 4;
                txt_problem_title.setText(getResources().getString(R.string.support_car_problem));
            } else if (v.getId() == R.id.txt_driver_problem) {
                currentCategory = 5;
                txt_problem_title.setText(getResources().getString(R.string.support_driver_problem));
            } else if (v.getId() == R.id.txt_price_problem) {
                currentCategory = 6;
                txt_problem_title.setText(getResources().getString(R.string.support_price_problem));
            } else if (v.getId() == R.id.txt_app_problem) {
                currentCategory = 7;
                txt_problem_title.setText(getResources().getString(R.string.support_app_problem));
            } else if (v.getId() == R.id.txt_support_problem) {
                currentCategory = 8;
                txt_problem_title.setText(getResources().getString(R.string.support_problem));
            }
            rl_form.setVisibility(View.VISIBLE);
        } else if (supportActivityState.equals("write")) {
            // In the "write" state, category taps are ignored; only the send button acts.
            if (v.getId() == R.id.send_button) {
                // Only an exactly empty field is blocked; a message of only spaces is still sent.
                if (!et_problem_description.getText().toString().equals("")) {
                    ProgressDialog.show();
                    makePostRequest();
                }
            }
        }
    }

    private void makePostRequest() {

        // Posts form fields: the user id comes from the default preferences key "id" ("" if
        // absent), and support_cat carries the title text shown, not currentCategory.
        Ion.with(OurSupportActivity.this).load(Url.support_add)
                .setBodyParameter("user_id", userPref.getString("id", ""))
                .setBodyParameter("support_cat", txt_problem_title.getText().toString())
                .setBodyParameter("support_text", et_problem_description.getText().toString())
                .setBodyParameter("app_token", Common.AppToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A network or parse failure gives a null result or a non-null exception;
                        // the dialog is cancelled here because the return skips the shared cancel
                        // below.
                        if (e != null || result == null) {
                            Toast.makeText(OurSupportActivity.this, "پیام شما دریافت نشد لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                            Log.e("SERVER_RES-E", String.valueOf(e));
                            ProgressDialog.cancel();
                            return;
                        }
                        Log.d("support", result.toString());
                        JsonElement status = result.get("status");
                        // Failure needs a primitive status equal to "fail"; {"status":"ok"}, {} or
                        // {"status":{}} all count as success and open the home screen.
                        if (!(status != null && status.isJsonPrimitive() && status.getAsString().equals("fail"))) {
                            Log.e("SERVER_RES", result.toString());
                            Toast.makeText(OurSupportActivity.this, "پیام شما دریافت شد و در حال رسیدگی است.", Toast.LENGTH_SHORT).show();
                            // This activity is not finished, so it stays on the back stack behind
                            // the home screen.
                            Intent intent = new Intent(OurSupportActivity.this, HomeUserInformationActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(OurSupportActivity.this, "پیام شما دریافت نشد لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                            Log.e("SERVER_RES-E", e + " : " + result.toString());
                        }
                        ProgressDialog.cancel();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open side menu, then either leaves the screen ("main") or resets
        // the form ("write").
        if (resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            if (supportActivityState.equals("main")) {
                finish();
            } else if (supportActivityState.equals("write")) {
                supportActivityState = "main";
                txt_problem_title.setText("");
                et_problem_description.setText("");
                rl_form.setVisibility(View.GONE);
                header.setVisibility(View.VISIBLE);
                header2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump interceptors act on the views this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
