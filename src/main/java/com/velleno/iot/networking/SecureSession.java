/*
 * Keeps one bearer token in private preferences, encrypted with an AES-GCM key from the Android
 * keystore, together with its expiry time. save replaces any stored session, and token decrypts
 * and checks the token on each read. Expiry, a malformed value or any failure wipes the stored
 * entries, so callers get an empty token. The methods are synchronized so that reads and writes on
 * one instance don't interleave.
 */
package com.velleno.iot.networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureSession {
    private static final String ALIAS = "atikyonet_v9_session";
    private final SharedPreferences prefs;

    public SecureSession(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences("AtikYonetSecureSession", Context.MODE_PRIVATE);
        // Remove the token left in the old preferences file.
        context.getSharedPreferences("DMAppsESP", Context.MODE_PRIVATE)
                .edit().remove("auth_token").apply();
    }

    /**
     * Creates the AES key under the alias on first use and returns the same key on later calls.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    public synchronized boolean save(String token, String expiresAt) {
        // Wipes the old session first, so a rejected or failed save leaves no token at all.
        clear();
        try {
            // Accepts only 64 lowercase hex characters. An expiry that parseFuture turns into zero
            // or less is refused, and nothing is stored.
            if (token == null || !token.matches("[a-f0-9]{64}")) return false;
            long expires = V9SessionExpiry.parseFuture(expiresAt, System.currentTimeMillis());
            if (expires <= 0) return false;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // Without an explicit IV, GCM picks a fresh one. It is stored beside the ciphertext
            // because decryption needs it.
            byte[] sealed = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            return prefs.edit()
                    .putString("sealed", Base64.encodeToString(sealed, Base64.NO_WRAP))
                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putLong("expires", expires)
                    .commit();
        } catch (Exception ignored) {
            clear();
            return false;
        }
    }

    public synchronized String token() {
        // A missing expiry reads as 0, so an empty store also lands here and returns an empty
        // token.
        if (prefs.getLong("expires", 0) <= System.currentTimeMillis()) {
            clear();
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits. A changed ciphertext or IV makes doFinal throw,
            // and the session is then cleared.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
                    128,
                    Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
            String token = new String(cipher.doFinal(
                    Base64.decode(prefs.getString("sealed", ""), Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
            if (token.matches("[a-f0-9]{64}")) return token;
        } catch (Exception ignored) {}
        clear();
        return "";
    }

    public synchronized void clear() {
        prefs.edit().clear().commit();
    }

    public synchronized void clearIfCurrent(String expected) {
        if (!expected.isEmpty() && expected.equals(token())) clear();
    }
}
