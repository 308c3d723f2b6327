/*
 * Builds a single screen in code that asks the server for a six-digit email code and then confirms
 * it, either to reset a password or to verify an address. The shared field kind sets the mode. It
 * starts from the launching intent's "kind" extra, the two tab buttons switch it, and updateFields
 * shows or hides the new-password fields to match. The request and confirm buttons both go through
 * api, which validates the form, builds a JSON body and posts to a path built from kind and the
 * operation. Callbacks touch views only while the activity is alive, and onDestroy cancels the
 * client's pending work.
 */
package com.velleno.iot;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velleno.iot.networking.APIClient;
import com.google.gson.JsonObject;

public class AccountCodeActivity extends AppCompatActivity {
    private APIClient apiClient;
    private EditText email;
    private EditText code;
    private EditText password;
    private EditText confirm;
    private TextView status;
    /**
     * Holds "reset" or "verify" and is read on every api call, so switching tabs between request
     * and confirm changes which endpoint the confirm goes to.
     */
    private String kind = "reset";

    /**
     * Scales density-independent pixels by the screen density and truncates, e.g. 24 at density
     * 2.75 gives 66.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Appends the view at full width and its own height with a 12dp gap below, so views stack in
     * the order they are added.
     */
    private void add(LinearLayout root, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12);
        root.addView(view, params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new APIClient(this);
        // Any extra other than exactly "verify", including a missing one, falls back to reset
        // mode.
        kind = "verify".equals(getIntent().getStringExtra("kind")) ? "verify" : "reset";
        setTitle("AtikYönet - Güvenlik kodu");

        ScrollView scrollView = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        scrollView.addView(root);
        setContentView(scrollView);

        TextView title = new TextView(this);
        title.setText("AtikYönet\nE-posta doğrulama kodu");
        title.setTextSize(24);
        title.setTextColor(Color.rgb(13, 38, 80));
        add(root, title);

        TextView description = new TextView(this);
        description.setText("info@service.example adresinden gönderilen altı haneli kod 10 dakika geçerlidir.");
        add(root, description);

        Button resetTab = new Button(this);
        resetTab.setText("Şifremi Unuttum");
        Button verifyTab = new Button(this);
        verifyTab.setText("E-posta Doğrula");
        add(root, resetTab);
        add(root, verifyTab);

        email = new EditText(this);
        email.setHint("E-posta adresiniz");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        add(root, email);
        String savedEmail = getSharedPreferences(Constant.SHARED_PREF_NAME, MODE_PRIVATE).getString(Constant.SP_EMAIL, "");
        String requestedEmail = getIntent().getStringExtra("email");
        // A non-blank email extra, such as the one passed after registration, wins over the
        // address saved in shared preferences.
        email.setText(requestedEmail != null && !requestedEmail.trim().isEmpty() ? requestedEmail : savedEmail);

        Button request = new Button(this);
        request.setText("6 Haneli Kod Gönder");
        add(root, request);

        code = new EditText(this);
        code.setHint("6 haneli kod");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The filter only caps input at six characters, so api still checks for exactly six digits
        // because a shorter entry gets past it.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        add(root, code);

        password = new EditText(this);
        password.setHint("Yeni şifre (en az 12 karakter)");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        add(root, password);
        confirm = new EditText(this);
        confirm.setHint("Yeni şifre tekrar");
        confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        add(root, confirm);
        // Keep the code and new password out of saved instance state.
        password.setSaveEnabled(false);
        confirm.setSaveEnabled(false);
        code.setSaveEnabled(false);

        Button confirmButton = new Button(this);
        confirmButton.setText("Kodu Onayla");
        add(root, confirmButton);
        status = new TextView(this);
        status.setTextColor(Color.rgb(35, 63, 91));
        add(root, status);

        // Switching tabs changes only the mode and the status text; the typed email and code are
        // kept.
        resetTab.setOnClickListener(view -> { kind = "reset"; updateFields(); });
        verifyTab.setOnClickListener(view -> { kind = "verify"; updateFields(); });
        request.setOnClickListener(view -> api("request"));
        confirmButton.setOnClickListener(view -> api("confirm"));
        // Applies the mode taken from the intent before the form is shown.
        updateFields();
    }

    private void updateFields() {
        boolean reset = "reset".equals(kind);
        password.setVisibility(reset ? View.VISIBLE : View.GONE);
        confirm.setVisibility(reset ? View.VISIBLE : View.GONE);
        status.setText(reset ? "Şifre sıfırlama kodu isteyin." : "E-posta doğrulama kodu isteyin.");
    }

    /**
     * Validation stops at the first failing field, marks it with an error and sends nothing. A
     * request needs only a valid email. A confirm also needs a six-digit code and, in reset mode,
     * a new password of at least 12 characters that matches its repeat.
     */
    private void api(String operation) {
        final boolean reset = "reset".equals(kind);
        final String value = email.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            email.setError("E-posta adresi geçersiz");
            return;
        }
        if ("confirm".equals(operation)) {
            String typedCode = code.getText().toString().trim();
            // The trimmed code must be exactly six ASCII digits, so "12345" and "12345a" are both
            // rejected.
            if (!typedCode.matches("[0-9]{6}")) {
                code.setError("6 haneli kod gerekli");
                return;
            }
            if (reset && (password.getText().toString().length() < 12
                    || !password.getText().toString().equals(confirm.getText().toString()))) {
                password.setError("Parolalar aynı olmalı ve 12 karakterden uzun olmalı");
                return;
            }
        }

        JsonObject body = new JsonObject();
        body.addProperty("email", value);
        if ("confirm".equals(operation)) {
            body.addProperty("code", code.getText().toString().trim());
            // The new password is sent untrimmed, so leading or trailing spaces are part of it.
            if (reset) body.addProperty("new_password", password.getText().toString());
        }
        status.setText("İstek gönderiliyor...");
        // The path is auth/, then password or verification, then /request or /confirm; for
        // example, reset mode with confirm gives auth/password/confirm.
        apiClient.call("POST", "auth/" + (reset ? "password" : "verification") + "/" + operation, body,
                false, new APIClient.Result() {
            @Override public void success(JsonObject data) {
                // The reply can arrive after the user has left, so the views of a finishing or
                // destroyed activity are not touched.
                if (isFinishing() || isDestroyed()) return;
                if ("request".equals(operation)) {
                    status.setText("İstek alındı. Uygun kayıt varsa e-posta gönderimi denenir; teslimat gelen kutunuzdan doğrulanmalıdır.");
                } else {
                    // After a confirmed reset, the session held by the client is cleared, and in
                    // both modes the code and password fields are emptied.
                    if (reset) apiClient.session().clear();
                    password.setText(""); confirm.setText(""); code.setText("");
                    status.setText("İşlem doğrulandı. Yeniden giriş yapabilirsiniz.");
                }
            }
            @Override public void error(String message, int code) {
                if (!isFinishing() && !isDestroyed()) status.setText(message);
            }
        });
    }

    /**
     * Cancels the client's outstanding calls before teardown; the null check covers a client that
     * was never assigned.
     */
    @Override protected void onDestroy() { if (apiClient != null) apiClient.cancel(); super.onDestroy(); }
}
