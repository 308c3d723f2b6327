/*
 * Opens a full-screen camera scanner and returns the first non-empty decoded text to the calling
 * activity, as the "qr_data" extra with RESULT_OK. Camera permission is asked for from onCreate
 * and checked again in onResume. The camera starts either in onResume or in the permission
 * callback, and stops in every onPause. A denial, a back press or a camera that fails to start
 * each finish the activity without data.
 */
package com.velleno.iot.qr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private static final String TAG = "QRScannerActivity";
    private ZXingScannerView scannerView;
    /**
     * Checked in onRequestPermissionsResult, so answers to any other request code are ignored.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 2001;
    /** Set while a camera request awaits its answer; a second request then would be refused at once. */
    private boolean permissionRequestPending;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "QR Scanner Activity created");
        
        // The view is built before the permission check, so the permission callback finds it ready
        // to start.
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
        ensureCameraPermission();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (scannerView == null) return;
        // The camera is started only once permission is held; otherwise the request is repeated
        // unless one is still unanswered, and onRequestPermissionsResult starts the camera if it
        // is granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            scannerView.setResultHandler(this);
            try {
                // A camera that cannot open ends the scan. Calling finish() without setResult
                // leaves the caller with the default RESULT_CANCELED.
                scannerView.startCamera();
            } catch (Exception e) {
                Log.e(TAG, "startCamera failed", e);
                Toast.makeText(this, "Camera start failed", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            ensureCameraPermission();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scannerView != null) {
            // The camera is released on every pause and reopened by onResume; a failure here is
            // only logged.
            try { scannerView.stopCamera(); } catch (Exception e) { Log.e(TAG, "stopCamera failed", e); }
        }
    }

    private void ensureCameraPermission() {
        // Returns at once when permission is held or a request is outstanding. The call from
        // onCreate and the onResume call that follows it therefore raise a single system prompt.
        if (permissionRequestPending || ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return;
        }
        permissionRequestPending = true;
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) return;
        // Cleared on any answer to this code, so a later check may ask again.
        permissionRequestPending = false;
        // An empty grantResults array, which the platform delivers when the request is
        // interrupted, counts as a denial.
        boolean granted = grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (granted) {
            if (scannerView != null) {
                scannerView.setResultHandler(this);
                try { scannerView.startCamera(); } catch (Exception e) { Log.e(TAG, "startCamera failed after permission", e); Toast.makeText(this, "Camera start failed", Toast.LENGTH_SHORT).show(); finish(); }
            }
        } else {
            // If the user tapped "Don't ask again", guide them to app settings.
            boolean permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA);
            // Right after a refusal, shouldShowRequestPermissionRationale returns false only for a
            // permanent one. The app's settings page is then opened before this activity finishes.
            if (permanentlyDenied) {
                Toast.makeText(this, "Camera permission denied. Enable it in Settings.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } else {
                Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show();
            }
            // Both denial paths return RESULT_CANCELED with no data.
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    
    @Override
    public void handleResult(Result result) {
        // A null result is treated like empty text and falls into the retry branch.
        String qrData = result != null ? result.getText() : null;
        Log.d(TAG, "QR Code scanned");
        
        if (qrData != null && !qrData.isEmpty()) {
            // Return the QR data to the caller
            Intent intent = new Intent();
            intent.putExtra("qr_data", qrData);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Toast.makeText(this, "Invalid QR code", Toast.LENGTH_SHORT).show();
            if (scannerView != null) {
                // Handing the view this handler again lets the user scan another code without
                // restarting the activity.
                scannerView.resumeCameraPreview(this);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // A back press reports cancellation explicitly before closing.
        setResult(RESULT_CANCELED);
        finish();
    }
}
