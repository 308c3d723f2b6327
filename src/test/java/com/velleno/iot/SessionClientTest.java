/*
 * Checks SecureSession's token and expiry rules and APIClient.call's refusals and 401 handling,
 * using the app, waitFor and session helpers inherited from AppHarness. Each call reports into an
 * Outcome, which later assertions read directly or poll through waitFor.
 */
package com.velleno.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.velleno.iot.networking.APIClient;
import com.velleno.iot.networking.SecureSession;

import org.junit.Test;

/** SecureSession's checks and APIClient's refusals and its 401 handling. */
public class SessionClientTest extends AppHarness {
    /**
     * Far enough ahead that save's future-expiry check passes on any realistic clock.
     */
    private static final String FUTURE = "2099-01-01 00:00:00";
    /**
     * Each is 64 lowercase hex characters; the test rejects the uppercase form and a 63-character
     * cut.
     */
    private static final String TOKEN = "0123456789abcdef".repeat(4), OTHER = "fedcba9876543210".repeat(4);

    /** What one call reported: status -1 until it reports. */
    private static final class Outcome implements APIClient.Result {
        /**
         * waitFor polls status, so -1 means no callback yet; success always records 200.
         */
        String message; int status = -1;
        @Override public void success(JsonObject data) { status = 200; }
        @Override public void error(String message, int httpStatus) { this.message = message; status = httpStatus; }
    }

    /**
     * A rejected save also wipes the token saved before it, so token() reads "" right after the
     * uppercase attempt.
     */
    @Test public void sessionRejectsBadTokenAndPastExpiryAndWipesTheOldOne() {
        SecureSession session = new SecureSession(app);
        assertTrue(session.save(TOKEN, FUTURE));
        assertEquals(TOKEN, session.token());
        assertFalse(session.save(TOKEN.toUpperCase(), FUTURE));
        assertEquals("", session.token());
        assertFalse(session.save(TOKEN.substring(1), FUTURE));
        assertFalse(session.save(TOKEN, "2001-01-01 00:00:00"));
        assertFalse(session.save(TOKEN, "gelecek"));
        assertEquals("", session.token());
    }

    /**
     * Neither a different token nor "" matches the stored one, so both calls leave it in place.
     */
    @Test public void clearIfCurrentClearsOnlyTheMatchingSession() {
        SecureSession session = new SecureSession(app);
        session.save(TOKEN, FUTURE);
        session.clearIfCurrent(OTHER);
        session.clearIfCurrent("");
        assertEquals(TOKEN, session.token());
        session.clearIfCurrent(TOKEN);
        assertEquals("", session.token());
    }

    /**
     * The assertions follow each call with no waiting, so these refusals reach the Outcome before
     * call returns. The 401 text matches message(401, false).
     */
    @Test public void clientRefusesBadPathsMethodsAndMissingSession() {
        APIClient api = new APIClient(app);
        for (String path : new String[] {"../devices", "/devices", "devices?x=1", "devices/a..b", "devices/DM 1"}) {
            Outcome outcome = new Outcome();
            api.call("GET", path, null, false, outcome);
            assertEquals(path, 400, outcome.status);
            assertEquals("Geçersiz istek.", outcome.message);
        }
        Outcome put = new Outcome();
        api.call("PUT", "devices", null, false, put);
        assertEquals("Desteklenmeyen istek.", put.message);
        Outcome anonymous = new Outcome();
        api.call("GET", "devices", null, true, anonymous);
        assertEquals(401, anonymous.status);
        assertEquals("Oturumunuz sona erdi. Yeniden giriş yapın.", anonymous.message);
    }

    /**
     * TOKEN is unknown to the server, so its 401 clears it. The second request goes out with
     * OTHER, then a real login stores a fresh token; the 401 for OTHER must leave that fresh token
     * in place.
     */
    @Test public void unauthorizedReplyClearsOnlyTheSessionItWasSentWith() {
        APIClient api = new APIClient(app);
        SecureSession session = api.session();
        session.save(TOKEN, FUTURE);
        Outcome first = new Outcome();
        api.call("GET", "devices", null, true, first);
        waitFor("401", () -> first.status == 401);
        assertEquals("", session.token());

        session.save(OTHER, FUTURE);
        Outcome second = new Outcome();
        api.call("GET", "devices", null, true, second);
        String fresh = session(ADMIN, ADMIN_PASSWORD);
        waitFor("401", () -> second.status == 401);
        assertEquals(fresh, session.token());
    }
}
