/*
 * Exercises MainActivity's device list, QR scan, BLE PIN pairing and Wi-Fi setup against
 * EspStandIn devices, with the shared V9Server issuing device keys. Before each test, phone grants
 * permissions, turns on Bluetooth and location, and sets a fixed Wi-Fi scan list. Each test then
 * signs in, makes advertising ESPs and opens the main screen. The helpers chain together:
 * connectRow taps a row's Bağlan button, pair enters the PIN and waits for the
 * WiFiCredentialsDialog, and submit fills and sends that form. Outcomes are read from toasts, from
 * dialogs, and from the server's device/report reply to the key the ESP stored.
 */
package com.velleno.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.velleno.iot.host.EspStandIn;
import com.velleno.iot.qr.QRScannerActivity;
import com.velleno.iot.ui.WiFiCredentialsDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** J8-J11: scan, QR, BLE Wi-Fi setup and device key, with ESP stand-ins and the V9 stand-in. */
public class BleJobsTest extends AppHarness {
    /**
     * Every ESP made by esp() takes PIN and NETWORK with its password. wifiFailureOffersRetry
     * shows that a different password makes Wi-Fi fail.
     */
    private static final String NETWORK = "EvAgi", NETWORK_PASSWORD = "ag-parolasi-1", PIN = "482913";
    /**
     * Static, so the last byte of each MAC keeps rising across tests in one run. After 255, %02X
     * prints three digits.
     */
    private static int addresses;

    @Before public void phone() {
        // All four permissions the flows use are granted by default; individual tests deny some to
        // take the refusal branches.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // NETWORK appears twice, on 2437 and 2462 MHz. Ofis5G is at 5180 MHz and Komsu at 2412
        // MHz. With NETWORK counted once and the 5 GHz one left out, that leaves the two 2.4 GHz
        // networks the form reports.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                network(NETWORK, 2437, -50), network(NETWORK, 2462, -70), network("Ofis5G", 5180, -40), network("Komsu", 2412, -80)));
    }

    private static ScanResult network(String ssid, int frequency, int level) {
        ScanResult result = new ScanResult();
        // Each network carries the same WPA2-PSK capability string, so every entry is secured.
        result.SSID = ssid; result.frequency = frequency; result.level = level; result.capabilities = "[WPA2-PSK-CCMP]";
        return result;
    }

    private static EspStandIn esp() {
        // The third call, for example, gives a MAC whose last byte is 03. Ids come from uniqueEsp,
        // so no two ESPs share one.
        return new EspStandIn(uniqueEsp(), String.format("24:0A:C4:00:00:%02X", ++addresses), PIN, NETWORK, NETWORK_PASSWORD);
    }

