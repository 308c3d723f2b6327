/*
 * Runs the sign-in screen. It validates the typed email and password, posts them to auth/login
 * through APIClient and, on success, stores the returned token and expiry in the client's session
 * before opening MainActivity. The last successfully used email is saved in the DMAppsESP
 * preferences and prefilled on the next visit. A QR payload waiting under pending_qr_data is
 * handed to MainActivity once and then removed. Other buttons open the code screen for reset or
 * verification, or the registration screen.
 */
package com.velleno.iot.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velleno.iot.AccountCodeActivity;
import com.velleno.iot.AccountRegisterActivity;
import com.velleno.iot.MainActivity;
import com.velleno.iot.R;
import com.velleno.iot.networking.APIClient;
import com.google.gson.JsonObject;

public class LoginActivity extends AppCompatActivity {
    private EditText email, password;
    private TextView login;
    private APIClient api;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_login);
        api = new APIClient(this);
        email = findViewById(R.id.etxt_email);
        password = findViewById(R.id.etxt_password);
        login = findViewById(R.id.txt_login);
        // Stops the system from saving the typed password in instance state, so it is not restored
        // after the activity is recreated.
        password.setSaveEnabled(false);

        SharedPreferences pref = getSharedPreferences("DMAppsESP",MODE_PRIVATE);
        email.setText(pref.getString("user_email",""));
        
        login.setOnClickListener(v -> login());
        findViewById(R.id.forgotPasswordBtn).setOnClickListener(v -> code("reset"));
        findViewById(R.id.verifyEmailBtn).setOnClickListener(v -> code("verify"));
        findViewById(R.id.registerAccountBtn).setOnClickListener(v -> startActivity(new Intent(this, AccountRegisterActivity.class)));
    }

    /**
     * kind is "reset" or "verify" from the two buttons. The email is passed trimmed and may be
     * empty.
     */
    private void code(String kind) {
        Intent i = new Intent(this, AccountCodeActivity.class);
        i.putExtra("kind", kind);
        i.putExtra("email", email.getText().toString().trim());
        startActivity(i);
    }

    private void login() {
        final String address = email.getText().toString().trim();
        String secret = password.getText().toString();
        // Rejects a malformed email or an empty password before any request is sent. The password
        // is not trimmed, so spaces count as input.
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches() || secret.isEmpty()) {
            Toast.makeText(this, "E-posta ve parolanızı girin.", Toast.LENGTH_LONG).show();
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("email", address);
        body.addProperty("password", secret);
        // Disabled during the request so repeated taps do not send duplicate logins. Each callback
        // enables it again.
        login.setEnabled(false);
        api.call("POST", "auth/login", body, false, new APIClient.Result() {
            @Override public void success(JsonObject data) {
                // If the activity is closing, the response is dropped, so no session or email is
                // stored.
                if (isFinishing() || isDestroyed()) return;
                login.setEnabled(true);
                password.setText("");
                // If the save fails, the user stays here and the email is not remembered.
                if (!api.session().save(APIClient.text(data,"token"), APIClient.text(data,"expires_at"))) {
                    Toast.makeText(LoginActivity.this, "Güvenli oturum saklanamadı. Giriş tamamlanmadı.", Toast.LENGTH_LONG).show();
                    return;
                }
                getSharedPreferences("DMAppsESP",MODE_PRIVATE).edit().putString("user_email",address).apply();
                // Read and then removed so the payload is delivered once. The empty default means
                // no extra is added.
                String qr = getSharedPreferences("DMAppsESP",MODE_PRIVATE).getString("pending_qr_data","");
                getSharedPreferences("DMAppsESP",MODE_PRIVATE).edit().remove("pending_qr_data").apply();
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                if (!qr.isEmpty()) intent.putExtra("qr_data", qr);
                startActivity(intent); finish();
            }
            @Override public void error(String message,int code) {
                if (isFinishing() || isDestroyed()) return;
                login.setEnabled(true); Toast.makeText(LoginActivity.this,message,Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Cancels outstanding requests when the screen is destroyed.
     */
    @Override protected void onDestroy() { if (api != null) api.cancel(); super.onDestroy(); }
}
