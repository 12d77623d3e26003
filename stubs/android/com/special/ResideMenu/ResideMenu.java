// Stand-in for the ResideMenu library's com.special.ResideMenu.ResideMenu: a side menu laid over the
// activity. It inflates the right menu layout, sits hidden on top of the activity's decor view and
// is shown by openMenu and hidden by closeMenu. Swipe and 3D settings are taken and not used.
package com.special.ResideMenu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ResideMenu extends FrameLayout {
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    private final View rightMenuView;
    private boolean opened;

    public ResideMenu(Activity activity, int leftMenuLayout, int rightMenuLayout) {
        super(activity);
        rightMenuView = LayoutInflater.from(activity).inflate(rightMenuLayout, this, false);
        addView(rightMenuView);
        setVisibility(GONE);
        setClickable(true);   // taps on the open menu do not reach the screen below
    }

    public View getRightMenuView() {
        return rightMenuView;
    }

    public void setBackground(int drawableRes) {
        setBackgroundResource(drawableRes);
    }

    /** Adds this menu over the activity's decor content, hidden until opened. */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        decor.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setSwipeDirectionDisable(int direction) {
    }

    public void setUse3D(boolean use3D) {
    }

    public void openMenu(int direction) {
        opened = true;
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void closeMenu() {
        opened = false;
        setVisibility(GONE);
    }

    public boolean isOpened() {
        return opened;
    }
}
