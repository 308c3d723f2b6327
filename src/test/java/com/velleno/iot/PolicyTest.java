/*
 * Unit checks of the pure rules in V9ResponsePolicy and V9SessionExpiry: which response envelopes
 * count as valid, which user message each HTTP status gets, when a last-seen time means online,
 * what an ESP id looks like, which command states are final, and when a session expiry is
 * accepted. Every time-based check passes the fixed instant NOW rather than reading the clock, so
 * results are the same on any machine and any day.
 */
package com.velleno.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.velleno.iot.networking.V9ResponsePolicy;
import com.velleno.iot.networking.V9SessionExpiry;

import org.junit.Test;

/** The rules that the account and panel jobs rest on: envelope, messages, online window, ids, expiry. */
public class PolicyTest {
    /**
     * The timestamp strings below are read as UTC wall-clock times against this instant, so
     * "2027-01-15 08:01:00" lands exactly 60 000 ms after it.
     */
    private static final long NOW = 1_800_000_000_000L; // 2027-01-15 08:00:00 UTC

    /**
     * Null skips parsing so validEnvelope itself receives a null object; every non-null string
     * passed here must be a JSON object, or getAsJsonObject throws before validEnvelope runs.
     */
    private static boolean envelope(String json) {
        return V9ResponsePolicy.validEnvelope(json == null ? null : JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Only a boolean true success together with an object data passes; array data, a missing
     * field, or the string "yes" all fail.
     */
    @Test public void envelopeNeedsSuccessAndObjectData() {
        assertTrue(envelope("{\"success\":true,\"data\":{}}"));
        assertFalse(envelope("{\"success\":false,\"data\":{}}"));
        assertFalse(envelope("{\"success\":true,\"data\":[]}"));
        assertFalse(envelope("{\"success\":true}"));
        assertFalse(envelope("{\"data\":{}}"));
        assertFalse(envelope("{\"success\":\"yes\",\"data\":{}}"));
        assertFalse(envelope(null));
    }

    /**
     * 401 has two wordings chosen by the login flag. 422 shares 400's text, 503 shares 404's, and
     * 500 falls through to the same text as status 0, the general fallback.
     */
    @Test public void messagesPickLoginWordingAndFallBack() {
        assertEquals("E-posta veya parola doğrulanamadı.", V9ResponsePolicy.message(401, true));
        assertEquals("Oturumunuz sona erdi. Yeniden giriş yapın.", V9ResponsePolicy.message(401, false));
        assertEquals("Bu ESP için aktif işlem yetkiniz yok.", V9ResponsePolicy.message(403, false));
        assertEquals(V9ResponsePolicy.message(400, false), V9ResponsePolicy.message(422, true));
        assertEquals(V9ResponsePolicy.message(404, false), V9ResponsePolicy.message(503, false));
        assertEquals(V9ResponsePolicy.message(0, false), V9ResponsePolicy.message(500, true));
        assertTrue(V9ResponsePolicy.message(0, false).startsWith("Sunucu işlemi doğrulayamadı."));
    }

    /**
     * Age must be strictly under 90 s: 07:58:30 is 90 000 ms before NOW and fails, but one
     * millisecond earlier it is 89 999 ms and passes. A time up to 30 s ahead is allowed
     * (08:00:30), 31 s is not. An impossible hour, empty or null gives offline.
     */
    @Test public void onlineWindowIsUnderNinetySecondsWithThirtySecondsSkew() {
        assertTrue(V9ResponsePolicy.online("2027-01-15 07:59:00", NOW));
        assertTrue(V9ResponsePolicy.online("2027-01-15 07:58:30", NOW - 1));
        assertFalse(V9ResponsePolicy.online("2027-01-15 07:58:30", NOW));
        assertTrue(V9ResponsePolicy.online("2027-01-15 08:00:30", NOW));
        assertFalse(V9ResponsePolicy.online("2027-01-15 08:00:31", NOW));
        assertFalse(V9ResponsePolicy.online("2027-01-15 25:00:00", NOW));
        assertFalse(V9ResponsePolicy.online("", NOW));
        assertFalse(V9ResponsePolicy.online(null, NOW));
    }

    /**
     * The passing id is "DM-" plus 16 digits and uppercase letters; lowercase, 15 characters, a
     * leading space or null all fail.
     */
    @Test public void espIdsAndFinalCommandStates() {
        assertTrue(V9ResponsePolicy.validEsp("DM-0123456789ABCDEF"));
        assertFalse(V9ResponsePolicy.validEsp("DM-0123456789abcdef"));
        assertFalse(V9ResponsePolicy.validEsp("DM-0123456789ABCDE"));
        assertFalse(V9ResponsePolicy.validEsp(" DM-0123456789ABCDEF"));
        assertFalse(V9ResponsePolicy.validEsp(null));
        for (String state : new String[] {"applied", "failed", "expired", "cancelled"}) assertTrue(V9ResponsePolicy.finalCommand(state));
        assertFalse(V9ResponsePolicy.finalCommand("delivered"));
        assertFalse(V9ResponsePolicy.finalCommand("pending"));
        assertFalse(V9ResponsePolicy.finalCommand(null));
    }

    /**
     * Only a strict "yyyy-MM-dd HH:mm:ss" time after now gives epoch milliseconds; equal to now,
     * past, month 13, a trailing Z, a T separator or null all give 0.
     */
    @Test public void sessionExpiryMustBeAFutureStrictTime() {
        assertEquals(NOW + 60_000, V9SessionExpiry.parseFuture("2027-01-15 08:01:00", NOW));
        assertEquals(0, V9SessionExpiry.parseFuture("2027-01-15 08:00:00", NOW));
        assertEquals(0, V9SessionExpiry.parseFuture("2027-01-15 07:00:00", NOW));
        assertEquals(0, V9SessionExpiry.parseFuture("2027-13-01 00:00:00", NOW));
        assertEquals(0, V9SessionExpiry.parseFuture("2027-02-01 00:00:00Z", NOW));
        assertEquals(0, V9SessionExpiry.parseFuture("2027-02-01T00:00:00", NOW));
        assertEquals(0, V9SessionExpiry.parseFuture(null, NOW));
    }
}
