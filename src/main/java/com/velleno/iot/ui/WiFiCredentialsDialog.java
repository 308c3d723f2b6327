/*
 * Shows a dialog that cannot be cancelled, where the user types or picks a Wi‑Fi network name and
 * a password. It checks their UTF-8 byte lengths and hands them to an OnCredentialsListener before
 * dismissing itself. While the dialog is started, a broadcast receiver listens for finished scans.
 * onStart, the refresh button and that receiver all feed collectScanResults, which keeps the
 * strongest 2.4 GHz result for each SSID in the shared nearby list. The choose button shows that
 * list and copies the picked SSID into the name field. Without location permission, or with
 * location switched off, no scan runs and the status line says so.
 */
package com.velleno.iot.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velleno.iot.R;
import com.google.android.material.textfield.TextInputEditText;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dialog that collects Wi‑Fi credentials.
 */
public class WiFiCredentialsDialog extends Dialog {

    /**
     * Called from the Send and Cancel buttons, each just before the dialog dismisses itself.
     */
    public interface OnCredentialsListener {
        void onCredentialsSubmitted(String ssid, String password);
        void onCancelled();
    }

    /**
     * May be null; both buttons check it before calling.
     */
    private final OnCredentialsListener listener;
    private WifiManager wifiManager;
    private TextInputEditText etWifiSSID;
    private TextInputEditText etWifiPassword;
    private TextView scanStatus;
    /**
     * One entry per SSID, strongest signal first. The choice list indexes a copy taken when it
     * opens, since a scan result may change this list while it is shown.
     */
    private final List<ScanResult> nearby = new ArrayList<>();
    /**
     * Keeps registerReceiver and unregisterReceiver paired across repeated onStart and onStop
     * calls.
     */
    private boolean receiverRegistered;
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any completed system scan triggers this, not only those started by refreshNetworks.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                collectScanResults();
            }
        }
    };

    public WiFiCredentialsDialog(Context context, OnCredentialsListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_wifi_credentials, null);
        setContentView(contentView);
        // Back presses and outside taps no longer close the dialog, so it ends only through Send
        // or Cancel, and both tell the listener.
        setCancelable(false);

        // The WifiManager comes from the application context, not from the dialog's activity
        // context.
        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        etWifiSSID = contentView.findViewById(R.id.etWifiSSID);
        etWifiPassword = contentView.findViewById(R.id.etWifiPassword);
        // Keeps the password out of saved view state, so it is not restored after recreation.
        etWifiPassword.setSaveEnabled(false);
        scanStatus = contentView.findViewById(R.id.tvWifiScanStatus);

        contentView.findViewById(R.id.btnChooseWifi).setOnClickListener(v -> showNetworkChoices());
        contentView.findViewById(R.id.btnRefreshWifi).setOnClickListener(v -> refreshNetworks());
        contentView.findViewById(R.id.btnSend).setOnClickListener(v -> {
            // The SSID is trimmed, but the password is kept exactly as typed, since spaces may
            // belong to a passphrase.
            String ssid = etWifiSSID.getText() == null ? "" : etWifiSSID.getText().toString().trim();
            String password = etWifiPassword.getText() == null ? "" : etWifiPassword.getText().toString();
            // Limits are in UTF-8 bytes, not characters. A 20-letter name made of two-byte letters
            // such as ş is 40 bytes and fails the 32-byte check.
            int ssidLength = ssid.getBytes(StandardCharsets.UTF_8).length;
            int passwordLength = password.getBytes(StandardCharsets.UTF_8).length;
            if (ssidLength < 1 || ssidLength > 32) {
                etWifiSSID.setError("Wi-Fi adı 1–32 bayt olmalı");
                return;
            }
            // An empty password is accepted for open networks. Otherwise 8 to 63 bytes are
            // required, so 7 bytes fails and 63 passes.
            if (passwordLength > 63 || (passwordLength > 0 && passwordLength < 8)) {
                etWifiPassword.setError("Şifre 8–63 bayt olmalı (açık ağda boş bırakın)");
                return;
            }
            if (listener != null) {
                listener.onCredentialsSubmitted(ssid, password);
            }
            dismiss();
        });
        contentView.findViewById(R.id.btnCancel).setOnClickListener(v -> {
            if (listener != null) listener.onCancelled();
            dismiss();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!receiverRegistered) {
            getContext().registerReceiver(scanReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            receiverRegistered = true;
        }
        // Every start tries a fresh scan, so reopening the dialog updates the list.
        refreshNetworks();
    }

    @Override
    protected void onStop() {
        if (receiverRegistered) {
            // Unregistered before super.onStop, so no scan broadcast reaches the dialog after it
            // stops.
            getContext().unregisterReceiver(scanReceiver);
            receiverRegistered = false;
        }
        super.onStop();
    }

    public void refreshNetworks() {
        // Both fields are set in onCreate; this guard covers any call made before that.
        if (scanStatus == null || wifiManager == null) return;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            scanStatus.setText("Ağ listesi için konum izni verin; gizli ağı elle yazabilirsiniz.");
            // Only an Activity can request permission; the dialog's context wraps it. Its result
            // goes to that activity under WIFI_SCAN_PERMISSION_REQUEST, not to this dialog.
            Context owner = getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            // If no Activity is found, no request is made and only the status text informs the
            // user.
            if (owner instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) owner,
                        new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                        WIFI_SCAN_PERMISSION_REQUEST);
            }
            return;
        }
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // LocationManager.isLocationEnabled exists only from API 28. On older versions this check
        // is skipped and the scan is attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && locationManager != null && !locationManager.isLocationEnabled()) {
            scanStatus.setText("Ağ listesi için telefonda Konum'u açın; gizli ağı elle yazabilirsiniz.");
            return;
        }
        try {
            // startScan returns false when the system throttles scans. The last results are still
            // read at once, and the broadcast updates them if a new scan completes.
            boolean started = wifiManager.startScan();
            scanStatus.setText(started
                    ? "Telefonun gördüğü 2,4 GHz ağlar aranıyor…"
                    : "Yeni tarama sınırlandı; son görülen ağlar gösteriliyor.");
            collectScanResults();
        } catch (SecurityException ignored) {
            scanStatus.setText("Ağ tarama izni yok; ağ adını elle yazabilirsiniz.");
        }
    }

    private void collectScanResults() {
        if (wifiManager == null || scanStatus == null) return;
        try {
            // Keyed by SSID, so several access points of one network collapse into a single entry.
            Map<String, ScanResult> best = new HashMap<>();
            for (ScanResult candidate : wifiManager.getScanResults()) {
                if (candidate.SSID == null || candidate.SSID.isEmpty()) continue;
                // Frequencies are in MHz and only 2400–2499 count, so a 2437 MHz result is kept
                // and a 5180 MHz one is dropped.
                boolean twoPointFourGhz = candidate.frequency >= 2400 && candidate.frequency < 2500;
                if (!twoPointFourGhz) continue;
                ScanResult alreadySaved = best.get(candidate.SSID);
                // Levels are negative dBm, so larger is stronger: -45 replaces -70 for the same
                // SSID. On equal levels, the first one seen stays.
                if (alreadySaved == null || candidate.level > alreadySaved.level) {
                    best.put(candidate.SSID, candidate);
                }
            }
            // The list is rebuilt only after getScanResults succeeds, so a SecurityException there
            // keeps the old entries.
            nearby.clear();
            nearby.addAll(best.values());
            // Sorted by descending level, so -40 comes before -80.
            Collections.sort(nearby, (a, b) -> Integer.compare(b.level, a.level));
            scanStatus.setText(nearby.isEmpty()
                    ? "2,4 GHz ağ bulunamadı. Gizli ağ adını elle yazabilirsiniz."
                    : nearby.size() + " adet 2,4 GHz ağ bulundu. Seçin veya elle yazın.");
        } catch (SecurityException ignored) {
            scanStatus.setText("Ağ tarama izni yok; ağ adını elle yazabilirsiniz.");
        }
    }

    private void showNetworkChoices() {
        // With nothing to show, a scan starts instead of an empty choice list. The user presses
        // the button again once results arrive.
        if (nearby.isEmpty()) {
            refreshNetworks();
            return;
        }
        final List<ScanResult> shown = new ArrayList<>(nearby);
        String[] labels = new String[shown.size()];
        for (int i = 0; i < shown.size(); i++) {
            ScanResult candidate = shown.get(i);
            // A capability string naming WPA, WEP or RSN marks the network as locked. Any other
            // string, or null, is shown as open.
            boolean locked = candidate.capabilities != null
                    && (candidate.capabilities.contains("WPA")
                    || candidate.capabilities.contains("WEP")
                    || candidate.capabilities.contains("RSN"));
            // For example, a secured network reads as "Home   Kilitli   -52 dBm".
            labels[i] = candidate.SSID + "   " + (locked ? "Kilitli" : "Açık")
                    + "   " + candidate.level + " dBm";
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Telefonun gördüğü 2,4 GHz ağlar")
                .setItems(labels, (dialog, which) -> etWifiSSID.setText(shown.get(which).SSID))
                .setNegativeButton("Elle yaz", null)
                .show();
    }

    /**
     * Public so the host activity, which receives the permission answer, can match this code.
     * refreshNetworks is public so it can be called again after a grant.
     */
    public static final int WIFI_SCAN_PERMISSION_REQUEST = 1207;
}
