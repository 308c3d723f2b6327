/*
 * Opens HardwareActivity without extras and finishes at once, so it never shows its own layout.
 */
package com.velleno.iot;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ModeControlActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, HardwareActivity.class));
        finish();
    }
}
