/*
 * Main screen for signed-in users. It lists nearby boards whose Bluetooth names match DM- plus 16
 * uppercase hex digits, and it guides one board at a time through setup. Setup starts from a QR
 * code, the scan list or the toolbar picker. It runs a Bluetooth scan for the matching name, then
 * a connection and a PIN-verified secure link. Status JSON from the board then drives credential
 * enrollment, ownership claim and the Wi-Fi form. Server calls go through APIClient, whose
 * callbacks recheck that the activity is alive. The BLE callbacks and the dialogs share the
 * per-link fields; they are reset when a link starts and when it drops.
 */
package com.velleno.iot;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velleno.iot.ble.BLEManager;
import com.velleno.iot.login.LoginActivity;
import com.velleno.iot.model.Device;
import com.velleno.iot.networking.APIClient;
import com.velleno.iot.ui.DeviceAdapter;
import com.velleno.iot.ui.WiFiCredentialsDialog;
import com.velleno.iot.utils.PermissionManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    // UI Components
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DeviceAdapter deviceAdapter;
    /**
     * Same list instance is handed to DeviceAdapter in initViews and is only mutated in place
     * (clear/add) followed by notifyDataSetChanged, so the adapter keeps seeing it; reassigning
     * the field would leave the adapter showing a stale list.
     */
    private List<Device> devices;
    private FloatingActionButton fab;

    // API Client
    private APIClient api;

    // BLE Components
    private BLEManager bleManager;
    private PermissionManager permissionManager;

    /**
     * Request code given to startActivityForResult for the scanner and compared in
     * onActivityResult to pick out its result.
     */
    private static final int REQUEST_QR_SCAN = 3001;

    // State — BLE ESP Wi-Fi kurulumu (scan listesindeki herhangi bir ESP için)
    private String selectedBleWifiId = null;
    /**
     * Makes the Wi-Fi form open at most once per link from repeated status notifications; set back
     * to false after a wifi_failed event, a cancelled form or a disconnect so it can be offered
     * again.
     */
    private boolean wifiFormOpened = false;
    /**
     * True once a device token has been sent over BLE for the current attempt; stops repeated
     * status messages from resending it, and is cleared after an error event, onError or
     * credential_installed.
     */
    private boolean credentialWriteStarted = false;
    /**
     * Device token of exactly 64 hex characters, held in memory until the board reports
     * credential_installed; while it is non-null for the selected board, onStatusReceived handles
     * every status in its enrollment branch.
     */
    private String pendingEnrollmentToken = null;
    /**
     * Board id the pending token belongs to; the enrollment branch applies only when this equals
     * selectedBleWifiId, so a token for one board is never written to another.
     */
    private String pendingEnrollmentDeviceId = null;
    /**
     * Set when the user chose to verify ownership of a claimable board; the claim request is sent
     * once the link is PIN-verified and the board reports a stored credential (k == 1).
     */
    private String pendingClaimDeviceId = null;
    /**
     * Network name and password typed before the board had a credential; held until
     * credential_installed, then sent by sendPendingWifiAfterCredential, and dropped on
     * disconnect, cancel or any enrollment failure.
     */
    private String pendingWifiSsid = null;
    private String pendingWifiPassword = null;
    /**
     * Keeps startEnrollment from starting a second enroll request while one is pending; recovery
     * sets it as well.
     */
    private boolean enrollmentRequestInFlight = false;
    private boolean enrollmentAttemptedThisLink = false;
    /**
     * Lets claimPairedDevice run once per pending claim even though every status notification
     * re-enters the claim check.
     */
    private boolean claimRequestInFlight = false;
    /**
     * Tri-state from the status field k: null until the first status on a link, TRUE when k is 1,
     * FALSE for any other or missing value. The form treats null like FALSE and enrolls first.
     * Recovery needs exactly FALSE.
     */
    private Boolean bleCredentialPresent = null;
    /**
     * Kept so onRequestPermissionsResult can refresh the network list of the dialog that asked for
     * the Wi-Fi scan permission.
     */
    private WiFiCredentialsDialog wifiDialog;

    // QR ile okutulan cihaz BLE taramasında bulunana kadar bekleyen kimlik
    private String pendingQrWifiId = null;
    /**
     * Needs a stored email and a non-blank session token; without both it forwards any qr_data
     * extra to login through SharedPreferences and closes. Otherwise it builds the list and
     * toolbar, creates the managers, asks for permissions (which start a scan) and finally handles
     * a qr_data extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        api = new APIClient(this);

        Log.d(TAG, "MainActivity created");

        // Check if user is logged in
        String userEmail = getSharedPreferences("DMAppsESP", MODE_PRIVATE)
                .getString("user_email", "");
        String token = api.session().token();
        // An empty stored email alone is enough to send the user to login, even when a token
        // exists.
        if (userEmail == null || userEmail.isEmpty() || token == null || token.trim().isEmpty()) {
            String qrData = getIntent() != null ? getIntent().getStringExtra("qr_data") : null;
            if (qrData != null && !qrData.isEmpty()) {
                // Stored as received, not normalized; the same pending_qr_data key is written by
                // onQRCodeScanned and showEmailInputDialog.
                getSharedPreferences("DMAppsESP", MODE_PRIVATE).edit().putString("pending_qr_data", qrData).apply();

                getIntent().removeExtra("qr_data");
            }

            startActivity(new Intent(this, LoginActivity.class));

            // Finishing removes this screen from the back stack, so going back from login does not
            // return to an unauthenticated main screen.
            finish();

            return;
        }

        // User is logged in, proceed with normal flow
        initViews();

        // Setup click listeners for buttons
        findViewById(R.id.scanEspQrBtn).setOnClickListener(v -> startQRScanner());
        findViewById(R.id.hardwarePanelBtn).setOnClickListener(v -> startActivity(new Intent(this, HardwareActivity.class)));

        // Setup toolbar menu items
        com.google.android.material.appbar.MaterialToolbar toolbar = findViewById(R.id.toolbar);
        // Menu items are added in code without ids, so the click listener below tells them apart
        // by comparing these exact references.
        android.view.MenuItem profileLink =
                toolbar.getMenu().add("Profilim");
        profileLink.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);

        android.view.MenuItem setupBleWifi =
                toolbar.getMenu().add("ESP Wi-Fi Kurulumu (BLE)");
        setupBleWifi.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_NEVER);
        android.view.MenuItem logoutItem = toolbar.getMenu().add("Çıkış yap");
        toolbar.setOnMenuItemClickListener(item -> {
            if (item == logoutItem) {
                logout();
                return true;
            }
            if (item == setupBleWifi) {
                showBleWifiDevicePicker();
                return true;
            }
            if (item == profileLink) {
                startActivity(new Intent(this, UserProfileActivity.class));
                return true;
            }
            return false;
        });

        // Must run before requestPermissions and before the qr_data handling: both reach
        // bleManager and permissionManager through startDeviceScan and openEsp.
        initManagers();
        requestPermissions();

        // Handle QR data passed in the launching intent
        String qrData = getIntent() != null ? getIntent().getStringExtra("qr_data") : null;
        if (qrData != null && !qrData.isEmpty()) {
            onQRCodeScanned(qrData);
            getIntent().removeExtra("qr_data");
        }
    }

    private void initViews() {

        recyclerView = findViewById(R.id.recyclerView);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        fab = findViewById(R.id.fab);

        // Initialize adapter
        devices = new ArrayList<>();

        deviceAdapter = new DeviceAdapter(devices, this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(deviceAdapter);

        // Setup listeners
        fab.setOnClickListener(v -> startQRScanner());

        // The spinner is cleared at once; the scan keeps running and its results arrive later
        // through the scan callback.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Refresh device list
            startDeviceScan();
            swipeRefreshLayout.setRefreshing(false);
        });
    }

    private void startQRScanner() {
        Intent intent = new Intent(this, com.velleno.iot.qr.QRScannerActivity.class);
        startActivityForResult(intent, REQUEST_QR_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, a cancelled scan and an empty string all leave the current state
        // unchanged.
        if (requestCode == REQUEST_QR_SCAN) {
            if (resultCode == RESULT_OK && data != null) {
                String qrData = data.getStringExtra("qr_data");
                if (qrData != null && !qrData.isEmpty()) {
                    onQRCodeScanned(qrData);
                }
            }
        }
    }

    private void initManagers() {
        bleManager = new BLEManager(this);
        permissionManager = new PermissionManager(this);
    }

    /**
     * Scans at once when everything is granted; otherwise the scan starts only from
     * onPermissionsGranted. The rationale case shows a toast and does not scan.
     */
    private void requestPermissions() {
        if (permissionManager != null && permissionManager.hasAllPermissions()) {
            Log.d(TAG, "All permissions already granted");
            startDeviceScan();
            return;
        }

        permissionManager.requestPermissions(new PermissionManager.PermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                Log.d(TAG, "All permissions granted");
                startDeviceScan();
            }

            @Override
            public void onPermissionsDenied() {
                Log.e(TAG, "Permissions denied");
                showPermissionDeniedDialog();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<String> permissions) {
                Log.w(TAG, "Permission rationale should be shown: " + permissions);
                Toast.makeText(MainActivity.this, "Permissions required to continue", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts device scanning and lists the ESP devices found.
     * A device awaited from a QR scan is connected automatically once found.
     */
    private void startDeviceScan() {
        Log.d(TAG, "Starting device scan");

        // Android 11 (API 30) ve altında BLE taramak için Konum (GPS) açık olmalı
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                android.location.LocationManager lm = (android.location.LocationManager)
                        getSystemService(LOCATION_SERVICE);
                boolean locationOn = lm != null && (
                        lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                                || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
                if (!locationOn) {
                    Toast.makeText(this,
                            "Bluetooth taraması için telefonda Konum (GPS) açık olmalı",
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                Log.w(TAG, "Location service check failed", e);
            }
        }

        // Each scan starts from an empty list so boards that are no longer nearby disappear;
        // pendingQrWifiId is kept so the awaited board can still be matched.
        devices.clear();
        deviceAdapter.notifyDataSetChanged();

        bleManager.scanForDevices(new BLEManager.BLEScanCallback() {
            @Override
            public void onDeviceFound(String deviceName, String deviceAddress) {
                runOnUiThread(() -> {
                    // Cihazı adından tanı (DM-<HWID> formatı)
                    if (deviceName == null || !deviceName.matches("DM-[0-9A-F]{16}")) return;

                    // Avoid duplicates
                    for (Device d : devices) {
                        if (deviceName.equals(d.getName())) return;
                    }

                    Device device = new Device(deviceName, deviceAddress);
                    devices.add(device);
                    deviceAdapter.notifyDataSetChanged();

                    Log.d(TAG, "Device found: " + deviceName + " (" + deviceAddress + ")");

                    // QR ile okutulan cihaz şimdi Bluetooth yakınına geldi → otomatik bağlan
                    if (deviceName.equals(pendingQrWifiId)) {
                        String matchedId = pendingQrWifiId;
                        pendingQrWifiId = null;
                        bleManager.stopScan();
                        connectForBleWifiSetup(matchedId);
                    }
                });
            }

            @Override
            public void onScanComplete() {
                Log.d(TAG, "Device scan complete");
                runOnUiThread(() -> {
                    // Read before the field is cleared so the generic "No devices found" toast is
                    // suppressed when the not-found toast for the awaited board was already shown.
                    final boolean waitingQr = (pendingQrWifiId != null);
                    if (pendingQrWifiId != null) {
                        Toast.makeText(MainActivity.this,
                                pendingQrWifiId + " Bluetooth ile bulunamadı. ESP açık ve yakında olmalı.",
                                Toast.LENGTH_LONG).show();
                        pendingQrWifiId = null;
                    }
                    if (devices.isEmpty() && !waitingQr) {
                        // Show message
                        showNoDevicesMessage();
                    }
                });
            }

            @Override
            public void onScanError(String error) {
                Log.e(TAG, "Scan error: " + error);
                runOnUiThread(() -> {
                    // A failed scan drops the wait for a QR board, so a later manual scan will not
                    // auto-connect to it.
                    pendingQrWifiId = null;
                    Toast.makeText(MainActivity.this, "Bluetooth taraması: " + error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Handles device selection from RecyclerView.
     * Connects via BLE for provisioning.
     */
    public void onDeviceSelected(Device device) {
        Log.d(TAG, "Device selected: " + device.getName());

        // Only names matching the board pattern are connected; the scan is stopped first so it
        // does not run alongside the connection.
        if (device == null || device.getName() == null
                || !device.getName().matches("DM-[0-9A-F]{16}")) return;
        bleManager.stopScan();
        connectForBleWifiSetup(device.getName());
    }

    /**
     * Handles a scanned QR code: validates the ESP id and starts the Bluetooth search,
     * or sends the user to login first.
     */
    public void onQRCodeScanned(String qrData) {
        // Trimming and uppercasing with Locale.ROOT make the mapping independent of the phone
        // language. For example, "  dm-00a1b2c3d4e5f607 " becomes DM-00A1B2C3D4E5F607 and passes
        // the pattern.
        String normalized = qrData == null ? "" : qrData.trim().toUpperCase(Locale.ROOT);
        if (!normalized.matches("DM-[0-9A-F]{16}")) {
            Toast.makeText(this, "Gecersiz ESP QR kimligi", Toast.LENGTH_SHORT).show();
            return;
        }

        // Without a token the normalized id is kept for after login; unlike onCreate, this
        // activity is not finished.
        String token = api.session().token();
        if (token == null || token.trim().isEmpty()) {
            getSharedPreferences("DMAppsESP", MODE_PRIVATE).edit().putString("pending_qr_data", normalized).apply();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        // Clears enrollment, claim and Wi-Fi leftovers from an earlier board so the new code
        // starts fresh; the per-link flags are reset separately when the connection starts.
        pendingEnrollmentToken = null;
        pendingEnrollmentDeviceId = null;
        pendingClaimDeviceId = null;
        claimRequestInFlight = false;
        pendingWifiSsid = null;
        pendingWifiPassword = null;
        // Enrollment and ownership verification are both performed over the
        // PIN-protected BLE link. QR never grants ownership by itself.
        openEsp(normalized);
    }

    // ===================== USER EMAIL MANAGEMENT =====================

    /**
     * Get user email from SharedPreferences
     */
    private String getUserEmail() {
        // Returns an empty string when no email has been stored.
        return getSharedPreferences("DMAppsESP", MODE_PRIVATE)
                .getString("user_email", "");
    }

    /**
     * Stores the scanned device id and sends the user to login.
     */
    private void showEmailInputDialog(String qrData) {
        // Stores the given string unchanged under pending_qr_data and opens login; no dialog is
        // shown and this activity stays open.
        getSharedPreferences("DMAppsESP", MODE_PRIVATE)
                .edit().putString("pending_qr_data", qrData).apply();
        startActivity(new Intent(this, LoginActivity.class));
    }

    // ===================== CLAIM & REGISTRATION =====================

    /**
     * Checks the device's eligibility on the server and offers the matching next step.
     */
    private void claimDeviceWithQR(String deviceId) {
        // Maps the server status to the next step. "inspect" offers open or maintenance, and
        // "claimable" asks to verify over Bluetooth. Any other value, including a missing one,
        // shows the "registered to another user" dialog. A 404 means the board is unknown and
        // offers first setup; other errors go to showApiError, which sends 401 back to login.
        api.call("GET", "devices/" + deviceId + "/eligibility", null, true, new APIClient.Result() {
            @Override
            public void success(JsonObject data) {
                // The response can arrive after the activity started finishing; showing a dialog
                // on a finished window would fail, so the result is dropped.
                if (isFinishing() || isDestroyed()) return;
                String state = APIClient.text(data, "status");
                if ("inspect".equals(state)) {
                    showExistingDeviceOptions(deviceId);
                } else if ("claimable".equals(state)) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("ESP sahiplik doğrulama")
                            .setMessage("Cihaz sunucuda kayıtlı, ancak aktif kullanıcısı yok. "
                                    + "Yönetici olarak ESP ekranındaki PIN ile Bluetooth eşleşmesini doğrulayın.")
                            .setPositiveButton("Bluetooth ile doğrula", (dialog, which) -> {
                                // Set before the scan starts; openEsp does not touch it, and it is
                                // consumed in onStatusReceived once the link is verified and the
                                // board has a credential.
                                pendingClaimDeviceId = deviceId;
                                openEsp(deviceId);
                            })
                            .setNegativeButton("Vazgeç", null)
                            .show();
                } else {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Cihaz başka kullanıcıya kayıtlı")
                            .setMessage("Erişim için cihaz moderatörü veya sistem yöneticisiyle görüşün. QR kodu tek başına sahiplik sağlamaz.")
                            .setPositiveButton("Tamam", null).show();
                }
            }
            @Override
            public void error(String message, int code) {
                // Only the 404 branch checks the window here; showApiError performs the same check
                // itself.
                if (code == 404) {
                    if (isFinishing() || isDestroyed()) return;
                    showUnregisteredDevice(deviceId);
                } else showApiError(message, code);
            }
        });
    }

    /**
     * "Open" passes the id as the esp_id extra to HardwareActivity; the neutral button starts a
     * Bluetooth search for network maintenance.
     */
    private void showExistingDeviceOptions(String deviceId) {
        new AlertDialog.Builder(this)
                .setTitle("Kayıtlı ESP")
                .setMessage("Normal kullanım Panelix üzerinden yapılır. Bluetooth yalnızca ilk kurulum veya ağ bakımı içindir.")
                .setPositiveButton("Cihazı aç", (dialog, which) -> {
                    Intent intent = new Intent(this, HardwareActivity.class);
                    intent.putExtra("esp_id", deviceId);
                    startActivity(intent);
                })
                .setNeutralButton("Bluetooth ile ağ bakımı", (dialog, which) -> openEsp(deviceId))
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    /**
     * Makes no server or Bluetooth call; it only shows the maintenance notice.
     */
    private void rotateDeviceCredential(String deviceId) {
        // Rotation is not done from the app; it requires a supervised service procedure.
        new AlertDialog.Builder(this)
                .setTitle("Güvenli bakım gerekli")
                .setMessage("Mevcut anahtar korunuyor. Bu cihazı yeniden kurmak için yönetici ile güvenli USB/BLE bakım prosedürünü uygulayın.")
                .setPositiveButton("Tamam", null).show();
    }

    /**
     * Show message for unregistered device
     */
    private void showUnregisteredDevice(String deviceId) {
        new AlertDialog.Builder(this)
            .setTitle("Yeni ESP: " + deviceId)
            .setMessage("Önce cihazın üzerindeki 6 haneli PIN ile Bluetooth bağlantısını doğrulayın. "
                    + "Güvenli eşleşmeden sonra yönetici hesabıyla cihaz anahtarı oluşturulup ESP'ye gönderilir.")
            .setPositiveButton("Bluetooth ile kur", (d, w) -> openEsp(deviceId))
            .setNegativeButton("Vazgeç", null)
            .show();
    }

    /** Registers a new device on the server through the admin API. */
    private void registerDeviceFromQr(String deviceId) {
        // POSTs {"esp_id": id} to admin/devices. A device_token of 64 hex characters in either
        // case starts BLE delivery. A 409 falls back to the eligibility check, a 403 explains that
        // an administrator account is needed, and other codes go to showApiError.
        JsonObject body = new JsonObject();
        body.addProperty("esp_id", deviceId);
        api.call("POST", "admin/devices", body, true, new APIClient.Result() {
            @Override public void success(JsonObject data) {
                if (isFinishing() || isDestroyed()) return;
                String credential = APIClient.text(data, "device_token");
                // Without a valid one-time key the device is left as registered
                // and the user is told to check it in the admin panel.
                if (!credential.matches("[0-9a-fA-F]{64}")) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Cihaz kaydı kontrol edilmeli")
                            .setMessage("Sunucu cihazı kaydetti fakat tek seferlik anahtar alınamadı. "
                                    + "Web yönetici panelinden cihaz durumunu kontrol edin; anahtarı sessizce yeniden üretmeyin.")
                            .setPositiveButton("Tamam", null).show();
                    return;
                }

                // The token is kept only in memory until it is sent to the ESP over BLE.
                pendingEnrollmentToken = credential;
                pendingEnrollmentDeviceId = deviceId;
                credentialWriteStarted = false;
                showNewDeviceToken(deviceId, false);
            }

            @Override public void error(String message, int code) {
                if (isFinishing() || isDestroyed()) return;
                // The device already exists: continue with the eligibility flow.
                if (code == 409) {
                    claimDeviceWithQR(deviceId);
                    return;
                }
                if (code == 403) Toast.makeText(MainActivity.this,
                        "Cihaz kaydı için sistem yöneticisi hesabı gerekir", Toast.LENGTH_LONG).show();
                else showApiError(message, code);
            }
        });
    }

    /**
     * Not cancelable, so the only way out is the button that starts the Bluetooth search; rotated
     * only changes the title.
     */
    private void showNewDeviceToken(String deviceId, boolean rotated) {
        new AlertDialog.Builder(this)
                .setTitle(rotated ? "ESP anahtarı yenilendi" : "ESP kaydedildi")
                .setMessage("Cihaz: " + deviceId + "\n\nŞimdi ESP ekranındaki 6 haneli Bluetooth PIN'iyle eşleştirin. "
                        + "Anahtar güvenli bağlantı üzerinden otomatik aktarılacak; sonra Wi-Fi ağını seçebilirsiniz.")
                .setCancelable(false)
                .setPositiveButton("Bluetooth ile devam et", (dialog, which) -> openEsp(deviceId))
                .show();
    }

    /**
     * ESP'yi Bluetooth ile arar; bulunduğunda Wi-Fi kurulumu için o cihaza bağlanılır.
     */
    private void openEsp(String deviceId) {
        // Requires Bluetooth to be on. It stops any running scan, records the id to wait for, then
        // scans, either directly or after a permission grant; the scan clears the list and
        // auto-connects when the name appears.
        if (bleManager == null || !bleManager.isBluetoothEnabled()) {
            Toast.makeText(this, "Wi-Fi kurulumu için telefonda Bluetooth'u açın", Toast.LENGTH_LONG).show();
            return;
        }
        bleManager.stopScan();
        pendingQrWifiId = deviceId;
        Toast.makeText(this, "ESP Bluetooth ile aranıyor: " + deviceId, Toast.LENGTH_LONG).show();
        if (permissionManager != null && !permissionManager.hasAllPermissions()) {
            requestPermissions(); // izin verince otomatik tarama başlar
        } else {
            startDeviceScan();
        }
    }

    /**
     * Every code shows the message; only 401 also opens login and closes this screen.
     */
    private void showApiError(String message, int code) {
        if (isFinishing() || isDestroyed()) return;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        if (code == 401) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Both callbacks end in finishLogout, so the local session is dropped whether the server
     * confirms revocation or not; only the toast differs.
     */
    private void logout() {
        // Ask the server to revoke the token first. Local state is cleared in
        // both callbacks so a failed request cannot keep the user logged in.
        api.call("POST", "auth/logout", new JsonObject(), true, new APIClient.Result() {
            @Override public void success(JsonObject data) { finishLogout("Oturum sunucuda kapatıldı."); }
            @Override public void error(String message, int code) { finishLogout("Telefondaki oturum kaldırıldı. Sunucu token iptali doğrulanamadı."); }
        });
    }

    private void finishLogout(String message) {
        // Cleared before the window check so the session is removed even when the activity is
        // already finishing.
        api.session().clear();
        if (isFinishing() || isDestroyed()) return;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    // ===================== LIFECYCLE =====================

    @Override
    protected void onStop() {
        // Scans always stop in the background; a link is closed only when no board is selected for
        // Wi-Fi setup, so a provisioning link survives onStop.
        if (bleManager != null) {
            bleManager.stopScan();
            // Keep an active Wi-Fi-provisioning link open while the activity
            // is in the background.
            if (selectedBleWifiId == null) bleManager.disconnect();
        }
        // Avoid keeping an API callback from outliving the activity and then
        // writing to a finished window after the response arrives.
        if (api != null) api.cancel();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Wi-Fi credentials and the one-time ESP token are held only in this
        // activity instance; drop the references when it is destroyed.
        pendingEnrollmentToken = null;
        pendingWifiSsid = null;
        pendingWifiPassword = null;
        if (bleManager != null) bleManager.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check if session expired while app was in background
        if (api != null && api.session().token().isEmpty() && !isFinishing()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }
    
    // ===================== BLE WiFi PROVISIONING (scan list) =====================

    private void showBleWifiDevicePicker() {
        // Candidates come from the current scan list, filtered by the same name pattern; an empty
        // list triggers a fresh scan instead of an empty dialog.
        final ArrayList<Device> candidates = new ArrayList<>();
        for (Device device : devices) {
            if (device.getName() != null && device.getName().matches("DM-[0-9A-F]{16}")) candidates.add(device);
        }
        if (candidates.isEmpty()) {
            Toast.makeText(this, "ESP bulunamadi; cihaz acikken listeyi yenileyin", Toast.LENGTH_LONG).show();
            startDeviceScan();
            return;
        }
        final String[] names = new String[candidates.size()];
        // names is parallel to candidates, so the tapped index which maps straight back to its
        // board.
        for (int i = 0; i < candidates.size(); i++) names[i] = candidates.get(i).getName();
        new AlertDialog.Builder(this)
                .setTitle("Bluetooth ile Wi-Fi kurulumu")
                .setItems(names, (dialog, which) -> connectForBleWifiSetup(candidates.get(which).getName()))
                .setNegativeButton("Vazgec", null)
                .show();
    }

    private void connectForBleWifiSetup(String deviceId) {
        // Only one link at a time: a new setup is refused until the current connection is closed.
        if (bleManager.isConnected()) {
            Toast.makeText(this, "Once mevcut BLE baglantisini kapatin", Toast.LENGTH_LONG).show();
            return;
        }
        // Per-link flags are reset before connecting. The pending enrollment token and claim id
        // are kept, so a token from registerDeviceFromQr or a claim chosen in the eligibility
        // dialog carries into this link.
        selectedBleWifiId = deviceId;
        wifiFormOpened = false; credentialWriteStarted = false;
        bleCredentialPresent = null; enrollmentRequestInFlight = false; enrollmentAttemptedThisLink = false;
        bleManager.connectToDevice(deviceId, new BLEManager.BLEConnectionCallback() {
            @Override public void onConnected(BluetoothDevice device) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "ESP bulundu. Güvenli Bluetooth eşleştirmesi hazırlanıyor.", Toast.LENGTH_LONG).show());
            }
            @Override public void onPairingRequired() {
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "Android Bluetooth penceresinde ESP ekranındaki 6 haneli PIN'i girin.", Toast.LENGTH_LONG).show());
            }
            @Override public void onDisconnected() {
                // Drops all per-link state, the pending claim and the typed Wi-Fi details; the
                // pending enrollment token and its board id stay, so a reconnect to that board can
                // still deliver it.
                selectedBleWifiId = null; wifiFormOpened = false;
                credentialWriteStarted = false; bleCredentialPresent = null; enrollmentRequestInFlight = false; enrollmentAttemptedThisLink = false;
                pendingClaimDeviceId = null; claimRequestInFlight = false;
                pendingWifiSsid = null; pendingWifiPassword = null;
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Bluetooth baglantisi kesildi", Toast.LENGTH_SHORT).show());
            }
            @Override public void onWiFiCredentialsReceived(String ssid, String password) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "Wi-Fi bilgileri BLE'ye gonderildi; baglanti kontrol ediliyor", Toast.LENGTH_SHORT).show());
            }
            // Checks run in a fixed order. A status for another board is ignored. Enrollment comes
            // next, then the PIN verification, then the claim, then the Wi-Fi result. Last come
            // the write-allowed state and the form. Each stage returns early, so later stages run
            // only after the earlier ones are settled.
            @Override public void onStatusReceived(String statusJson) {
                try {
                    org.json.JSONObject status = new org.json.JSONObject(statusJson);
                    // device_id must equal the selected id exactly; a missing field becomes "" and
                    // never matches.
                    if (selectedBleWifiId == null || !selectedBleWifiId.equals(status.optString("device_id", ""))) return;
                    String event = status.optString("event", "");
                    // Updated on every matching status, so after the first one the value is TRUE
                    // or FALSE, never null.
                    bleCredentialPresent = status.optInt("k", 0) == 1;
                    // While a token is pending for this board, every status returns inside this
                    // block except credential_installed without waiting Wi-Fi details, which falls
                    // through to the checks below.
                    if (pendingEnrollmentToken != null && selectedBleWifiId.equals(pendingEnrollmentDeviceId)) {
                        if ("credential_installed".equals(event)) {
                            // The ESP confirmed the credential; send any Wi-Fi
                            // details that were held back for it.
                            pendingEnrollmentToken = null; pendingEnrollmentDeviceId = null; credentialWriteStarted = false;
                            if (pendingWifiSsid != null) {
                                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                                        "ESP anahtarı yüklendi; Wi-Fi bilgisi gönderiliyor.", Toast.LENGTH_LONG).show());
                                sendPendingWifiAfterCredential();
                                return;
                            }
                            runOnUiThread(() -> Toast.makeText(MainActivity.this,
                                    "ESP anahtarı yüklendi; sunucu bağlantısı deneniyor.", Toast.LENGTH_LONG).show());
                        }
                        else if ("credential_error".equals(event) || "credential_invalid".equals(event)
                                || "credential_exists".equals(event) || "unknown_command".equals(event)) {
                            // The token is kept so "Try again" can resend it; the retry runs only
                            // if a board is still selected and the token is still pending when
                            // tapped.
                            credentialWriteStarted = false;
                            runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("ESP anahtarı aktarılamadı")
                                    .setMessage("Bluetooth eşleştirmesini ve ESP yazılımını kontrol edin. Cihaz çevrimiçi olmadan Wi-Fi kurulumu tamamlanmış sayılmaz.")
                                    .setPositiveButton("Tekrar dene", (d, w) -> {
                                        if (selectedBleWifiId != null && pendingEnrollmentToken != null) {
                                            credentialWriteStarted = true; bleManager.sendDeviceCredential(pendingEnrollmentToken);
                                        }
                                    }).setNegativeButton("Kapat", null).show());
                            return;
                        } else {
                            // Send the credential once, and only after the ESP
                            // reports a state that includes wifi_write_allowed.
                            if (!credentialWriteStarted && status.has("wifi_write_allowed")) {
                                credentialWriteStarted = true; bleManager.sendDeviceCredential(pendingEnrollmentToken);
                            }
                            return;
                        }
                    }
                    // Wi-Fi setup requires a PIN-verified secure link; start the
                    // verification once the ESP reports its state.
                    if (!bleManager.isSecureLinkVerified()) {
                        if (status.has("wifi_write_allowed")) bleManager.verifySecureLink();
                        return;
                    }
                    // A claim needs a stored credential on the board, a pending claim for this
                    // exact board and no claim request already running.
                    if (Boolean.TRUE.equals(bleCredentialPresent) && pendingClaimDeviceId != null && !claimRequestInFlight && pendingClaimDeviceId.equals(selectedBleWifiId)) {
                        claimPairedDevice(pendingClaimDeviceId); return;
                    }
                    // Report the outcome of a Wi-Fi attempt; after a failure
                    // offer to enter the network details again.
                    if ("wifi_connected".equals(event) || "wifi_failed".equals(event)) {
                        boolean connected = "wifi_connected".equals(event);
                        // Reset only on failure so the form can be shown again; after success it
                        // stays closed for this link.
                        if (!connected) wifiFormOpened = false;
                        runOnUiThread(() -> Toast.makeText(MainActivity.this,
                                connected ? "ESP Wi-Fi'ye bağlandı; sunucu bağlantısı ayrıca denetleniyor"
                                          : "ESP Wi-Fi'ye bağlanamadı. Ağ adı ve şifreyi kontrol edin.",
                                Toast.LENGTH_LONG).show());
                        if (!connected) runOnUiThread(() -> {
                            // Rechecked on the UI thread because the link may have dropped or
                            // changed between the status callback and this runnable.
                            if (selectedBleWifiId == null || !bleManager.isConnected()) return;
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Wi-Fi bağlantısı başarısız")
                                    .setMessage("Ağ adı ve şifreyi yeniden girmek ister misiniz?")
                                    .setPositiveButton("Tekrar dene", (d, w) -> {
                                        wifiFormOpened = true;
                                        showWiFiCredentialsDialog(selectedBleWifiId, "");
                                    })
                                    .setNegativeButton("Vazgeç", (d, w) -> bleManager.disconnect())
                                    .show();
                        });
                        return;
                    }
                    // From here on, statuses without wifi_write_allowed carry no decision and are
                    // ignored.
                    if (!status.has("wifi_write_allowed")) return;
                    // false produces a toast chosen by the state field. For example, state
                    // "online" yields "already connected to Wi-Fi and the server", and an unknown
                    // state keeps the generic text.
                    if (!status.optBoolean("wifi_write_allowed", false)) {
                        String state = status.optString("state", "");
                        String message = "ESP şu anda Wi-Fi kurulumu kabul etmiyor";
                        if ("online".equals(state)) message = "ESP zaten Wi-Fi'ye ve sunucuya bağlı";
                        else if ("internet_ok_server_unreachable".equals(state)) message = "ESP Wi-Fi'ye bağlı, sunucu kimliği doğrulanamadı. Cihaz kaydını ve anahtar aktarımını kontrol edin.";
                        else if ("server_reachable_unclaimed".equals(state)) message = "ESP Wi-Fi'ye ve sunucuya bağlı; kullanıcı üyeliği bekliyor";
                        final String finalMessage = message;
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, finalMessage, Toast.LENGTH_LONG).show());
                        return;
                    }
                    // wifiFormOpened is set before posting, so later statuses arriving before the
                    // runnable runs cannot queue a second form.
                    if (!wifiFormOpened && bleManager.isSecureLinkVerified() && bleManager.isConnected()) {
                        wifiFormOpened = true;
                        // Captured so the runnable can tell whether the selected board changed
                        // before it ran.
                        final String pairedDeviceId = selectedBleWifiId;
                        runOnUiThread(() -> {
                            // Show the form only if the same link is still
                            // connected and verified and the window is valid.
                            if (pairedDeviceId == null || !pairedDeviceId.equals(selectedBleWifiId)
                                    || !bleManager.isConnected() || !bleManager.isSecureLinkVerified()
                                    || isFinishing() || isDestroyed()) return;
                            Toast.makeText(MainActivity.this,
                                    "PIN doğrulandı. Wi-Fi ağını seçin.", Toast.LENGTH_SHORT).show();
                            showWiFiCredentialsDialog(pairedDeviceId, "");
                        });
                    }
                } catch (org.json.JSONException e) {
                    // A malformed status only shows a toast; no per-link state is changed.
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "ESP ag durumu okunamadi", Toast.LENGTH_SHORT).show());
                }
            }
            @Override public void onDeviceInfoReceived(String infoJson) {}
            // Clearing the flag lets the enrollment branch resend the pending token on the next
            // status that carries wifi_write_allowed.
            @Override public void onError(String error) {
                credentialWriteStarted = false;
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "BLE: " + error, Toast.LENGTH_LONG).show());
            }
        });
    }

    /** Claims a PIN-verified ESP for the logged-in account. */
    private void claimPairedDevice(String deviceId) {
        // Requires a connected, PIN-verified link; the in-flight flag is set before the request
        // and cleared in both callbacks, as is the pending claim, even when the window is gone.
        if (deviceId == null || claimRequestInFlight || !bleManager.isConnected() || !bleManager.isSecureLinkVerified()) return;
        claimRequestInFlight = true;
        api.call("POST", "devices/" + deviceId + "/claim", new JsonObject(), true, new APIClient.Result() {
            @Override public void success(JsonObject data) {
                claimRequestInFlight = false; pendingClaimDeviceId = null;
                if (isFinishing() || isDestroyed()) return;
                runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Cihaz yetkisi alındı")
                        .setMessage("Bluetooth PIN ile cihazın yanında olduğunuz doğrulandı. Sunucudaki cihaz yetkiniz güncellendi.")
                        .setPositiveButton("Cihazı aç", (d, w) -> {
                            Intent intent = new Intent(MainActivity.this, HardwareActivity.class);
                            intent.putExtra("esp_id", deviceId);
                            startActivity(intent);
                        })
                        .setNegativeButton("Kapat", null).show());
            }

            @Override public void error(String message, int code) {
                claimRequestInFlight = false; pendingClaimDeviceId = null;
                if (isFinishing() || isDestroyed()) return;
                // A 403 gets a fixed explanation; every other code shows the server message as
                // given.
                String visibleMessage = code == 403 ? "Cihaz sahipliği için yönetici hesabı gerekir." : message;
                runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Cihaz yetkisi alınamadı").setMessage(visibleMessage)
                        .setPositiveButton("Tamam", null).show());
            }
        });
    }

    /** Requests a device credential from the server and sends it to the ESP over BLE. */
    private void startEnrollment(String deviceId) {
        // Refuses to run without a verified link, while a request is running, or when a token is
        // already waiting for delivery.
        if (deviceId == null || enrollmentRequestInFlight || pendingEnrollmentToken != null
                || !bleManager.isConnected() || !bleManager.isSecureLinkVerified()) return;
        enrollmentRequestInFlight = true;
        enrollmentAttemptedThisLink = true;
        runOnUiThread(() -> Toast.makeText(MainActivity.this,
                "Cihaz sunucuya kaydediliyor; Bluetooth bağlantısını açık tutun.",
                Toast.LENGTH_LONG).show());
        api.call("POST", "devices/" + deviceId + "/enroll", new JsonObject(), true, new APIClient.Result() {
            @Override public void success(JsonObject data) {
                enrollmentRequestInFlight = false;
                // If the activity is gone, or the link dropped or moved to another board, the
                // typed Wi-Fi details are discarded and the token is not kept.
                if (isFinishing() || isDestroyed()
                        || !deviceId.equals(selectedBleWifiId) || !bleManager.isConnected()) {
                    pendingWifiSsid = null; pendingWifiPassword = null; return;
                }
                String token = APIClient.text(data, "device_token");
                if (!token.matches("[0-9a-fA-F]{64}")) {
                    pendingWifiSsid = null; pendingWifiPassword = null;
                    Toast.makeText(MainActivity.this, "Sunucu cihaz anahtarı döndürmedi.", Toast.LENGTH_LONG).show();
                    return;
                }
                pendingEnrollmentToken = token;
                pendingEnrollmentDeviceId = deviceId;
                // Marked as written at once so the enrollment branch in onStatusReceived does not
                // send it a second time; credential_installed then sends the held Wi-Fi details.
                credentialWriteStarted = true;
                bleManager.sendDeviceCredential(token);
            }

            @Override public void error(String message, int code) {
                enrollmentRequestInFlight = false;
                if (isFinishing() || isDestroyed()) return;
                // HTTP 409 while the verified ESP reports no stored credential:
                // offer an administrator-approved credential recovery.
                if (code == 409 && Boolean.FALSE.equals(bleCredentialPresent)
                        && bleManager.isConnected() && bleManager.isSecureLinkVerified()) {
                    runOnUiThread(() -> showCredentialRecoveryPrompt(deviceId));
                    return;
                }
                pendingWifiSsid = null; pendingWifiPassword = null;
                String visible = message;
                // 404 and 403 get fixed texts; showApiError still sends a 401 back to login.
                if (code == 404) visible = "Sunucuda cihaz kayıt API'si bulunamadı.";
                else if (code == 403) visible = "İlk kayıt için sistem yöneticisi hesabıyla giriş yapın.";
                showApiError(visible, code);
            }
        });
    }

    /**
     * Checked again because the dialog is posted after the request returns, when the link may
     * already be gone.
     */
    private void showCredentialRecoveryPrompt(String deviceId) {
        if (isFinishing() || isDestroyed() || !deviceId.equals(selectedBleWifiId)
                || !bleManager.isSecureLinkVerified()) return;
        new AlertDialog.Builder(this)
                .setTitle("Cihaz zaten kayıtlı — anahtar kurtarma")
                .setMessage("ESP'nin donanım kimliği Panelix'te kayıtlı, ancak ESP kendi anahtarını bulamıyor. "
                        + "Bu, tam flash silme işleminden sonra görülebilir. Sistem yöneticisi onayıyla yeni anahtar "
                        + "hazırlanabilir. Eski anahtar ESP yeni anahtarla sunucuya bağlanana kadar korunur. "
                        + "Mevcut cihaz ve kullanıcı kayıtları silinmez.")
                .setPositiveButton("Yönetici olarak kurtar", (dialog, which) -> startSupervisedCredentialRecovery(deviceId))
                .setNegativeButton("Vazgeç", (dialog, which) -> { pendingWifiSsid = null; pendingWifiPassword = null; })
                .show();
    }

    /**
     * Runs only for the selected, connected, verified board that reports no credential, and only
     * when no token is waiting; a returned token is handled exactly as in startEnrollment.
     */
    private void startSupervisedCredentialRecovery(String deviceId) {
        if (deviceId == null || !deviceId.equals(selectedBleWifiId) || !bleManager.isConnected()
                || !bleManager.isSecureLinkVerified() || !Boolean.FALSE.equals(bleCredentialPresent)
                || pendingEnrollmentToken != null) return;
        enrollmentRequestInFlight = true;
        api.call("POST", "devices/" + deviceId + "/recovery/start", new JsonObject(), true,
                new APIClient.Result() {
                    @Override public void success(JsonObject data) {
                        enrollmentRequestInFlight = false;
                        if (isFinishing() || isDestroyed() || !deviceId.equals(selectedBleWifiId)
                                || !bleManager.isConnected() || !bleManager.isSecureLinkVerified()) {
                            pendingWifiSsid = null; pendingWifiPassword = null; return;
                        }
                        String token = APIClient.text(data, "device_token");
                        if (!token.matches("[0-9a-fA-F]{64}")) {
                            pendingWifiSsid = null; pendingWifiPassword = null;
                            runOnUiThread(() -> Toast.makeText(MainActivity.this,
                                    "Kurtarma anahtarı alınamadı.", Toast.LENGTH_LONG).show());
                            return;
                        }
                        pendingEnrollmentToken = token;
                        pendingEnrollmentDeviceId = deviceId;
                        credentialWriteStarted = true;
                        bleManager.sendDeviceCredential(token);
                    }

                    @Override public void error(String message, int code) {
                        enrollmentRequestInFlight = false;
                        pendingWifiSsid = null; pendingWifiPassword = null;
                        if (isFinishing() || isDestroyed()) return;
                        String visible = message;
                        if (code == 403) visible = "Anahtar kurtarma yalnızca sistem yöneticisi hesabıyla yapılabilir.";
                        else if (code == 409) visible = "Cihaz çevrimiçi olabilir veya daha önce başlatılmış bir kurtarma işlemi var. Mevcut anahtar korunuyor.";
                        showApiError(visible, code);
                    }
                });
    }

    private void sendPendingWifiAfterCredential() {
        // The held values are read into locals and cleared first, so a dropped link discards them
        // instead of sending them later.
        String ssid = pendingWifiSsid, password = pendingWifiPassword;
        // Clear before sending so the password is not kept in memory longer
        // than needed and cannot be sent twice.
        pendingWifiSsid = null; pendingWifiPassword = null;
        if (ssid == null || password == null || selectedBleWifiId == null
                || !bleManager.isConnected() || !bleManager.isSecureLinkVerified()) return;
        // The third argument is an empty string here, unlike the direct path in the form, which
        // passes qrUserEmail.
        bleManager.sendWiFiCredentials(ssid, password, "");
    }

    /**
     * A new dialog is built on every call and replaces the stored reference; qrUserEmail is
     * forwarded only on the direct-send path.
     */
    private void showWiFiCredentialsDialog(String deviceId, String qrUserEmail) {
        wifiDialog = new WiFiCredentialsDialog(this, new WiFiCredentialsDialog.OnCredentialsListener() {
            @Override public void onCredentialsSubmitted(String ssid, String password) {
                Log.d(TAG, "WiFi provisioning started");
                // The submit is rejected unless this exact board still has a connected, verified
                // link.
                if (!bleManager.isConnected() || !bleManager.isSecureLinkVerified() || !deviceId.equals(selectedBleWifiId)) {
                    Toast.makeText(MainActivity.this, "Bluetooth baglantisi gerekli", Toast.LENGTH_LONG).show(); return;
                }
                // Without a credential on the ESP, enroll first and send the
                // Wi-Fi details once the credential is installed.
                if (Boolean.TRUE.equals(bleCredentialPresent)) bleManager.sendWiFiCredentials(ssid, password, qrUserEmail);
                else {
                    pendingWifiSsid = ssid; pendingWifiPassword = password;
                    startEnrollment(deviceId);
                }
            }
            @Override public void onCancelled() {
                Log.d(TAG, "WiFi credentials dialog cancelled");
                // Local state is cleared before disconnecting; the disconnect callback then resets
                // the rest of the per-link flags.
                selectedBleWifiId = null; wifiFormOpened = false;
                pendingWifiSsid = null; pendingWifiPassword = null;
                bleManager.disconnect();
                Toast.makeText(MainActivity.this, "Wi-Fi kurulumu iptal edildi", Toast.LENGTH_SHORT).show();
            }
        });
        wifiDialog.show();
    }

    private void showPermissionDeniedDialog() {
        // Lists the permissions still missing, or an empty list when the manager was never
        // created.
        List<String> denied = permissionManager != null ? permissionManager.getMissingPermissions() : new ArrayList<>();
        Toast.makeText(this, "Permissions denied: " + denied, Toast.LENGTH_LONG).show();
    }

    private void showNoDevicesMessage() {
        Toast.makeText(this, "No devices found", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // WiFi konum izni sonucu dialog'u yenile
        if (requestCode == WiFiCredentialsDialog.WIFI_SCAN_PERMISSION_REQUEST) {
            if (wifiDialog != null && wifiDialog.isShowing() && grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                wifiDialog.refreshNetworks();
            }
            return;
        }
        // Other results go to PermissionManager, which then calls the callback registered in
        // requestPermissions.
        if (permissionManager != null) {
            permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
