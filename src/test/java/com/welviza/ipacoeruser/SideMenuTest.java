/*
 * Opens the slide menu on SmsActivity for a freshly signed-up user and taps every item, checking
 * the screen, web page or share text each one leads to. click presses an item in the right-hand
 * menu view and returns the intent it started, failing if there is none. shared unwraps a chooser
 * intent to the text being shared. Each screen is launched after its click to prove it starts,
 * while the menu stays on the same SmsActivity throughout.
 */
package com.welviza.ipacoeruser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;
import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    @Before
    public void setUp() {
        AppRun.prepare();
        Common.Mobile = "";
    }

    /** Clicks a menu item and returns the intent it started. */
    private static Intent click(ResideMenu menu, int id) {
        menu.getRightMenuView().findViewById(id).performClick();
        Intent next = AppRun.nextStarted();
        assertTrue("item " + id + " started nothing", next != null);
        return next;
    }

    /**
     * Share items start a chooser; the shared text sits in EXTRA_TEXT of the wrapped intent.
     */
    private static String shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void menuShowsUserAndEachItemOpensItsScreenOrPage() throws Exception {
        JSONObject user = AppRun.signUpNewUser();
        SmsActivity screen = Robolectric.buildActivity(SmsActivity.class).setup().get();
        ResideMenu menu = screen.resideMenu;
        screen.findViewById(R.id.layout_slidemenu).performClick();
        assertTrue(menu.isOpened());
        // The header shows the name the server gave at sign-up.
        assertEquals(user.getString("name"), ((TextView) menu.getRightMenuView().findViewById(R.id.txt_user_name)).getText().toString());

        // Screens and item ids are paired by index, so the two arrays must stay in the same order.
        Class<?>[] screens = {AboutUsActivity.class, OurSupportActivity.class, UserInformationActivity.class,
                ChargeMoneyActivity.class, AllTripActivity.class, MessagesActivity.class, UserProfileActivity.class,
                HomeUserInformationActivity.class};
        int[] items = {R.id.layout_about_us, R.id.layout_support, R.id.layout_user_information, R.id.layout_charge,
                R.id.layout_my_trip, R.id.layout_messages, R.id.layout_user, R.id.layout_tool};
        for (int i = 0; i < items.length; i++) {
            Intent next = click(menu, items[i]);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Activity opened = AppRun.launch(next);
            assertTrue(opened.getClass() == screens[i]);
        }
        assertEquals(Url.shop, click(menu, R.id.layout_Shop).getDataString());
        assertEquals(Url.help, click(menu, R.id.layout_learning).getDataString());
        String shareKey = user.getString("share_key");
        // The share-trip link carries the user's share_key wrapped in fixed text; the invite only
        // needs the key somewhere in its text.
        assertTrue(shared(click(menu, R.id.layout_sharetrip)).contains(Url.ShareTrip + "?key=XvpuMis" + shareKey + "RnE5se6Des"));
        assertTrue(shared(click(menu, R.id.layout_invite_friends)).contains(shareKey));

        // Booking from the menu starts home and finishes the current screen, so it is clicked
        // last.
        Intent home = click(menu, R.id.layout_book_my_trip);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
