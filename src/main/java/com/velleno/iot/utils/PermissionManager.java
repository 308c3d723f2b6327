/*
 * Works out which Bluetooth permissions the running Android version needs, requests the missing
 * ones and turns the result into one callback. requestPermissions must come first: it stores the
 * callback that onRequestPermissionsResult, forwarded by the activity, calls later.
 */
package com.velleno.iot.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** The runtime permissions that the Bluetooth LE scan needs. */
public class PermissionManager {

    public interface PermissionCallback {
        void onPermissionsGranted();
        void onPermissionsDenied();
        void onPermissionRationaleShouldBeShown(List<String> permissions);
    }

    /** Apart from the Wi-Fi dialog's 1207 and the QR scanner's 2001. */
    private static final int REQUEST_CODE = 1101;

    private final Activity activity;
    private PermissionCallback callback;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * From S on, the scan and connect permissions are needed; before that, fine location.
     */
    private static String[] required() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
        }
        return new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
    }

    public boolean hasAllPermissions() {
        return getMissingPermissions().isEmpty();
    }

    public List<String> getMissingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : required()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public void requestPermissions(PermissionCallback callback) {
        this.callback = callback;
        List<String> missing = getMissingPermissions();
        // With nothing missing, the grant is reported at once and no system dialog appears.
        if (missing.isEmpty()) { callback.onPermissionsGranted(); return; }
        List<String> rationale = new ArrayList<>();
        for (String permission : missing) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) rationale.add(permission);
        }
        // The rationale callback only informs; the request is made right after it in any case.
        if (!rationale.isEmpty()) callback.onPermissionRationaleShouldBeShown(rationale);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with another request code belong to other dialogs and are left alone.
        if (requestCode != REQUEST_CODE || callback == null) return;
        // An empty result counts as denied; otherwise every entry must be granted, and one denial
        // makes the whole request denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted) callback.onPermissionsGranted(); else callback.onPermissionsDenied();
    }
}
