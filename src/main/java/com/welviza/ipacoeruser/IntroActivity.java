/*
 * Records at creation that the intro was seen, then shows a title, a text and a start button that
 * finishes the screen. sendIntent starts it from any Activity.
 */
package com.welviza.ipacoeruser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The first-run introduction, shown once over RecoverPasswordActivity: opening it sets "is_showed"
 * in the "intro" preferences, and its start button closes it.
 */
public class IntroActivity extends AppCompatActivity {

    TextView txt_intro_title, txt_intro_text;
    Button btn_intro_start;

    public static void sendIntent(Activity activity) {
        Intent intent = new Intent(activity, IntroActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // The flag goes to the separate "intro" preferences file, not the default one. It is
        // written in onCreate, before the user reads anything, so leaving with the back key also
        // counts as shown. commit() writes it synchronously.
        SharedPreferences.Editor editor = getSharedPreferences("intro", MODE_PRIVATE).edit();
        editor.putBoolean("is_showed", true);
        editor.commit();

        Typeface face_iran = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile.ttf");
        txt_intro_title = findViewById(R.id.txt_intro_title);
        txt_intro_text = findViewById(R.id.txt_intro_text);
        btn_intro_start = findViewById(R.id.btn_intro_start);
        txt_intro_title.setTypeface(face_iran);
        txt_intro_text.setTypeface(face_iran);
        btn_intro_start.setTypeface(face_iran);

        btn_intro_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing only closes this screen and returns to the one beneath; nothing else
                // is stored here.
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by ViewPump for inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
