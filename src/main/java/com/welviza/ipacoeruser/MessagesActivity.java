/*
 * Lists the logged-in user's messages in a RecyclerView. onCreate sets up a side menu that opens
 * from the right and a progress dialog the user cannot dismiss. It shows that dialog, then calls
 * GetMessages, which posts Common.AppToken and the stored "id" preference to the messages
 * endpoint. Each element of the reply's messages array becomes a MessageObject built from its JSON
 * text, and the list is given to a new MessagesAdapter. The dialog is dismissed on every path
 * through GetMessages.
 */
package com.welviza.ipacoeruser;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.special.ResideMenu.ResideMenu;
import com.welviza.ipacoeruser.adapter.MessagesAdapter;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.MessageObject;
import com.welviza.ipacoeruser.utils.Url;
import com.victor.loading.rotate.RotateLoading;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesActivity extends AppCompatActivity {
    RelativeLayout layout_back_arrow, layout_slidemenu;
    ResideMenu resideMenu;
    private Dialog ProgressDialog;
    private RotateLoading cusRotateLoading;
    private List<MessageObject> messages;
    private RecyclerView rv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        // The same layout is passed for both menu sides.
        resideMenu = new ResideMenu(this, R.layout.left_menu, R.layout.left_menu);
        resideMenu.setBackground(R.drawable.background);
        resideMenu.attachToActivity(this);
        // Disables swiping for the left menu, so the menu is opened by swiping or by the
        // slide-menu button toward the right side.
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setUse3D(true);
        layout_back_arrow = findViewById(R.id.layout_back_arrow);
        layout_back_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        new Common().SlideMenuDesign(resideMenu, MessagesActivity.this, "messages");
        layout_slidemenu = findViewById(R.id.layout_slidemenu);
        layout_slidemenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slide-menu button toggles the right-side menu: it closes the menu if it is
                // open and opens it otherwise.
                if (resideMenu.isOpened()) {
                    resideMenu.closeMenu();
                } else {
                    resideMenu.openMenu(ResideMenu.DIRECTION_RIGHT);

                }
            }
        });
        /*START : INIT PROGRESS DIALOG*/
        ProgressDialog = new Dialog(MessagesActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        ProgressDialog.setContentView(R.layout.custom_progress_dialog);
        ProgressDialog.setCancelable(false);
        cusRotateLoading = ProgressDialog.findViewById(R.id.rotateloading_register);
        messages = new ArrayList<>();
        rv = findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(MessagesActivity.this);
        rv.setLayoutManager(llm);
        // The dialog blocks the screen until GetMessages finishes; both of its branches dismiss
        // it.
        ProgressDialog.show();
        cusRotateLoading.start();

        GetMessages();
    }

    private void GetMessages()
    {
        // The "id" preference is written by LoginActivity on a successful login; without it an
        // empty string is sent.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MessagesActivity.this);

        if (Common.isNetworkAvailable(MessagesActivity.this)) {
            Ion.with(MessagesActivity.this)
                    .load(Url.GetMessages)
                    .setBodyParameter("app_token", Common.AppToken)
                    .setBodyParameter("id",sp.getString("id",""))
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {

                            Log.d("GetMessages","GetMessages result= "+ result);
                            JSONArray ja = null;
                            JSONObject jo=null;
                            try {
                                jo= new JSONObject(result);
                                ja =jo.getJSONArray("messages");

                                // An empty messages array sets no adapter, so the list stays blank
                                // and no error is shown.
                                if(!(ja.length() == 0))
                                {
                                    for(int i=0; i<ja.length(); i++){
                                        // Messages are appended to the field list; because
                                        // GetMessages runs once per onCreate, the list starts
                                        // empty each time.
                                        messages.add(new MessageObject(ja.get(i).toString()));
                                    }

                                    MessagesAdapter adapter = new MessagesAdapter(messages,MessagesActivity.this);
                                    rv.setAdapter(adapter);

                                }
                            } catch (Exception e1) {
                                // A failed request (null result) or a reply without a messages
                                // array shows an error instead of an empty list.
                                e1.printStackTrace();
                                Common.showMkError(MessagesActivity.this, getResources().getString(R.string.server_error));
                            }

                            // Placed after the try/catch so the dialog closes after both a parsed
                            // reply and an error.
                            ProgressDialog.dismiss();
                            cusRotateLoading.stop();

                        }
                    });

        }else{
            // With no network no request is made; the dialog is closed at once and the connection
            // notice is shown.
            ProgressDialog.dismiss();
            cusRotateLoading.stop();
            Common.showInternetInfo(MessagesActivity.this, "");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open side menu and finishes the activity only when the menu is
        // already closed.
        if (resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            finish();

        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump can intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
