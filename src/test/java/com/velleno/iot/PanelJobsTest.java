/*
 * Drives HardwareActivity, the ESP list and detail screen, against the shared V9Server, while the
 * test itself plays each ESP by calling device endpoints with the token enroll returns. Each test
 * enrolls fresh ESP ids as the admin and reports sensors to bring an ESP online. It then adds
 * members, signs in, opens the screen and waits for text the screen's polling brings. nextPoll
 * moves the looper clock three seconds to trigger the next refresh, and screen and waitForText
 * read only what is shown.
 */
package com.velleno.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.velleno.iot.login.LoginActivity;

import org.junit.Test;

import java.time.Duration;

/** J12-J15: the ESP panel against the V9 stand-in, the ESP's side played with its device token. */
public class PanelJobsTest extends AppHarness {
    /**
     * Firmware 1.4.0 and one sensor; the detail screen shows these as "sicaklik: 21.5 C" and
     * "Framework: 1.4.0".
     */
    private static final String SENSORS = "{\"firmware_version\":\"1.4.0\",\"sensors\":{\"sicaklik\":{\"value\":\"21.5\",\"unit\":\"C\"}}}";

    private static String adminToken() {
        // Signs in again on every call, so each admin request carries a fresh token.
        return token(ADMIN, ADMIN_PASSWORD);
    }

    /** An ESP enrolled by the system admin; returns its device token. */
    private static String enroll(String esp) {
        // Fails with NullPointerException if the reply has no device_token, e.g. for an id already
        // enrolled.
        return http("POST", "devices/" + esp + "/enroll", adminToken(), null).get("device_token").getAsString();
    }

    /** The ESP reports to the server with its device token; returns the server's reply. */
    private static JsonObject report(String deviceToken) {
        // The reply lists pending commands, which espViewTracksRelayCommandToFinalState reads to
        // act as the ESP.
        return http("POST", "device/report", deviceToken, com.google.gson.JsonParser.parseString(SENSORS).getAsJsonObject());
    }

    private static void addUser(String esp, String email) {
        // Adds the member with role user and requires a 200 reply.
        assertEquals(200, http("POST", "devices/" + esp + "/members", adminToken(), json("email", email, "role", "user")).get("status").getAsInt());
    }

    private HardwareActivity view(String esp) {
        // With esp_id set, the screen opens on that ESP's detail rather than the list.
        return open(HardwareActivity.class, new Intent(app, HardwareActivity.class).putExtra("esp_id", esp));
    }

