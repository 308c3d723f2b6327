/*
 * Drives the sign-in, registration, code, profile and sign-out screens through their views and
 * checks each outcome in three places. These are the screen's text or latest toast, the stored
 * session and preferences, and the server's own answers to direct http and login calls.
 */
package com.velleno.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonObject;
import com.velleno.iot.login.LoginActivity;
import com.velleno.iot.networking.SecureSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J2-J7: sign in, register, verify, reset, profile and sign out against the V9 stand-in. */
public class AccountJobsTest extends AppHarness {

    /** J2: a stored session, the e-mail kept and the pending launch QR handed on to the main screen. */
    @Test public void signInStoresSessionAndHandsOnPendingQr() {
        // A QR stored before sign-in must reach MainActivity as qr_data and then be removed from
        // preferences.
        prefs().edit().putString("pending_qr_data", "DM-00112233445566AA").apply();
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etxt_email)).setText(ADMIN);
        ((EditText) login.findViewById(R.id.etxt_password)).setText(ADMIN_PASSWORD);
        login.findViewById(R.id.txt_login).performClick();
        Intent next = started(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("DM-00112233445566AA", next.getStringExtra("qr_data"));
        // The stored token is checked only for its form, 64 lowercase hex characters.
        assertTrue(new SecureSession(app).token().matches("[a-f0-9]{64}"));
        assertEquals(ADMIN, prefs().getString("user_email", ""));
        assertFalse(prefs().contains("pending_qr_data"));
        // The login screen finishes once it has handed on to MainActivity.
        assertTrue(login.isFinishing());
    }

    /** J2's errors: the server's 401 and 403 get the login wording and no session is stored. */
    @Test public void signInErrorsUseLoginWording() {
        String unverified = unique("dogrulanmamis");
        // Registered directly over http and never verified, so signing in with it yields 403.
        http("POST", "auth/register", "", json("username", "kisi", "email", unverified, "password", PASSWORD, "confirm_password", PASSWORD));
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etxt_email)).setText(ADMIN);
        ((EditText) login.findViewById(R.id.etxt_password)).setText("yanlis-parola-123");
        login.findViewById(R.id.txt_login).performClick();
        // The wrong password gives the server's 401, shown with the login wording.
        waitFor("401", () -> "E-posta veya parola doğrulanamadı.".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) login.findViewById(R.id.etxt_email)).setText(unverified);
        ((EditText) login.findViewById(R.id.etxt_password)).setText(PASSWORD);
        login.findViewById(R.id.txt_login).performClick();
        waitFor("403", () -> "E-posta doğrulaması gerekli veya hesap erişimi kapalı.".equals(ShadowToast.getTextOfLatestToast()));
        // Neither failure stores a session, and the login button is enabled again for a retry.
        assertEquals("", new SecureSession(app).token());
        assertTrue(login.findViewById(R.id.txt_login).isEnabled());
    }

    /** J3 + J4: a new account opens the code screen in verify mode; the mailed code verifies it. */
    @Test public void newAccountIsVerifiedWithMailedCodeAndSignsIn() {
        String email = unique("yeni");
        AccountRegisterActivity register = open(AccountRegisterActivity.class);
        type(register, "Kullanıcı adı (en az 3 karakter)", "Yeni Kullanıcı");
        type(register, "E-posta adresi", email);
        type(register, "Parola (en az 12 karakter)", PASSWORD);
        type(register, "Parolayı tekrar girin", PASSWORD);
        click(register, "Hesap oluştur");
        Intent next = started(register);
        assertEquals(AccountCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("verify", next.getStringExtra("kind"));
        // Before verification the new account cannot sign in and gets 403.
        assertEquals(403, login(email, PASSWORD));

        AccountCodeActivity code = open(AccountCodeActivity.class, next);
        assertEquals(email, find(code, "E-posta adresiniz").getText().toString());
        click(code, "6 Haneli Kod Gönder");
        waitForText(code, "İstek alındı.");
        // The code the server mailed to this address is taken from the server and typed in.
        type(code, "6 haneli kod", server.mailedCode(email));
        click(code, "Kodu Onayla");
        waitForText(code, "İşlem doğrulandı. Yeniden giriş yapabilirsiniz.");
        // After verification the same credentials sign in with 200.
        assertEquals(200, login(email, PASSWORD));
    }

    /** J5: the reset code sets a new password, and the stored session is cleared. */
    @Test public void passwordResetWithCodeClearsSession() {
        String email = account(unique("sifre"));
        // A session for this account is stored first, so that its clearing and revocation can be
        // checked afterwards.
        String token = session(email, PASSWORD);
        AccountCodeActivity code = open(AccountCodeActivity.class,
                new Intent(app, AccountCodeActivity.class).putExtra("kind", "reset").putExtra("email", email));
        click(code, "6 Haneli Kod Gönder");
        waitForText(code, "İstek alındı.");
        type(code, "6 haneli kod", server.mailedCode(email));
        type(code, "Yeni şifre (en az 12 karakter)", "yepyeni-parola-42");
        type(code, "Yeni şifre tekrar", "yepyeni-parola-42");
        click(code, "Kodu Onayla");
        waitForText(code, "İşlem doğrulandı.");
        // After the reset the stored session is gone, the old token is refused, the old password
        // gets 401 and only the new password signs in.
        assertEquals("", new SecureSession(app).token());
        assertEquals(401, http("GET", "account/me", token, null).get("status").getAsInt());
        assertEquals(401, login(email, PASSWORD));
        assertEquals(200, login(email, "yepyeni-parola-42"));
    }

    /** J6: the profile loads, is edited and saved. */
    @Test public void profileLoadsAndSaves() {
        String email = account(unique("profil"));
        String token = session(email, PASSWORD);
        UserProfileActivity profile = open(UserProfileActivity.class);
        waitForText(profile, "Profil yüklendi.");
        assertTrue(screen(profile).contains(email));
        type(profile, "Ad", "Ayşe");
        type(profile, "Soyad", "Yılmaz");
        type(profile, "Telefon (isteğe bağlı)", "+905551112233");
        // Each spinner on the screen moves to index 1; the assertion below expects locale en from
        // this choice.
        for (android.view.View v : views(profile.getWindow().getDecorView())) if (v instanceof Spinner) ((Spinner) v).setSelection(1);
        click(profile, "Profili kaydet");
        waitForText(profile, "Profil kaydedildi.");
        JsonObject me = http("GET", "account/me", token, null).getAsJsonObject("profile");
        assertEquals("Ayşe", me.get("first_name").getAsString());
        assertEquals("Yılmaz", me.get("last_name").getAsString());
        assertEquals("en", me.get("locale").getAsString());
    }

    /** J7: sign out from the main toolbar revokes the token and clears the session. */
    @Test public void signOutRevokesAndClears() {
        // The Bluetooth permissions are granted up front for MainActivity.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        String token = session(account(unique("cikis")), PASSWORD);
        MainActivity main = open(MainActivity.class);
        MaterialToolbar toolbar = main.findViewById(R.id.toolbar);
        MenuBuilder menu = (MenuBuilder) toolbar.getMenu();
        android.view.MenuItem logout = null;
        // The sign-out item is found by its title, so a renamed or missing item fails at
        // assertNotNull.
        for (int i = 0; i < menu.size(); i++) if ("Çıkış yap".contentEquals(menu.getItem(i).getTitle())) logout = menu.getItem(i);
        assertNotNull(logout);
        // Performing the item directly runs the same menu handler as a tap.
        menu.performItemAction(logout, 0);
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
        assertEquals("Oturum sunucuda kapatıldı.", ShadowToast.getTextOfLatestToast());
        assertEquals("", new SecureSession(app).token());
        // The server refuses the old token after sign-out, so it is revoked and not only forgotten
        // locally.
        assertEquals(401, http("GET", "account/me", token, null).get("status").getAsInt());
    }

    /** Form checks that send nothing: login, register, code and profile. */
    @Test public void formChecksSendNothing() {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etxt_email)).setText(ADMIN);
        // With the password left empty, the login check stops at a toast.
        login.findViewById(R.id.txt_login).performClick();
        assertEquals("E-posta ve parolanızı girin.", ShadowToast.getTextOfLatestToast());

        AccountRegisterActivity register = open(AccountRegisterActivity.class);
        // Two characters, one fewer than the three the hint asks for.
        type(register, "Kullanıcı adı (en az 3 karakter)", "ab");
        click(register, "Hesap oluştur");
        assertNotNull(find(register, "Kullanıcı adı (en az 3 karakter)").getError());
        type(register, "Kullanıcı adı (en az 3 karakter)", "abc");
        type(register, "E-posta adresi", unique("form"));
        type(register, "Parola (en az 12 karakter)", PASSWORD);
        // The repeat differs by one character, so the mismatch error lands on the repeat field.
        type(register, "Parolayı tekrar girin", PASSWORD + "x");
        click(register, "Hesap oluştur");
        assertNotNull(find(register, "Parolayı tekrar girin").getError());

        AccountCodeActivity code = open(AccountCodeActivity.class,
                new Intent(app, AccountCodeActivity.class).putExtra("kind", "reset").putExtra("email", ADMIN));
        // Five digits fail the six-digit check.
        type(code, "6 haneli kod", "12345");
        click(code, "Kodu Onayla");
        assertNotNull(find(code, "6 haneli kod").getError());
        type(code, "6 haneli kod", "123456");
        // Four characters, below the twelve the hint asks for.
        type(code, "Yeni şifre (en az 12 karakter)", "kisa");
        type(code, "Yeni şifre tekrar", "kisa");
        click(code, "Kodu Onayla");
        assertNotNull(find(code, "Yeni şifre (en az 12 karakter)").getError());
        assertNotNull(find(code, "Şifre sıfırlama kodu isteyin."));

        session(account(unique("uzun")), PASSWORD);
        UserProfileActivity profile = open(UserProfileActivity.class);
        waitForText(profile, "Profil yüklendi.");
        // 81 'a' characters: the char array starts as zero characters and each one is replaced;
        // saving this ends with the too-long message.
        type(profile, "Ad", new String(new char[81]).replace('\0', 'a'));
        click(profile, "Profili kaydet");
        waitForText(profile, "İsim veya telefon alanı çok uzun.");
    }
}
