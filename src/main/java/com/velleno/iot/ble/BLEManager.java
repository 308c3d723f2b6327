/*
 * Drives one Bluetooth LE link to an ESP in a fixed order. scanForDevices fills a name-to-device
 * map, and connectToDevice opens a GATT link by a name from that map. LinkCallback then discovers
 * the provisioning service, turns on status notifications and reads the status, while
 * verifySecureLink bonds before any command may be written. GATT events are re-posted to the main
 * thread and checked against the current gatt and callback, so events from a replaced or closed
 * link are dropped. endLink is the one place that tears a link down and reports onDisconnected.
 */
package com.velleno.iot.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The app's side of the ESP's Bluetooth LE protocol: scan for ESPs, connect to one, read and
 * follow its status characteristic (UTF-8 JSON), pair with its PIN (Android's bond) and write JSON
 * commands to its command characteristic. Callbacks arrive on the main thread.
 */
public class BLEManager {

    /**
     * Receives one scan's results: onDeviceFound once per distinct name, then onScanComplete after
     * SCAN_PERIOD_MS or onScanError; the timeout is delivered from the main-looper handler.
     */
    public interface BLEScanCallback {
        void onDeviceFound(String deviceName, String deviceAddress);
        void onScanComplete();
        void onScanError(String error);
    }

    /**
     * Receives the events of one link; report and LinkCallback deliver them on the main thread,
     * and only while this instance is the current connection.
     */
    public interface BLEConnectionCallback {
        void onConnected(BluetoothDevice device);
        void onPairingRequired();
        void onDisconnected();
        void onWiFiCredentialsReceived(String ssid, String password);
        void onStatusReceived(String statusJson);
        void onDeviceInfoReceived(String infoJson);
        void onError(String error);
    }

    /** The ESP's provisioning service. */
    public static final UUID SERVICE_UUID = UUID.fromString("dc99dee6-178e-4e64-8ecc-5d54c69a1c5b");
    /** Read and notify: the ESP's status as UTF-8 JSON. */
    public static final UUID STATUS_CHARACTERISTIC_UUID = UUID.fromString("27b9afdb-1aab-4d4e-ba48-a3409b9b5435");
    /** Write: the app's commands as UTF-8 JSON. */
    public static final UUID COMMAND_CHARACTERISTIC_UUID = UUID.fromString("8d01daff-9fa2-4816-b74e-4ab98f028f09");
    /** Client characteristic configuration descriptor, which turns notifications on. */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * JSON keys and command names for the command characteristic; sendWiFiCredentials, for
     * example, writes an object with cmd set_wifi and the ssid, password and email keys, in that
     * order.
     */
    public static final String FIELD_COMMAND = "cmd";
    public static final String COMMAND_DEVICE_CREDENTIAL = "set_device_token";
    public static final String COMMAND_WIFI = "set_wifi";
    public static final String FIELD_DEVICE_TOKEN = "device_token";
    public static final String FIELD_SSID = "ssid";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_EMAIL = "email";

    /** How long one scan runs before onScanComplete. */
    public static final long SCAN_PERIOD_MS = 10_000L;

    private final Context context;
    /**
     * Main-looper handler for the scan timeout and for re-posting GATT events before they touch
     * this object's state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when the system has no Bluetooth service; isBluetoothEnabled then returns false and
     * every scan ends at once with onScanError.
     */
    private final BluetoothAdapter adapter;
    /** Every ESP seen by a scan, by name, for connecting. */
    private final Map<String, BluetoothDevice> found = new HashMap<>();
    /**
     * Names already passed to onDeviceFound in the current scan; cleared by each scanForDevices so
     * a device is reported again in a new scan, while found keeps its entries across scans.
     */
    private final Set<String> reported = new HashSet<>();

    private BluetoothLeScanner scanner;
    /**
     * Identifies the running scan and is null when idle; each ScanCallback and the timeout compare
     * themselves with it, so late events from a stopped scan do nothing.
     */
    private ScanCallback scanCallback;
    /**
     * The timeout posted for the current scan, kept so stopScan can remove it from the handler.
     */
    private Runnable scanEnd;

    /**
     * The current link or null; LinkCallback compares each event's gatt with it before acting.
     */
    private BluetoothGatt gatt;
    private BLEConnectionCallback connection;
    private BluetoothGattCharacteristic statusCharacteristic, commandCharacteristic;
    /**
     * connected is set on STATE_CONNECTED, secureLinkVerified once the bond exists, and
     * disconnectReported keeps onDisconnected to at most one call per link.
     */
    private boolean connected, secureLinkVerified, disconnectReported;
    /**
     * Non-null while a pairing result is awaited; it also stops verifySecureLink from starting a
     * second pairing.
     */
    private BroadcastReceiver bondReceiver;
    /** The Wi-Fi details of the command being written, reported once the write succeeds. */
    private String writingSsid, writingPassword;

    public BLEManager(Context context) {
        // The application context is kept rather than the caller's, as the receiver registration
        // and GATT link can outlive an activity.
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts one timed scan. A result's name comes from the advertised scan record, else from the
     * device's cached name, and nameless results are skipped. The scan ends in one onScanComplete
     * or one onScanError, unless stopScan or a later scanForDevices ends it silently.
     */
    public void scanForDevices(BLEScanCallback callback) {
        // Any earlier scan is stopped first, so its timeout and callback are dropped without a
        // report.
        stopScan();
        if (!isBluetoothEnabled()) { callback.onScanError("Bluetooth kapalı"); return; }
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) { callback.onScanError("Bluetooth LE tarayıcısı yok"); return; }
        reported.clear();
        ScanCallback current = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) {
                // A result from a scan that has since been stopped or replaced is ignored.
                if (scanCallback != this) return;
                BluetoothDevice device = result.getDevice();
                String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                try {
                    // device.getName can throw without the connect permission; the name then stays
                    // null and the result is dropped.
                    if (name == null) name = device.getName();
                } catch (SecurityException ignored) { }
                if (name == null) return;
                // Keyed by name: two ESPs advertising the same name leave only the last one seen,
                // and connectToDevice takes that one.
                found.put(name, device);
                // Set.add returns false for a name already reported in this scan, so repeated
                // advertisements call onDeviceFound only once.
                if (reported.add(name)) callback.onDeviceFound(name, device.getAddress());
            }
            @Override public void onBatchScanResults(List<ScanResult> results) {
                // Batched results go through the same filter; the callback type is only passed
                // along.
                for (ScanResult result : results) onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            @Override public void onScanFailed(int errorCode) {
                if (scanCallback != this) return;
                // The scan state is cleared before reporting, so the pending timeout cannot also
                // report onScanComplete.
                stopScan();
                callback.onScanError("Tarama başlatılamadı (" + errorCode + ")");
            }
        };
        // The scan state is set before startScan, so a result delivered at once already matches
        // scanCallback.
        scanner = leScanner;
        scanCallback = current;
        scanEnd = () -> {
            // Compared with the captured callback, so a timeout that outlived its scan does
            // nothing.
            if (scanCallback != current) return;
            stopScan();
            callback.onScanComplete();
        };
        // Posted before startScan; if startScan throws, stopScan removes it again.
        handler.postDelayed(scanEnd, SCAN_PERIOD_MS);
        try {
            leScanner.startScan(current);
        } catch (SecurityException ex) {
            stopScan();
            callback.onScanError("Bluetooth tarama izni yok");
        }
    }

    /** Ends a running scan without reporting completion. */
    public void stopScan() {
        // Idle, so there is nothing to stop and scanEnd is already null.
        if (scanCallback == null) return;
        handler.removeCallbacks(scanEnd);
        ScanCallback running = scanCallback;
        scanCallback = null;
        scanEnd = null;
        try {
            // The platform scan is stopped only while Bluetooth is on; either way the scan state
            // above is already cleared.
            if (isBluetoothEnabled()) scanner.stopScan(running);
        } catch (SecurityException ignored) { }
    }

    /**
     * Connects by a name that a scan of this instance found, closing any current link first; that
     * close reports onDisconnected to the previous callback, because connection still holds it.
     * autoConnect is false, so this is one direct attempt whose result arrives through
     * LinkCallback.
     */
    public void connectToDevice(String espId, BLEConnectionCallback callback) {
        BluetoothDevice device = found.get(espId);
        if (device == null) { callback.onError(espId + " taramada bulunamadı"); return; }
        if (gatt != null) endLink(gatt);
        connection = callback;
        // Fresh flags for the new link; disconnectReported false lets this link report its own
        // end.
        connected = false; secureLinkVerified = false; disconnectReported = false;
        try {
            // A new LinkCallback per link captures this callback, so its events are dropped once
            // connection or gatt changes.
            gatt = device.connectGatt(context, false, new LinkCallback(callback), BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException ex) {
            gatt = null;
            callback.onError("Bluetooth bağlantı izni yok");
            return;
        }
        // A null link leaves gatt null, so isConnected stays false and writes are refused.
        if (gatt == null) callback.onError("ESP'ye bağlanılamadı");
    }

    public boolean isConnected() {
        return gatt != null && connected;
    }

    public boolean isSecureLinkVerified() {
        return secureLinkVerified;
    }

    /**
     * The PIN-protected link is Android's bond with the ESP: the ESP shows a 6-digit PIN and
     * Android's pairing dialog asks for it. The bond-state broadcast decides the outcome.
     */
    public void verifySecureLink() {
        // Reported through report, so the current connection callback hears it on the main thread.
        if (!isConnected()) { report(c -> c.onError("ESP bağlantısı yok")); return; }
        // A link already verified, or a pairing already awaited, makes a second call do nothing.
        if (secureLinkVerified || bondReceiver != null) return;
        BluetoothDevice device = gatt.getDevice();
        try {
            // An existing bond counts at once, and the status is read straight away.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) { linkVerified(); return; }
            bondReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent intent) {
                    BluetoothDevice bonded = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The broadcast covers bond changes of every device; it counts only while this
                    // receiver is registered and for the current link's device, matched by
                    // address.
                    if (bondReceiver != this || bonded == null || gatt == null
                            || !bonded.getAddress().equals(gatt.getDevice().getAddress())) return;
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    // BONDING is interim; the receiver keeps waiting for BONDED or another end
                    // state.
                    if (state == BluetoothDevice.BOND_BONDING) return;
                    // Unregistered before reporting, so a repeated broadcast cannot report the
                    // outcome twice.
                    unregisterBondReceiver();
                    if (state == BluetoothDevice.BOND_BONDED) linkVerified();
                    else report(c -> c.onError("PIN eşleştirmesi başarısız"));
                }
            };
            // Registered before createBond, so the first bond-state change cannot be missed.
            context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            report(BLEConnectionCallback::onPairingRequired);
            // A false createBond counts as failure only when the device is not already bonding; if
            // it is bonding, the receiver waits for the result.
            if (!device.createBond() && device.getBondState() != BluetoothDevice.BOND_BONDING) {
                unregisterBondReceiver();
                report(c -> c.onError("Bluetooth eşleştirmesi başlatılamadı"));
            }
        } catch (SecurityException ex) {
            unregisterBondReceiver();
            report(c -> c.onError("Bluetooth bağlantı izni yok"));
        }
    }

    /**
     * Marks the link verified and reads the status, so the app gets the ESP's state right after
     * pairing.
     */
    private void linkVerified() {
        secureLinkVerified = true;
        readStatus();
    }

    /**
     * Writes the device token command; a successful write reports no callback, only a failed one
     * reports onError.
     */
    public void sendDeviceCredential(String token) {
        JsonObject command = new JsonObject();
        command.addProperty(FIELD_COMMAND, COMMAND_DEVICE_CREDENTIAL);
        command.addProperty(FIELD_DEVICE_TOKEN, token);
        write(command, null, null);
    }

    public void sendWiFiCredentials(String ssid, String password, String email) {
        JsonObject command = new JsonObject();
        command.addProperty(FIELD_COMMAND, COMMAND_WIFI);
        command.addProperty(FIELD_SSID, ssid);
        command.addProperty(FIELD_PASSWORD, password);
        // A null email is sent as an empty string, so the key is always present.
        command.addProperty(FIELD_EMAIL, email == null ? "" : email);
        // Passing ssid and password makes a successful write report them back through
        // onWiFiCredentialsReceived.
        write(command, ssid, password);
    }

    /** Writes one command, only on a connected, PIN-verified link. */
    private void write(JsonObject command, String ssid, String password) {
        if (!isConnected() || !secureLinkVerified || commandCharacteristic == null) {
            report(c -> c.onError("Güvenli ESP bağlantısı yok"));
            return;
        }
        byte[] bytes = command.toString().getBytes(StandardCharsets.UTF_8);
        // Set before the write starts, since the completion event follows it.
        writingSsid = ssid; writingPassword = password;
        boolean started;
        try {
            // From TIRAMISU on, the bytes go in the call and a status code is returned; older
            // versions take the value from the characteristic, which must be set first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = gatt.writeCharacteristic(commandCharacteristic, bytes,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
            } else {
                // Write with response, so onCharacteristicWrite carries the ESP's acceptance
                // status.
                commandCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                commandCharacteristic.setValue(bytes);
                started = gatt.writeCharacteristic(commandCharacteristic);
            }
        } catch (SecurityException ex) {
            started = false;
        }
        if (!started) {
            // Cleared so a later completion cannot report these Wi-Fi details.
            writingSsid = null; writingPassword = null;
            report(c -> c.onError("ESP komutu yazılamadı"));
        }
    }

    /** Asks the GATT to disconnect; the end is reported through onDisconnected. */
    public void disconnect() {
        if (gatt == null) return;
        BluetoothGatt current = gatt;
        try {
            // The link is closed right after asking to disconnect; endLink reports onDisconnected,
            // and any later event for this gatt is dropped because it no longer matches.
            current.disconnect();
        } catch (SecurityException ignored) { }
        endLink(current);
    }

    /**
     * Asks for one read whose result comes back as onStatusReceived; skipped silently until
     * discovery has found the status characteristic.
     */
    private void readStatus() {
        if (!isConnected() || statusCharacteristic == null) return;
        try {
            // A false return means the read did not start, for example while another GATT
            // operation is still running.
            if (!gatt.readCharacteristic(statusCharacteristic)) report(c -> c.onError("ESP durumu okunamadı"));
        } catch (SecurityException ex) {
            report(c -> c.onError("Bluetooth bağlantı izni yok"));
        }
    }

    /** Closes the link once and reports onDisconnected once. */
    private void endLink(BluetoothGatt ended) {
        // A link already replaced or ended is ignored, so repeated calls close and report only
        // once.
        if (ended != gatt) return;
        try {
            ended.close();
        } catch (SecurityException ignored) { }
        gatt = null;
        connected = false; secureLinkVerified = false;
        statusCharacteristic = null; commandCharacteristic = null;
        writingSsid = null; writingPassword = null;
        // A pending pairing is abandoned along with the link.
        unregisterBondReceiver();
        if (!disconnectReported) {
            disconnectReported = true;
            report(BLEConnectionCallback::onDisconnected);
        }
    }

    private void unregisterBondReceiver() {
        if (bondReceiver == null) return;
        try {
            context.unregisterReceiver(bondReceiver);
        } catch (IllegalArgumentException ignored) { }
        bondReceiver = null;
    }

    private interface Report { void to(BLEConnectionCallback callback); }

    /** Runs a callback of the current link on the main thread. */
    private void report(Report report) {
        // The callback is read at the call, so a posted event goes to the callback that was
        // current when it was reported.
        BLEConnectionCallback callback = connection;
        if (callback != null) onMainThread(() -> report.to(callback));
    }

    /** Runs at once on the main thread, else posts there. */
    private void onMainThread(Runnable action) {
        // Running at once on the main thread keeps callbacks in the order that main-thread code
        // triggers them.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else handler.post(action);
    }

    /** GATT events of one link; events of an older link are dropped. */
    private final class LinkCallback extends BluetoothGattCallback {
        private final BLEConnectionCallback callback;

        LinkCallback(BLEConnectionCallback callback) { this.callback = callback; }

        /**
         * Every GATT event's work runs on the main thread, and only if its gatt is still the
         * current link and this link's callback is still current.
         */
        private void onMain(BluetoothGatt g, Runnable action) {
            onMainThread(() -> { if (g == gatt && connection == callback) action.run(); });
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            onMain(g, () -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    callback.onConnected(g.getDevice());
                    try {
                        // gatt == g is checked again because onConnected may have disconnected or
                        // started a new link.
                        if (gatt == g && !g.discoverServices()) callback.onError("ESP hizmetleri aranamadı");
                    } catch (SecurityException ex) {
                        callback.onError("Bluetooth bağlantı izni yok");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    endLink(g);
                }
            });
        }

        /**
         * Follows discoverServices; a failed status or a missing service or characteristic reports
         * onError and leaves the link open without notifications.
         */
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            onMain(g, () -> {
                BluetoothGattService service = g.getService(SERVICE_UUID);
                if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                    callback.onError("ESP kurulum hizmeti bulunamadı");
                    return;
                }
                statusCharacteristic = service.getCharacteristic(STATUS_CHARACTERISTIC_UUID);
                commandCharacteristic = service.getCharacteristic(COMMAND_CHARACTERISTIC_UUID);
                if (statusCharacteristic == null || commandCharacteristic == null) {
                    callback.onError("ESP kurulum hizmeti eksik");
                    return;
                }
                try {
                    g.setCharacteristicNotification(statusCharacteristic, true);
                    // Without the descriptor, or when its write cannot start, the status is read
                    // at once instead of after onDescriptorWrite.
                    BluetoothGattDescriptor cccd = statusCharacteristic.getDescriptor(CCCD_UUID);
                    // The first read waits for the descriptor write, as a GATT client runs one
                    // operation at a time.
                    if (cccd == null || !enableNotifications(g, cccd)) readStatus();
                } catch (SecurityException ex) {
                    callback.onError("Bluetooth bağlantı izni yok");
                }
            });
        }

        /**
         * Returns whether the descriptor write started; from TIRAMISU on the value goes in the
         * call, while earlier versions set it on the descriptor first.
         */
        private boolean enableNotifications(BluetoothGatt g, BluetoothGattDescriptor cccd) {
            byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return g.writeDescriptor(cccd, value) == BluetoothStatusCodes.SUCCESS;
            }
            cccd.setValue(value);
            return g.writeDescriptor(cccd);
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The first status read follows the descriptor write, whatever that write's status
            // was.
            onMain(g, () -> { if (CCCD_UUID.equals(descriptor.getUuid())) readStatus(); });
        }

        /**
         * Each event has two overloads: the newer one passes the bytes, the older leaves them on
         * the characteristic. Failed reads are dropped silently.
         */
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) status(g, c, value);
        }

        @Override @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) status(g, c, c.getValue());
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            status(g, c, value);
        }

        @Override @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            status(g, c, c.getValue());
        }

        /**
         * Decodes the value as UTF-8 on the calling thread, then delivers it on the main thread if
         * the link is still current; other characteristics and null values are ignored.
         */
        private void status(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (!STATUS_CHARACTERISTIC_UUID.equals(c.getUuid()) || value == null) return;
            String json = new String(value, StandardCharsets.UTF_8);
            onMain(g, () -> callback.onStatusReceived(json));
        }

        /**
         * Only command writes matter here; the pending Wi-Fi details are taken and cleared on the
         * main thread before the result is reported.
         */
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (!COMMAND_CHARACTERISTIC_UUID.equals(c.getUuid())) return;
            onMain(g, () -> {
                String ssid = writingSsid, password = writingPassword;
                writingSsid = null; writingPassword = null;
                if (status != BluetoothGatt.GATT_SUCCESS) callback.onError("ESP komutu yazılamadı");
                else if (ssid != null) callback.onWiFiCredentialsReceived(ssid, password);
            });
        }
    }
}