    /**
     * Three seconds of looper time, the refresh interval the list test relies on.
     */
    private static void nextPoll() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); }

    /** J12: ModeControlActivity forwards to the list; it shows role, state and online state and refreshes every 3 s. */
    @Test public void espListShowsMembershipsAndRefreshes() {
        // first will be reported, so it is online, and shared with user. second is enrolled but
        // never reported and not yet shared.
        String user = account(unique("liste")), first = uniqueEsp(), second = uniqueEsp();
        report(enroll(first));
        enroll(second);
        addUser(first, user);
        session(user, PASSWORD);
        ModeControlActivity mode = open(ModeControlActivity.class);
        // ModeControlActivity starts the list screen and finishes itself.
        Intent next = started(mode);
        assertTrue(mode.isFinishing());
        HardwareActivity list = open(HardwareActivity.class, next);
        waitForText(list, "ESP sayısı: 1");
        // The row shows the id, then ESP with the id from index 15 on; a 19-character DM id gives
        // its last four hex digits.
        assertTrue(screen(list).contains(first + "\nESP " + first.substring(15) + " • user / aktif"));
        assertTrue(screen(list).contains("Bağlantı: çevrimiçi"));
        // second is shared only now, so it appears after the next poll, shown as offline because
        // it never reported.
        addUser(second, user);
        nextPoll();
        waitForText(list, "ESP sayısı: 2");
        assertTrue(screen(list).contains("Bağlantı: çevrimdışı veya henüz doğrulanmadı"));
    }

    /** J13: server status and live sensors; a relay command is tracked until the ESP reports it applied. */
    @Test public void espViewTracksRelayCommandToFinalState() {
        String esp = uniqueEsp(), device = enroll(esp);
        report(device);
        session(ADMIN, ADMIN_PASSWORD);
        HardwareActivity view = view(esp);
        waitForText(view, "Sunucu bağlantısı: çevrimiçi");
        assertTrue(screen(view).contains("sicaklik: 21.5 C"));
        // The leave button is missing for the admin.
        assertNull(find(view, "ESP'den ayrıl"));
        click(view, "Röle AÇ");
        press("Gönder");
        // After send, the command waits on the server until the ESP fetches it.
        waitForText(view, "Komut bekliyor. Cihaz ACK'i henüz alınmadı.");
        // The ESP's next report returns the queued command, whose payload has on set for the AÇ
        // button.
        JsonObject command = report(device).getAsJsonArray("commands").get(0).getAsJsonObject();
        assertTrue(command.getAsJsonObject("payload").get("on").getAsBoolean());
        nextPoll();
        waitForText(view, "Komut: Cihaza iletildi; uygulama ACK'i bekleniyor");
        // The ESP acknowledges with state applied under the command's id, using its device token.
        http("POST", "device/commands/" + command.get("command_id").getAsString() + "/ack", device, json("state", "applied"));
        nextPoll();
        waitForText(view, "Komut: Cihaz uyguladığını bildirdi");
        // A further poll refreshes the server status but keeps the final command state on screen.
        nextPoll();
        waitForText(view, "Sunucu bağlantısı: çevrimiçi");
        assertTrue(screen(view).contains("Komut: Cihaz uyguladığını bildirdi"));
        click(view, "ESP listesi / Yenile");
        // Refreshing the list clears the tracked command line.
        assertFalse(screen(view).contains("Komut:"));
    }

    /** J13: a refused relay command leaves the view refreshing (here a session ended meanwhile). */
    @Test public void refusedRelayCommandKeepsRefreshing() {
        String esp = uniqueEsp();
        report(enroll(esp));
        String token = session(ADMIN, ADMIN_PASSWORD);
        HardwareActivity view = view(esp);
        waitForText(view, "Sunucu bağlantısı: çevrimiçi");
        click(view, "Röle AÇ");
        // The session ends on the server after the confirm dialog opens, so the send that follows
        // is refused with 401.
        http("POST", "auth/logout", token, null);
        press("Gönder");
        waitForText(view, "Oturumunuz sona erdi. Yeniden giriş yapın.");
        nextPoll();
        // One poll later the view still refreshes and shows the sign-in button.
        waitFor("sign-in offer", () -> find(view, "Yeniden giriş") != null);
    }

    /** J14: current and target firmware; a picked release is scheduled. */
    @Test public void otaReleaseIsScheduled() {
        String esp = uniqueEsp();
        report(enroll(esp));
        session(ADMIN, ADMIN_PASSWORD);
        HardwareActivity view = view(esp);
        waitForText(view, "OTA: idle");
        assertTrue(screen(view).contains("Framework: 1.4.0"));
        waitFor("OTA button", () -> find(view, "OTA güncellemesi seç") != null);
        click(view, "OTA güncellemesi seç");
        waitFor("release list", () -> dialog() instanceof AlertDialog && ((AlertDialog) dialog()).getListView() != null && dialog().isShowing());
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        press("Güncellemeyi planla");
        waitForText(view, "OTA: pending • hedef 1.5.0");
        // Once an update is pending, the OTA button is gone.
        assertNull(find(view, "OTA güncellemesi seç"));
    }

    /** J15: an admin adds a registered user, deactivates and removes the membership. */
    @Test public void membersAreAddedToggledAndRemoved() {
        String esp = uniqueEsp(), user = account(unique("uye"));
        report(enroll(esp));
        session(ADMIN, ADMIN_PASSWORD);
        HardwareActivity view = view(esp);
        waitFor("add button", () -> find(view, "Kayıtlı kullanıcı ekle") != null);
        click(view, "Kayıtlı kullanıcı ekle");
        // Every EditText in the dialog gets the user's email; the dialog is expected to hold one
        // such field.
        for (android.view.View v : views(dialog().getWindow().getDecorView())) if (v instanceof EditText) ((EditText) v).setText(user);
        press("User olarak ekle");
        waitForText(view, " • user / aktif");
        click(view, "Pasifleştir");
        waitForText(view, " • user / pasif");
        click(view, "Üyeliği kaldır");
        press("Kaldır");
        // Waits for the members header with no user rows left under it.
        waitFor("member removed", () -> screen(view).contains("ESP kullanıcıları") && !screen(view).contains(" • user /"));
        // The server confirms the removed user no longer sees any ESP.
        assertEquals(0, http("GET", "devices", token(user, PASSWORD), null).getAsJsonArray("devices").size());
    }

    /** J15: a plain member leaves the ESP and returns to the list. */
    @Test public void memberLeavesEsp() {
        String esp = uniqueEsp(), user = account(unique("ayril"));
        enroll(esp);
        addUser(esp, user);
        session(user, PASSWORD);
        HardwareActivity view = view(esp);
        waitFor("leave button", () -> find(view, "ESP'den ayrıl") != null);
        click(view, "ESP'den ayrıl");
        press("Ayrıl");
        // After leaving, the screen returns to the list, now holding none.
        waitForText(view, "ESP sayısı: 0");
    }

    /** A passive membership opens nothing; a plain user, and anyone on an offline ESP, gets no relay. */
    @Test public void passiveUserAndOfflineBranches() {
        String online = uniqueEsp(), offline = uniqueEsp(), passive = uniqueEsp(), user = account(unique("rol"));
        report(enroll(online));
        enroll(offline);
        enroll(passive);
        addUser(online, user);
        addUser(passive, user);
        // The second member entry is taken as the user just added.
        String uid = http("GET", "devices/" + passive + "/members", adminToken(), null).getAsJsonArray("members").get(1)
                .getAsJsonObject().get("user_id").getAsString();
        // Sets the passive ESP's membership of that user to pasif.
        http("PATCH", "devices/" + passive + "/members/" + uid, adminToken(), json("state", "pasif"));
        session(user, PASSWORD);
        HardwareActivity list = open(HardwareActivity.class);
        // Both memberships are listed, but only one İncele button appears, because the passive row
        // shows the passive notice in its place.
        waitForText(list, "ESP sayısı: 2");
        assertTrue(screen(list).contains("Yetkiniz pasif. ESP moderatorü ile iletişime geçin."));
        assertEquals(1, views(list.getWindow().getDecorView()).stream().filter(v -> v instanceof android.widget.Button
                && "İncele".contentEquals(((android.widget.Button) v).getText())).count());
        click(list, "İncele");
        waitForText(list, "Sunucu bağlantısı: çevrimiçi");
        // As a plain user on an online ESP, the relay button is disabled and there is no OTA
        // button.
        assertFalse(find(list, "Röle AÇ").isEnabled());
        assertNull(find(list, "OTA güncellemesi seç"));

        HardwareActivity passiveView = view(passive);
        // Opening the passive ESP directly shows the no-active-right message instead of its
        // detail.
        waitForText(passiveView, "Aktif ESP yetkiniz yok.");

        session(ADMIN, ADMIN_PASSWORD);
        HardwareActivity offlineView = view(offline);
        // offline was never reported, so even the admin sees it offline, with no live sensors and
        // both relay buttons disabled.
        waitForText(offlineView, "Sunucu bağlantısı: çevrimdışı");
        assertTrue(screen(offlineView).contains("Güncel sensör verisi yok. Eski değerler canlı gösterilmez."));
        assertFalse(find(offlineView, "Röle AÇ").isEnabled());
        assertFalse(find(offlineView, "Röle KAPAT").isEnabled());
    }

    /** A 401 from the server clears the session and offers a new sign-in, which closes the panel. */
    @Test public void expiredSessionOffersSignIn() {
        String token = session(account(unique("oturum")), PASSWORD);
        // The token is ended on the server before the list opens, so its first request gets 401.
        http("POST", "auth/logout", token, null);
        HardwareActivity list = open(HardwareActivity.class);
        waitForText(list, "Oturumunuz sona erdi. Yeniden giriş yapın.");
        // The 401 empties the stored token.
        assertEquals("", new com.velleno.iot.networking.SecureSession(app).token());
        click(list, "Yeniden giriş");
        // The sign-in button starts LoginActivity and finishes the panel.
        assertEquals(LoginActivity.class.getName(), started(list).getComponent().getClassName());
        assertTrue(list.isFinishing());
    }
}
