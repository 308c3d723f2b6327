package com.velleno.iot.networking;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Reads the server's session expiry, UTC "yyyy-MM-dd HH:mm:ss" like last_seen. */
public final class V9SessionExpiry {
    private V9SessionExpiry() { }

    /**
     * The expiry in epoch millis when it lies after nowMillis; 0 for a past, null or malformed
     * value. The whole text must match the form, with no lenient field roll-over.
     */
    public static long parseFuture(String expiresAt, long nowMillis) {
        if (expiresAt == null) return 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(expiresAt, position);
        if (parsed == null || position.getIndex() != expiresAt.length()) return 0;
        return parsed.getTime() > nowMillis ? parsed.getTime() : 0;
    }
}
