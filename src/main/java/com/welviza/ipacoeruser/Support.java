/*
 * Shows a web page inside the app, with a side menu and a back arrow. onCreate attaches a
 * ResideMenu styled through Common and points the WebView at a fixed address. It then turns on
 * JavaScript, DOM storage, zoom controls and uncached loading. Errors from either WebViewClient
 * error callback appear as a short toast, and each page start shows a long loading toast. The back
 * key closes an open menu before leaving the screen.
 */
package com.welviza.ipacoeruser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.special.ResideMenu.ResideMenu;
import com.welviza.ipacoeruser.utils.Common;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class Support extends AppCompatActivity{
    ResideMenu resideMenu;
    RelativeLayout layout_slidemenu, layout_back_arrow;
    private WebView mWebview ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        mWebview  = findViewById(R.id.web_view);
        layout_back_arrow = findViewById(R.id.layout_back_arrow);

        layout_back_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        resideMenu = new ResideMenu(Support.this, R.layout.left_menu, R.layout.left_menu);
        resideMenu.setBackground(R.drawable.background);
        resideMenu.attachToActivity(Support.this);
        // With left swipes turned off, the menu opens from the right only, the same side the
        // header toggle uses.
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setUse3D(true);
        new Common().SlideMenuDesign(resideMenu,Support.this,"messages");

         layout_slidemenu = findViewById(R.id.layout_slidemenu);
         layout_slidemenu.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // Checking the menu state lets one header button both open and close the menu.
                 if (resideMenu.isOpened()){
                     resideMenu.closeMenu();
                 }else {
                     resideMenu.openMenu(ResideMenu.DIRECTION_RIGHT);
                 }
             }
         });

        final Activity activity = this;
        mWebview.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // The newer error callback is passed to the older signature, so both callback
                // paths show the same toast.
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Toast.makeText(Support.this,"در حال لود...",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
            }
        });

        mWebview .loadUrl("https://app.example/tool/");
        WebSettings webSettings = mWebview.getSettings();
        // JavaScript and DOM storage are turned on for the page's scripts. LOAD_NO_CACHE below
        // makes every load go to the network instead of the cache.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);


        // Setting this listener replaces the earlier one, so the arrow finishes the activity without
        // first closing an open menu.
        layout_back_arrow.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        } );

    }


    @Override
    public void onBackPressed() {
        // Back first closes an open menu. Only a press with the menu already closed leaves the
        // activity.
        if (resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
        super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Same ViewPump wrapping as the splash screen, so views inflated here also pass through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
