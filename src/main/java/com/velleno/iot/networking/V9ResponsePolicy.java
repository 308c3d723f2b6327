/*
 * Groups stateless checks on V9 replies: the envelope shape, user messages for HTTP statuses,
 * online status from a last-seen time, the ESP id format, and fixed eligibility and command status
 * strings.
 */
package com.velleno.iot.networking;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Checks on V9 responses and reported states. */
public final class V9ResponsePolicy {

    /** Accepts only an envelope with success set and an object in data. */
    public static boolean validEnvelope(JsonObject body) {
        // A missing or non-boolean success field throws and counts as invalid instead of failing
        // the caller.
        try {
            return body != null
                    && body.get("success").getAsBoolean()
                    && body.has("data")
                    && body.get("data").isJsonObject();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Maps a status to a user message, with 401 and 403 worded differently for login. Any status
     * not listed, such as 500, falls back to the generic not-confirmed message.
     */
    public static String message(int status, boolean login) {
        if (status == 401) {
            return login
                    ? "E-posta veya parola doğrulanamadı."
                    : "Oturumunuz sona erdi. Yeniden giriş yapın.";
        }
        if (status == 403) {
            return login
                    ? "E-posta doğrulaması gerekli veya hesap erişimi kapalı."
                    : "Bu ESP için aktif işlem yetkiniz yok.";
        }
        if (status == 404 || status == 503) {
            return "V9 hizmeti veya istenen kayıt şu anda kullanılamıyor. Sunucu güncellemesi tamamlanmamış olabilir.";
        }
        if (status == 409) {
            return "İşlem mevcut durumla çakışıyor. Listeyi yenileyin; cihaz çevrimdışı veya yetki durumu değişmiş olabilir.";
        }
        if (status == 429) return "Çok fazla deneme yapıldı. Bir süre bekleyip yeniden deneyin.";
        if (status == 422 || status == 400) {
            return "Bilgileri kontrol edin. Kod hatalı veya süresi dolmuş olabilir.";
        }
        if (status == 410) {
            return "İşlemin süresi doldu veya bu sürüm artık desteklenmiyor.";
        }
        return "Sunucu işlemi doğrulayamadı. Başarılı kabul edilmedi; daha sonra yeniden deneyin.";
    }

    /** True when the UTC last-seen time is recent enough to count as online. */
    public static boolean online(String lastSeenUtc, long nowMillis) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            // For example, a time 60 s before now gives an age of 60000 and counts as online. A
            // time 20 s in the future gives -20000 and also passes.
            long age = nowMillis - format.parse(lastSeenUtc).getTime();
            // Allow up to 30 s of clock skew ahead; anything 90 s or older, or malformed, is offline.
            return age >= -30_000L && age < 90_000L;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean validEsp(String espId) {
        // Needs DM- followed by exactly 16 uppercase hex digits; lowercase letters fail.
        return espId != null && espId.matches("DM-[0-9A-F]{16}");
    }

    public static boolean inspect(String eligibility) { return "inspect".equals(eligibility); }
    public static boolean claimable(String eligibility) { return "claimable".equals(eligibility); }

    public static boolean finalCommand(String status) {
        // True only for these four strings; null or any other status gives false.
        return "applied".equals(status)
                || "failed".equals(status)
                || "expired".equals(status)
                || "cancelled".equals(status);
    }
}
