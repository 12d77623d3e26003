package com.welviza.ipacoeruser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.welviza.ipacoeruser.utils.Common;
import com.welviza.ipacoeruser.utils.Url;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.BackendServer;

/** The phone's part for tests and the start: the server, the looper, and following started screens. */
public class AppRun {

    /** Starts the stand-in server once and lets MediaPlayer know what the app's sound is. */
    public static void prepare() {
        BackendServer.start();
        // Every media source reports 200 ms of playback and no preparation delay, so the app's
        // sound can play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /**
     * Keeps numbers made in the same microsecond apart.
     */
    private static int users = 0;

    /**
     * Signs a new user up on the server with the code it sent (as RegisterActivity does) and stores the session as
     * LoginActivity does; returns the user's JSON (id, mobile, AppToken, ...).
     */
    public static JSONObject signUpNewUser() throws Exception {
        // The same scheme as AccountFlowTest.newMobile, but with the 0935 prefix so the two never
        // collide.
        String mobile = String.format("0935%07d", (System.nanoTime() / 1000 + users++) % 10000000);
        // Asks for the code first, so latestCode has one for the sign-up.
        post(Url.SendSMS, "mobile", mobile, "type", "user", "app_token", Url.token_app);
        JSONObject answer = new JSONObject(post(Url.signupUrl, "username", mobile, "password", "secret9",
                "name", "Test " + mobile, "keycoupon", "", "code", BackendServer.latestCode(mobile), "app_token", Url.token_app));
        JSONObject user = answer.getJSONArray("user_Detail").getJSONObject(0);
        Common.CabDetail = new JSONArray(answer.getString("cabDetails"));
        Common.MoneyAmount = user.getInt("wallet_amount");
        Common.AppToken = user.getString("AppToken");
        Common.Mobile = mobile;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        edit.putString("id", user.getString("id")).putString("name", user.getString("name"))
                .putString("password", "secret9").putString("username", mobile).putString("mobile", mobile)
                .putString("share_key", user.optString("share_key")).putString("isLogin", "1")
                .putString("userImage", user.getString("image")).commit();
        // Added so callers can log in with the password they were given.
        user.put("password", "secret9");
        return user;
    }

    /** A form POST to the server, as the app's Ion calls make them; returns the answer's text. */
    public static String post(String url, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Keys and values alternate; an odd count throws. Only values are URL-encoded.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws on an HTTP error status, so a failed server call fails the
        // test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lets looper time pass (and real time, for network answers) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // Bounded by wall-clock time, not looper time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            // Each turn moves the looper 10 ms and sleeps 10 real ms, so background network
            // threads can answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One last check after the deadline, so a condition met on the last turn still counts.
        return condition.getAsBoolean();
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity and launches it as the phone would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(long millis) {
        Intent[] next = new Intent[1];
        // Returns null when nothing was started in time; callers use that as "no next screen".
        if (!waitFor(() -> (next[0] = nextStarted()) != null, millis)) return null;
        return (T) launch(next[0]);
    }

    public static Activity launch(Intent intent) {
        try {
            // Needs an explicit component; the activity is rebuilt with the same intent, extras
            // included.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views of a view tree, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false under a hidden ancestor, so the whole subtree is skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are left out and the rest are trimmed.
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