    /**
     * Advances the main looper's clock by 50 ms and runs what falls due in that window.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }

    /**
     * Null when no toast has been shown in this test.
     */
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** What the device rows show, each row bound by the list's adapter. */
    @SuppressWarnings("unchecked")
    private static String rows(MainActivity main) {
        // Each position is bound into a fresh holder of view type 0, rather than reading laid-out
        // children, so rows off screen count too. This assumes every row uses type 0 and has a
        // deviceName TextView.
        RecyclerView list = main.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            shown.append(((TextView) row.itemView.findViewById(R.id.deviceName)).getText()).append('\n');
        }
        return shown.toString();
    }

    private static void connectRow(MainActivity main, String id) {
        idle();
        // find returns the TextView showing the id. Climbing parents to the CardView limits the
        // Bağlan search to that row, since every row has a button with the same label. An id that
        // is not listed fails with NullPointerException.
        View row = find(main.findViewById(R.id.recyclerView), id);
        while (!(row instanceof androidx.cardview.widget.CardView)) row = (View) row.getParent();
        find(row, "Bağlan").performClick();
        idle();
    }

    private static WiFiCredentialsDialog wifiForm() {
        // Waits until a WiFiCredentialsDialog is both the latest dialog and showing, not merely
        // created.
        waitFor("Wi-Fi form", () -> dialog() instanceof WiFiCredentialsDialog && dialog().isShowing());
        return (WiFiCredentialsDialog) dialog();
    }

    private static void submit(WiFiCredentialsDialog form, String ssid, String password) {
        ((TextView) form.findViewById(R.id.etWifiSSID)).setText(ssid);
        ((TextView) form.findViewById(R.id.etWifiPassword)).setText(password);
        // Both fields are set before the click, so the form checks exactly these values.
        form.findViewById(R.id.btnSend).performClick();
        idle();
    }

    /** Connects from the device row and pairs with the PIN, up to the Wi-Fi form. */
    private static WiFiCredentialsDialog pair(MainActivity main, EspStandIn esp) {
        connectRow(main, esp.id);
        // This toast is the prompt that comes after the connect and before the PIN is entered.
        assertEquals("Android Bluetooth penceresinde ESP ekranındaki 6 haneli PIN'i girin.", toast());
        esp.enterPin(PIN);
        idle();
        return wifiForm();
    }

    /** Answers the activity's pending permission request with results; returns the permissions it asked for. */
    private static java.util.List<String> answerPermissions(android.app.Activity activity, int... results) {
        // requestPermissions shows up in Robolectric as an activity started for result, carrying
        // the asked names. Replying with those names and results drives the activity's permission
        // callback.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // results must line up with asked by index, e.g. two DENIED values for the two Bluetooth
        // permissions.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return Arrays.asList(asked);
    }

    /** J8: the scan lists ESPs once each (not other devices), also those found later; refresh scans again. */
    @Test public void scanListsEspsAndRefreshes() {
        session(ADMIN, ADMIN_PASSWORD);
        // first advertises twice and a device with a non-DM id once; the list must show first once
        // and leave the other device out.
        EspStandIn first = esp().advertise();
        first.advertise();
        new EspStandIn("Kulaklik", "24:0A:C4:00:01:01", PIN, NETWORK, NETWORK_PASSWORD).advertise();
        MainActivity main = open(MainActivity.class);
        // second starts advertising after the screen is open, so it is found while the scan runs.
        EspStandIn second = esp().advertise();
        assertEquals(first.id + "\n" + second.id + "\n", rows(main));
        // Eleven seconds of looper time pass. The next assertion expects the scan to have ended by
        // then, since an ESP advertising afterwards is not listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        EspStandIn later = esp().advertise();
        assertFalse(rows(main).contains(later.id));
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        try {
            // The refresh listener is read from the private mListener field and called directly,
            // as a pull gesture would call it.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        assertTrue(rows(main).contains(later.id));
        // Three rows — first, second and later — so the refresh added later without repeating the
        // earlier two.
        assertEquals(3, rows(main).split("\n").length);
        // The refresh indicator must be cleared once the refreshed scan has filled the list.
        assertFalse(swipe.isRefreshing());
    }

    /** J8: a denied Bluetooth permission is shown and nothing is scanned. */
    @Test public void deniedPermissionIsShown() {
        // Only the Bluetooth permissions are denied; location and camera stay granted from phone.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        session(ADMIN, ADMIN_PASSWORD);
        esp().advertise();
        MainActivity main = open(MainActivity.class);
        // Both permissions are asked in this order. Denying both gives a toast naming them and an
        // empty list, even though an ESP is advertising.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                answerPermissions(main, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED));
        assertEquals("Permissions denied: [android.permission.BLUETOOTH_SCAN, android.permission.BLUETOOTH_CONNECT]", toast());
        assertEquals("", rows(main));
    }

    /** Scans a QR value with the scanner screen and hands its result back to the main screen. */
    private static void scanQr(MainActivity main, String value) {
        // The button starts QRScannerActivity for a result; its intent is taken from the queue and
        // used to open the scanner.
        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRScannerActivity.class.getName(), request.intent.getComponent().getClassName());
        QRScannerActivity scanner = open(QRScannerActivity.class, request.intent);
        // handleResult is called directly with a QR_CODE Result, so no camera frames are needed;
        // the scanner must finish after it.
        scanner.handleResult(new Result(value, null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());
        // The scanner's result code and intent are handed to main as an activity result, closing
        // the loop without a real back stack.
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
    }

    /** J9: a scanned id (lower case, padded) is found over BLE and connected; an invalid value connects nothing. */
    @Test public void qrScanFindsAndConnectsEsp() {
        session(ADMIN, ADMIN_PASSWORD);
        MainActivity main = open(MainActivity.class);
        EspStandIn esp = esp();
        // The ESP is not advertising yet, and an invalid value only brings the error toast.
        scanQr(main, "XYZ-123");
        assertEquals("Gecersiz ESP QR kimligi", toast());
        esp.advertise();
        assertFalse(esp.linked());
        // A lower-case id with surrounding spaces still finds and links the ESP, so the app
        // normalises the scanned value before matching.
        scanQr(main, "  " + esp.id.toLowerCase() + " ");
        assertTrue(esp.linked());
        assertEquals("Android Bluetooth penceresinde ESP ekranındaki 6 haneli PIN'i girin.", toast());
    }

    /** J9: on first use the scanner asks for the camera once and waits for the answer. */
    @Test public void scannerWaitsForCameraPermission() {
        // With CAMERA denied, the scanner stays open and asks for CAMERA alone.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        QRScannerActivity scanner = open(QRScannerActivity.class);
        assertFalse(scanner.isFinishing());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadowOf(scanner).getNextStartedActivityForResult()
                .intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
    }

    /** J10 + J11: pairing, Wi-Fi form with 2.4 GHz networks, a device key from the server, then Wi-Fi. */
    @Test public void deviceRowPairsEnrollsAndSetsUpWifi() {
        session(ADMIN, ADMIN_PASSWORD);
        EspStandIn esp = esp().advertise();
        MainActivity main = open(MainActivity.class);
        WiFiCredentialsDialog form = pair(main, esp);
        // NETWORK's two entries count once and Ofis5G is left out, so two networks are reported.
        assertEquals("2 adet 2,4 GHz ağ bulundu. Seçin veya elle yazın.",
                ((TextView) form.findViewById(R.id.tvWifiScanStatus)).getText().toString());
        form.findViewById(R.id.btnChooseWifi).performClick();
        AlertDialog choices = (AlertDialog) dialog();
        assertEquals(2, choices.getListView().getAdapter().getCount());
        // The first choice shows NETWORK at -50 dBm, its stronger entry, rather than -70.
        assertEquals("EvAgi   Kilitli   -50 dBm", choices.getListView().getAdapter().getItem(0));
        // The scan results switch to Komsu only and a results broadcast is sent while the list is
        // open. Clicking item 0 still fills NETWORK, so the open list keeps the entries it was
        // built with.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(network("Komsu", 2412, -80)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        choices.getListView().performItemClick(null, 0, 0);
        assertEquals(NETWORK, ((TextView) form.findViewById(R.id.etWifiSSID)).getText().toString());
        submit(form, NETWORK, NETWORK_PASSWORD);
        waitFor("wifi_connected", () -> "ESP Wi-Fi'ye bağlandı; sunucu bağlantısı ayrıca denetleniyor".equals(toast()));
        // showedToast checks every toast so far, because the Wi-Fi toast has replaced the latest
        // one; the key toast came first.
        assertTrue(ShadowToast.showedToast("ESP anahtarı yüklendi; Wi-Fi bilgisi gönderiliyor."));
        // The key the ESP stored is accepted by the server's report call, so enrollment produced a
        // working device token.
        assertEquals(200, http("POST", "device/report", esp.deviceKey(), null).get("status").getAsInt());
    }

    /** J10: without location permission the form asks the main screen for it, then lists the networks. */
    @Test public void wifiFormAsksForLocationPermission() {
        // Location is denied, so the Wi-Fi form cannot list networks until the main screen gets
        // the permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        session(ADMIN, ADMIN_PASSWORD);
        EspStandIn esp = esp().advertise();
        MainActivity main = open(MainActivity.class);
        WiFiCredentialsDialog form = pair(main, esp);
        // Granting before answering lets the permission check that follows the result pass as
        // well.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), answerPermissions(main, PackageManager.PERMISSION_GRANTED));
        assertEquals("2 adet 2,4 GHz ağ bulundu. Seçin veya elle yazın.",
                ((TextView) form.findViewById(R.id.tvWifiScanStatus)).getText().toString());
    }

    /** J10: wifi_failed offers the retry dialog, which opens the form again; started from the toolbar. */
    @Test public void wifiFailureOffersRetry() {
        session(ADMIN, ADMIN_PASSWORD);
        EspStandIn esp = esp().advertise();
        MainActivity main = open(MainActivity.class);
        MaterialToolbar toolbar = main.findViewById(R.id.toolbar);
        MenuBuilder menu = (MenuBuilder) toolbar.getMenu();
        // The second toolbar menu item and the first entry of its list start the same connect flow
        // that a row's button does.
        menu.performItemAction(menu.getItem(1), 0);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        idle();
        esp.enterPin(PIN);
        idle();
        submit(wifiForm(), NETWORK, "yanlis-parola");
        waitFor("wifi_failed", () -> "ESP Wi-Fi'ye bağlanamadı. Ağ adı ve şifreyi kontrol edin.".equals(toast()));
        // The key was stored before Wi-Fi failed, so a Wi-Fi failure does not undo enrollment.
        assertNotNull(esp.deviceKey());
        assertEquals("Wi-Fi bağlantısı başarısız", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Pressing retry reopens the form; a correct password then connects without pairing again.
        press("Tekrar dene");
        submit(wifiForm(), NETWORK, NETWORK_PASSWORD);
        assertEquals("ESP Wi-Fi'ye bağlandı; sunucu bağlantısı ayrıca denetleniyor", toast());
    }

    /** An unanswered pairing dialog or a wrong PIN leaves the link unverified; no Wi-Fi form opens. */
    @Test public void wrongPinIsRefused() {
        session(ADMIN, ADMIN_PASSWORD);
        EspStandIn esp = esp().advertise();
        MainActivity main = open(MainActivity.class);
        // The first connect's PIN is never answered. A new MainActivity is opened and connects to
        // the same ESP before the wrong PIN goes in.
        connectRow(main, esp.id);
        main = open(MainActivity.class);
        connectRow(main, esp.id);
        esp.enterPin("000000");
        idle();
        assertEquals("BLE: PIN eşleştirmesi başarısız", toast());
        // No dialog was created at all, so no Wi-Fi form opened for either attempt.
        assertNull(dialog());
    }

    /** Enrollment needs a system admin: a plain user's 403 is shown and the ESP gets no key. */
    @Test public void enrollmentIsRefusedForPlainUser() {
        // A freshly registered account is a plain user, so enrollment is answered with 403.
        session(account(unique("kurulum")), PASSWORD);
        EspStandIn esp = esp().advertise();
        MainActivity main = open(MainActivity.class);
        submit(pair(main, esp), NETWORK, NETWORK_PASSWORD);
        waitFor("403", () -> "İlk kayıt için sistem yöneticisi hesabıyla giriş yapın.".equals(toast()));
        assertNull(esp.deviceKey());
    }

    /** 409 while the ESP reports k=0: the admin's recovery gets a new key, which is written and used. */
    @Test public void conflictOffersKeyRecovery() {
        session(ADMIN, ADMIN_PASSWORD);
        EspStandIn esp = esp().advertise();
        // The ESP's id is enrolled once beforehand over HTTP, so the app's own enrollment meets a
        // 409 while the ESP still holds no key.
        String oldKey = http("POST", "devices/" + esp.id + "/enroll", token(ADMIN, ADMIN_PASSWORD), null).get("device_token").getAsString();
        MainActivity main = open(MainActivity.class);
        submit(pair(main, esp), NETWORK, NETWORK_PASSWORD);
        waitFor("recovery prompt", () -> dialog() instanceof AlertDialog && screen(dialog().getWindow().getDecorView())
                .contains("Cihaz zaten kayıtlı — anahtar kurtarma"));
        press("Yönetici olarak kurtar");
        waitFor("wifi_connected", () -> "ESP Wi-Fi'ye bağlandı; sunucu bağlantısı ayrıca denetleniyor".equals(toast()));
        assertNotNull(esp.deviceKey());
        // Recovery issued a new key: the new key reports with 200 and oldKey gets 401, so the
        // server replaced it.
        assertFalse(esp.deviceKey().equals(oldKey));
        assertEquals(200, http("POST", "device/report", esp.deviceKey(), null).get("status").getAsInt());
        assertEquals(401, http("POST", "device/report", oldKey, null).get("status").getAsInt());
    }

    /** credential_error: "Tekrar dene" resends the held key, then the held Wi-Fi details go out. */
    @Test public void credentialErrorRetriesTheHeldKey() {
        session(ADMIN, ADMIN_PASSWORD);
        EspStandIn esp = esp().advertise();
        // The ESP's next key write fails once, which makes the app show its key-error dialog.
        esp.failNextKeyStore();
        MainActivity main = open(MainActivity.class);
        submit(pair(main, esp), NETWORK, NETWORK_PASSWORD);
        waitFor("key error", () -> dialog() instanceof AlertDialog && dialog().isShowing());
        assertNull(esp.deviceKey());
        // Retry resends the key the app still holds, without enrolling again, and then sends the
        // Wi-Fi details it kept.
        press("Tekrar dene");
        idle();
        assertNotNull(esp.deviceKey());
        assertEquals("ESP Wi-Fi'ye bağlandı; sunucu bağlantısı ayrıca denetleniyor", toast());
    }

    /** The form's byte limits (SSID 1-32, password empty or 8-63) send nothing. */
    @Test public void wifiFormByteLimitsSendNothing() {
        session(ADMIN, ADMIN_PASSWORD);
        EspStandIn esp = esp().advertise();
        MainActivity main = open(MainActivity.class);
        WiFiCredentialsDialog form = pair(main, esp);
        TextView ssid = form.findViewById(R.id.etWifiSSID), password = form.findViewById(R.id.etWifiPassword);
        // A blank SSID is refused.
        submit(form, "   ", NETWORK_PASSWORD);
        assertNotNull(ssid.getError());
        // Errors are cleared so the next assertion sees a fresh error, not one left from the step
        // before.
        ssid.setError(null);
        // Seventeen ğ characters are 34 bytes in UTF-8, over the 32-byte SSID limit, though only
        // 17 characters long.
        submit(form, "ğğğğğğğğğğğğğğğğğ", NETWORK_PASSWORD);
        assertNotNull(ssid.getError());
        // Seven bytes is below the 8-byte minimum for a non-empty password.
        submit(form, NETWORK, "1234567");
        assertNotNull(password.getError());
        password.setError(null);
        // Thirty-two ş characters are 64 bytes in UTF-8, one over the 63-byte password limit.
        submit(form, NETWORK, "ş".repeat(32));
        assertNotNull(password.getError());
        // Nothing was sent: the form stays open, the link is still up, the ESP has no key, and the
        // last toast is still the PIN-verified one.
        assertTrue(form.isShowing());
        assertTrue(esp.linked());
        assertNull(esp.deviceKey());
        assertEquals("PIN doğrulandı. Wi-Fi ağını seçin.", toast());
    }

    /** A second connect while linked is refused; a status for another device id is ignored. */
    @Test public void linkGuards() {
        session(ADMIN, ADMIN_PASSWORD);
        EspStandIn esp = esp().advertise(), other = esp().advertise();
        MainActivity main = open(MainActivity.class);
        pair(main, esp);
        // A second row's connect while esp is linked is refused, and other never links.
        connectRow(main, other.id);
        assertEquals("Once mevcut BLE baglantisini kapatin", toast());
        assertFalse(other.linked());
        // esp sends wifi_failed under other's id. The toast and the open Wi-Fi form are unchanged,
        // so a status for a different id is ignored.
        esp.sendStatus(other.id, "wifi_failed");
        idle();
        assertEquals("Once mevcut BLE baglantisini kapatin", toast());
        assertTrue(dialog() instanceof WiFiCredentialsDialog);
    }
}
