/*
 * Builds a registration form in code, checks the username, email and password locally, and posts
 * them to auth/register. The submit button is disabled while a request is pending and re-enabled
 * by either callback, so taps cannot stack up requests. On success the password fields are cleared
 * and the code screen opens in verify mode with the registered address, which it prefers over any
 * saved email. Callbacks ignore results once the activity is finishing or destroyed, and onDestroy
 * cancels the client.
 */
package com.velleno.iot;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velleno.iot.networking.APIClient;
import com.google.gson.JsonObject;

/** Public account registration for the mobile clients. */
public class AccountRegisterActivity extends AppCompatActivity {
    private APIClient api;
    private EditText name;
    private EditText email;
    private EditText password;
    private EditText confirm;
    private Button submit;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new APIClient(this);
        setTitle("AtikYönet - Yeni hesap");
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setPadding(dp(24), dp(28), dp(24), dp(28));
        root.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(root);
        setContentView(scroll);

        TextView title = new TextView(this);
        title.setText("AtikYönet\nYeni hesap oluştur");
        title.setTextSize(25);
        title.setTextColor(Color.rgb(10, 45, 78));
        add(root, title);
        TextView copy = new TextView(this);
        copy.setText("Hesabınızı 6 haneli e-posta doğrulama kodu ile etkinleştirin.");
        add(root, copy);

        name = entry(root, "Kullanıcı adı (en az 3 karakter)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        email = entry(root, "E-posta adresi", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = entry(root, "Parola (en az 12 karakter)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirm = entry(root, "Parolayı tekrar girin", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Keep the new-account passwords out of saved instance state.
        password.setSaveEnabled(false);
        confirm.setSaveEnabled(false);

        submit = new Button(this);
        submit.setText("Hesap oluştur");
        add(root, submit);
        status = new TextView(this);
        status.setTextColor(Color.rgb(30, 55, 80));
        add(root, status);
        submit.setOnClickListener(view -> register());
    }

    /**
     * Checks run in form order and stop at the first failure, marking that field. The username
     * must be 3 to 60 characters after trimming. The email must be at most 190 characters and
     * match the platform email pattern. The password must be 12 to 200 characters untrimmed and
     * then match its repeat exactly.
     */
    private void register() {
        String username = name.getText().toString().trim();
        // The length is measured after trimming, so "  ab  " counts as 2 characters and is
        // rejected.
        if (username.length() < 3 || username.length() > 60) {
            name.setError("3-60 karakter kullanıcı adı girin.");
            return;
        }
        String address = email.getText().toString().trim();
        if (address.length() > 190 || !Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            email.setError("Geçerli bir e-posta girin.");
            return;
        }
        String value = password.getText().toString();
        if (value.length() < 12 || value.length() > 200) {
            password.setError("Parola 12-200 karakter olmalı.");
            return;
        }
        if (!value.equals(confirm.getText().toString())) {
            confirm.setError("Parolalar eşleşmiyor.");
            return;
        }
        // Disabled before the call so repeated taps cannot send duplicate registrations; both
        // callbacks turn it back on.
        submit.setEnabled(false);
        status.setText("Kayıt oluşturuluyor...");

        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("email", address);
        body.addProperty("password", value);
        // confirm_password is filled from the same value because the two fields were already
        // compared above.
        body.addProperty("confirm_password", value);
        api.call("POST", "auth/register", body, false, new APIClient.Result() {
            @Override
            public void success(JsonObject data) {
                if (isFinishing() || isDestroyed()) return;
                // Re-enabled because this activity is not finished and stays under the code
                // screen.
                submit.setEnabled(true);
                password.setText("");
                confirm.setText("");
                // The code_sent flag only chooses the status message; the code screen opens either
                // way, and a new code can be requested there.
                boolean codeSent = APIClient.flag(data, "code_sent");
                status.setText(codeSent
                        ? "Doğrulama kodu gönderildi."
                        : "Hesap oluşturuldu; e-posta gönderimi doğrulanamadı. Kod ekranından tekrar isteyebilirsiniz.");
                Intent next = new Intent(AccountRegisterActivity.this, AccountCodeActivity.class);
                next.putExtra("kind", "verify");
                // The trimmed address is passed so the code screen fills it in place of the saved
                // email.
                next.putExtra("email", address);
                startActivity(next);
            }

            @Override
            public void error(String message, int code) {
                // On error the form keeps what was typed, including the passwords, so the user can
                // correct it and resubmit.
                if (isFinishing() || isDestroyed()) return;
                submit.setEnabled(true);
                status.setText(message);
            }
        });
    }

    /**
     * Creates an input with the given hint and input type, appends it through add and returns it
     * so the caller can keep a reference.
     */
    private EditText entry(LinearLayout root, String placeholder, int inputType) {
        EditText field = new EditText(this);
        field.setHint(placeholder);
        field.setInputType(inputType);
        add(root, field);
        return field;
    }

    private void add(LinearLayout root, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(14);
        root.addView(view, params);
    }

    /**
     * Truncating dp conversion, e.g. 14 at density 1.5 gives 21.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending registration call; the null check covers a client that was never
        // assigned.
        if (api != null) api.cancel();
        super.onDestroy();
    }
}
