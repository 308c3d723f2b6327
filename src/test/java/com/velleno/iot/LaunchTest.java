/*
 * Checks start-up with no stored session and that each generated view binding can inflate its
 * layout. Unlike the AppHarness tests, no server is started and nothing has been saved to the
 * session store. The first test launches MainActivity with a QR value and follows its redirect
 * into LoginActivity. The second inflates every binding class, so a layout missing a view its
 * binding needs fails the test.
 */
package com.velleno.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velleno.iot.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** J1: the launcher with no session keeps the launch QR and ends on the login screen. */
    @Test public void launchWithoutSessionOpensLogin() {
        // The launch intent carries a scanned id under qr_data, as a launch from a QR code would.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("qr_data", "DM-0011223344556677");
        launch.setClassName("com.velleno.iot", MainActivity.class.getName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // With no session, MainActivity finishes at once and starts LoginActivity.
        assertTrue(main.get().isFinishing());
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The launch QR is saved as pending_qr_data in DMAppsESP, so it outlives the finished
        // activity.
        assertEquals("DM-0011223344556677", main.get().getSharedPreferences("DMAppsESP", 0).getString("pending_qr_data", ""));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.txt_login).isShown());
    }

    /** Each layout holds the views its generated binding needs. */
    @Test public void everyBindingInflatesItsLayout() {
        // The inflater comes from a set-up AppCompatActivity, so the layouts get an AppCompat
        // context.
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(
                Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get());
        com.velleno.iot.databinding.ActivityLoginBinding.inflate(inflater);
        com.velleno.iot.databinding.ActivityModeControlBinding.inflate(inflater);
        com.velleno.iot.databinding.DialogWifiCredentialsBinding.inflate(inflater);
        com.velleno.iot.databinding.ItemButtonBinding.inflate(inflater);
        com.velleno.iot.databinding.ItemDeviceBinding.inflate(inflater);
        com.velleno.iot.databinding.ItemProfileBinding.inflate(inflater);
        com.velleno.iot.databinding.ItemSensorBinding.inflate(inflater);
    }
}
