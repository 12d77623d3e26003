package com.welviza.ipacoeruser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welviza.ipacoeruser.utils.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        AppRun.prepare();
        Common.Mobile = "";
    }

    @Test
    public void noStoredUserEndsOnMobileEntryWithIntroOnFirstRun() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity login = AppRun.follow(8000);
        assertTrue(login instanceof LoginActivity);
        Activity entry = AppRun.follow(2000);
        assertTrue(entry instanceof RecoverPasswordActivity);
        Activity intro = AppRun.follow(2000);
        assertTrue(intro instanceof IntroActivity);
        assertTrue(intro.getSharedPreferences("intro", 0).getBoolean("is_showed", false));

        // the intro is shown once only
        Robolectric.buildActivity(RecoverPasswordActivity.class).setup();
        assertEquals(null, AppRun.follow(500));
    }
}
