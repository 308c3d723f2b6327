/*
 * Gives each Robolectric test a running V9Server and points APIClient at it through a system
 * property before any screen opens. One server is kept in a static field and shared by every test
 * in the JVM. Some helpers call the server directly over OkHttp to make accounts, sign in and read
 * replies. Others open activities, find views by their text or hint, click them, and run the main
 * looper until a condition holds. Emails, usernames and ESP ids draw on one shared counter, so
 * tests never reuse each other's server records. startHosts runs before each test, so session,
 * prefs and the waits can rely on app and server being set.
 */
package com.velleno.iot;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velleno.iot.host.AndroidKeyStoreStandIn;
import com.velleno.iot.host.V9Server;
import com.velleno.iot.networking.APIClient;
import com.velleno.iot.networking.SecureSession;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Starts the V9 and keystore stand-ins for a Robolectric test and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * ADMIN is signed in directly and never registered here; the tests treat it as a system admin.
     * PASSWORD is the password of every account made through account.
     */
    static final String ADMIN = "admin@velleno.example", ADMIN_PASSWORD = "yonetici-parola-2026";
    static final String PASSWORD = "uzun-bir-parola-1";
    /**
     * Shared by all tests and subclasses; each incrementAndGet yields a new number, so names built
     * from it differ across the whole run.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Static, so the server started by the first test is reused by later ones; nothing here stops
     * it.
     */
    static V9Server server;
    Application app;

    /**
     * Port 0 is passed to start and the URL is read back from baseUrl. Setting the property before
     * each test makes APIClient, read later by the app, reach this server. The keystore
     * replacement is installed before SecureSession is used.
     */
    @Before public void startHosts() throws IOException {
        if (server == null) server = V9Server.start(0);
        System.setProperty(APIClient.BASE_URL_PROPERTY, server.baseUrl());
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the prefix, then the next counter value, then a fixed domain part, so two calls with
     * the same prefix still differ.
     */
    static String unique(String prefix) { return prefix + COUNTER.incrementAndGet() + "@velleno.example"; }

    /**
     * Gives DM- followed by 16 upper-case hex digits, 19 characters in all. Adding the counter
     * keeps two ids from the same nanosecond apart.
     */
    static String uniqueEsp() { return String.format("DM-%016X", System.nanoTime() + COUNTER.incrementAndGet()); }

    /** Calls the stand-in server as any client would; the reply carries "status" beside its fields. */
    static JsonObject http(String method, String path, String bearer, JsonObject body) {
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path);
        // An empty bearer sends no Authorization header. bearer must not be null, since isEmpty is
        // called on it.
        if (!bearer.isEmpty()) request.header("Authorization", "Bearer " + bearer);
        // GET goes without a body, since OkHttp rejects one on GET. Other methods send body as
        // JSON, or {} when body is null.
        request.method(method, method.equals("GET") ? null
                : RequestBody.create(String.valueOf(body == null ? new JsonObject() : body), MediaType.get("application/json")));
        try (Response response = HTTP.newCall(request.build()).execute()) {
            // The reply must be a JSON object. Only its data member is kept, so a reply without
            // data comes back holding just status.
            JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
            JsonObject out = reply.has("data") ? reply.getAsJsonObject("data") : new JsonObject();
            // Status is added on the client side, so a caller reads the reply fields and the HTTP
            // code from one object, e.g. 401 for a logged-out token.
            out.addProperty("status", response.code());
            return out;
        } catch (IOException ex) {
            // I/O failures become AssertionError, so the calling test fails without needing throws
            // clauses.
            throw new AssertionError(ex);
        }
    }

    static JsonObject json(String... pairs) {
        JsonObject o = new JsonObject();
        // Arguments run key, value, key, value. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and every value is stored as a string.
        for (int i = 0; i < pairs.length; i += 2) o.addProperty(pairs[i], pairs[i + 1]);
        return o;
    }

    static int login(String email, String password) {
        // Returns only the HTTP code, not the token.
        return http("POST", "auth/login", "", json("email", email, "password", password)).get("status").getAsInt();
    }

    /** A verified account, made through the server's register and confirm calls. */
    static String account(String email) {
        // Registers with a fresh username, then confirms with the code mailedCode returns for that
        // email. Neither reply is checked, so a failed step only shows later, as a failed sign-in.
        http("POST", "auth/register", "", json("username", "kisi" + COUNTER.incrementAndGet(), "email", email,
                "password", PASSWORD, "confirm_password", PASSWORD));
        http("POST", "auth/verification/confirm", "", json("email", email, "code", server.mailedCode(email)));
        return email;
    }

    /** Signs in over HTTP; returns the token. */
    static String token(String email, String password) {
        // Throws NullPointerException when the reply has no token, e.g. on a wrong password,
        // because get returns null.
        return http("POST", "auth/login", "", json("email", email, "password", password)).get("token").getAsString();
    }

    /** Signs in over HTTP and stores the session the way LoginActivity does; returns the token. */
    String session(String email, String password) {
        JsonObject data = http("POST", "auth/login", "", json("email", email, "password", password));
        // Token and expiry go to SecureSession and the email to the DMAppsESP preferences. Screens
        // opened afterwards then see a signed-in user without LoginActivity running.
        if (!new SecureSession(app).save(data.get("token").getAsString(), data.get("expires_at").getAsString())) fail("session not stored");
        prefs().edit().putString("user_email", email).apply();
        return data.get("token").getAsString();
    }

    /**
     * Mode 0 is MODE_PRIVATE; this is the same file LaunchTest reads pending_qr_data from.
     */
    SharedPreferences prefs() { return app.getSharedPreferences("DMAppsESP", 0); }

    /** Runs the main looper until the condition holds (server replies arrive from OkHttp's thread). */
    static void waitFor(String what, BooleanSupplier condition) {
        // The ten-second limit is measured on the wall clock, not on the looper's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // idle runs what is queued on the main looper, including callbacks posted from
            // OkHttp's threads. The 5 ms sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException ex) { throw new AssertionError(ex); }
        }
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible before
        // returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type) { return open(type, new Intent(RuntimeEnvironment.getApplication(), type)); }

    static Intent started(Activity activity) {
        // peek leaves the intent queued while waiting; getNextStartedActivity then removes it, so
        // a second call waits for a new start.
        waitFor("a started activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first, each parent before its children, with root itself first.
     */
    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    /** The text view (or button, or field) whose text or hint is label. */
    static TextView find(View root, String label) {
        // Matches exact text or hint. The first match in depth-first order wins, and null means no
        // view carries the label.
        for (View v : views(root)) {
            if (v instanceof TextView && (label.equals(((TextView) v).getText().toString())
                    || label.equals(String.valueOf(((TextView) v).getHint())))) return (TextView) v;
        }
        return null;
    }

    static TextView find(Activity activity, String label) { return find(activity.getWindow().getDecorView(), label); }

    static void click(Activity activity, String label) {
        TextView view = find(activity, label);
        // The label is the assertion message, so a failure names the missing view.
        assertNotNull(label, view);
        view.performClick();
        // Idling after the click lets handlers posted by the click run before the test checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws NullPointerException if no view has that hint or text.
     */
    static void type(Activity activity, String hint, String text) { find(activity, hint).setText(text); }

    static String screen(View root) {
        StringBuilder out = new StringBuilder();
        // Only shown views count, meaning the view and all its ancestors are visible. Each gets
        // one line, so tests can search the result with contains.
        for (View v : views(root)) if (v instanceof TextView && v.isShown()) out.append(((TextView) v).getText()).append('\n');
        return out.toString();
    }

    static String screen(Activity activity) { return screen(activity.getWindow().getDecorView()); }

    static void waitForText(Activity activity, String text) { waitFor(text, () -> screen(activity).contains(text)); }

    /**
     * The most recently created dialog, which may already be dismissed; wrongPinIsRefused expects
     * null when none was made.
     */
    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    /** Presses the latest dialog's button (or view) labelled label. */
    static void press(String label) {
        // Searches only the dialog's window, so a button with the same label on the activity
        // behind it is not pressed.
        TextView button = find(dialog().getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
