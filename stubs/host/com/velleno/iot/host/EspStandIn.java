// Stand-in for an ESP, a device that can't be had here: plays the ESP's Bluetooth LE side through
// Robolectric's Bluetooth shadows with BLEManager's own UUIDs and command fields. It advertises as
// DM-<16 hex>, offers the provisioning service on connect, answers status reads and sends status
// notifications ({device_id, event, k, wifi_write_allowed, state}), and answers what the app writes
// from its own state: device key, Wi-Fi details (joined when they match the network it was given).
// Its 6-digit PIN is checked by enterPin, which plays the user's answer in Android's pairing dialog.
package com.velleno.iot.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velleno.iot.ble.BLEManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public final class EspStandIn {
    public final String id;
    private final String pin, networkSsid, networkPassword;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private String deviceKey, state = "setup";
    private boolean failNextKeyStore;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic status;
    private boolean notifying;
    /** Set once enterPin has been given the right PIN; only then does the ESP stay bonded. */
    private boolean paired;

    /** An ESP at this Bluetooth address that shows pin and can join the given Wi-Fi network. */
    public EspStandIn(String id, String address, String pin, String networkSsid, String networkPassword) {
        this.id = id;
        this.pin = pin;
        this.networkSsid = networkSsid;
        this.networkPassword = networkPassword;
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(id);
        // Android's createBond starts the pairing dialog (Robolectric marks it bonded at once);
        // enterPin decides it, and a new link undoes a bond that no right PIN made.
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Starts advertising: seen by every later scan and by the scans running now. */
    public EspStandIn advertise() {
        ScanResult advert = new ScanResult(device, null, -55, System.nanoTime());
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner air = shadowOf(scanner);
        air.addScanResult(advert);
        for (ScanCallback scan : new ArrayList<>(air.getScanCallbacks())) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        }
        return this;
    }

    /** The key the ESP holds, or null. */
    public String deviceKey() { return deviceKey; }

    /** The next key write fails in the ESP's storage (credential_error). */
    public void failNextKeyStore() { failNextKeyStore = true; }

    public boolean linked() { return gatt != null && shadowOf(gatt).isConnected(); }

    /** The user types typed into Android's pairing dialog: the right PIN bonds, a wrong one does not. */
    public void enterPin(String typed) {
        paired = pin.equals(typed);
        int bond = paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
        shadowOf(device).setBondState(bond);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bond));
    }

    /** Sends a status notification as the given device id (its own id unless told otherwise). */
    public void sendStatus(String deviceId, String event) {
        if (gatt == null || !notifying) return;
        byte[] value = statusJson(deviceId, event);
        status.setValue(value);
        app.onCharacteristicChanged(gatt, status, value);
    }

    private byte[] statusJson(String deviceId, String event) {
        JsonObject json = new JsonObject();
        json.addProperty("device_id", deviceId);
        json.addProperty("event", event);
        json.addProperty("k", deviceKey == null ? 0 : 1);
        json.addProperty("wifi_write_allowed", !state.equals("online"));
        json.addProperty("state", state);
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A new GATT link from the phone: offer the service, watch the app's operations, connect. */
    private void accept(BluetoothGatt link) {
        if (!paired) shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        BluetoothGattService service = new BluetoothGattService(BLEManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        status = new BluetoothGattCharacteristic(BLEManager.STATUS_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        status.addDescriptor(new BluetoothGattDescriptor(BLEManager.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        status.setValue(statusJson(id, "status"));
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(BLEManager.COMMAND_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(status);
        service.addCharacteristic(command);
        ShadowBluetoothGatt shadow = shadowOf(link);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(status);
        gatt = link;
        notifying = false;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Watch());
        radio.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Passes every event to the app's callback and answers its writes. */
    private final class Watch extends BluetoothGattCallback {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) EspStandIn.this.gatt = null;
            app.onConnectionStateChange(g, status, newState);
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            radio.post(() -> sendStatus(id, answer(new String(written, StandardCharsets.UTF_8))));
        }
    }

    /** Carries out one command and names the event the ESP reports. */
    private String answer(String written) {
        JsonObject command;
        try {
            command = JsonParser.parseString(written).getAsJsonObject();
        } catch (RuntimeException bad) {
            return "unknown_command";
        }
        String name = command.has(BLEManager.FIELD_COMMAND) ? command.get(BLEManager.FIELD_COMMAND).getAsString() : "";
        if (name.equals(BLEManager.COMMAND_DEVICE_CREDENTIAL)) {
            String key = command.get(BLEManager.FIELD_DEVICE_TOKEN).getAsString();
            if (!key.matches("[0-9a-fA-F]{64}")) return "credential_invalid";
            if (deviceKey != null) return "credential_exists";
            if (failNextKeyStore) { failNextKeyStore = false; return "credential_error"; }
            deviceKey = key;
            return "credential_installed";
        }
        if (name.equals(BLEManager.COMMAND_WIFI)) {
            boolean joined = networkSsid.equals(command.get(BLEManager.FIELD_SSID).getAsString())
                    && networkPassword.equals(command.get(BLEManager.FIELD_PASSWORD).getAsString());
            if (joined && deviceKey != null) state = "online";
            return joined ? "wifi_connected" : "wifi_failed";
        }
        return "unknown_command";
    }
}
