package com.welviza.ipacoeruser.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welviza.ipacoeruser.R;

/**
 * A panel at the top of the screen telling that the internet is not reachable. It stays until its
 * OK view (getIv_ok) is used by the caller to close it, so ms is not a timeout here; the heading
 * is the panel's own (callers pass a title such as "SUCCESS!" that does not fit it). An empty text
 * shows the default hint.
 */
public class InternetInfoPanel extends Dialog {

    /**
     * This is the only kind of panel.
     */
    public enum InternetInfoPanelType {
        MKInfoPanelTypeInfo
    }

    private final TextView iv_ok;

    public InternetInfoPanel(Activity activity, InternetInfoPanelType type, String title, String text, int ms) {
        // The translucent no-title theme leaves only the layout visible.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.internet_info_panel);
        // Back also closes the panel.
        setCancelable(true);

        Window window = getWindow();
        if (window != null) {
            // Placed at the top, full width, and as tall as its content.
            window.setGravity(Gravity.TOP);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        Typeface face = Typeface.createFromAsset(activity.getAssets(), "fonts/IRANSansMobile.ttf");

        TextView txtTitle = findViewById(R.id.txt_internet_info_title);
        TextView txtText = findViewById(R.id.txt_internet_info_text);
        iv_ok = findViewById(R.id.iv_ok);
        txtTitle.setTypeface(face);
        txtText.setTypeface(face);
        iv_ok.setTypeface(face);

        // Null, empty or blank text falls back to the default hint.
        if (text != null && !text.trim().isEmpty()) {
            txtText.setText(text);
        } else {
            txtText.setText(R.string.scr_internet_info_text);
        }
    }

    /** The OK view; the caller sets its click listener to close the panel. */
    public TextView getIv_ok() {
        return iv_ok;
    }
}
