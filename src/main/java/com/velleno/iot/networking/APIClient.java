/*
 * Sends JSON requests to the V9 server through Retrofit and delivers each reply to a Result on the
 * main thread. call checks the relative path, adds the bearer token from the shared SecureSession
 * when asked, picks the ApiInterface method for the verb and tracks the pending Call until its
 * callback runs. A good reply is unwrapped to its data object. Anything else becomes a
 * V9ResponsePolicy message with the HTTP status, or status 0 when no reply arrived.
 */
package com.velleno.iot.networking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class APIClient {
    /**
     * Receives at most one of success or error for each call, and nothing once the call has been
     * cancelled.
     */
    public interface Result {
        void success(JsonObject data);
        void error(String message, int httpStatus);
    }

    public static final String BASE_URL = "https://service.example/api/v1/";
    /** System property that points the app at another V9 server, such as the stand-in in stubs/. */
    public static final String BASE_URL_PROPERTY = "v9.base_url";

    private final ApiInterface service;
    private final SecureSession session;
    /**
     * Holds pending calls, which are added by call and removed by the callbacks or by cancel. The
     * set is backed by a concurrent map, so removals and the loop in cancel can overlap.
     */
    private final Set<Call<JsonObject>> calls = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public APIClient(Context context) {
        session = new SecureSession(context);
        // Redirects and connection retries are turned off, so OkHttp does not follow a reply to
        // another location or silently resend after a connection failure. The whole call is capped
        // at 20 seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .build();
        service = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, BASE_URL))
                .client(client)
                // Replies reach the activities on the main thread, as they touch views.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiInterface.class);
    }

    public SecureSession session() { return session; }

    public void cancel() {
        for (Call<JsonObject> call : calls) call.cancel();
        calls.clear();
    }

    public static String text(JsonObject data, String key) {
        try { return data.get(key).getAsString(); } catch (Exception ex) { return ""; }
    }

    public static boolean flag(JsonObject data, String key) {
        try { return data.get(key).getAsBoolean(); } catch (Exception ex) { return false; }
    }

    public void call(String method, String path, JsonObject body, boolean authenticated, Result result) {
        // Only letters, digits, underscore, slash and hyphen are allowed, with no leading slash.
        // Such a path resolves under the base URL's api/v1/ directory instead of replacing it.
        if (!path.matches("[a-zA-Z0-9_/-]+") || path.startsWith("/") || path.contains("..")) {
            result.error("Geçersiz istek.", 400);
            return;
        }
        // Reading the token can clear an expired or unreadable session. An authenticated call then
        // fails here with 401 before any request is sent.
        final String token = authenticated ? session.token() : "";
        if (authenticated && token.isEmpty()) {
            result.error(V9ResponsePolicy.message(401, false), 401);
            return;
        }
        String header = token.isEmpty() ? null : "Bearer " + token;
        JsonObject payload = body == null ? new JsonObject() : body;
        Call<JsonObject> call;
        switch (method) {
            case "GET": call = service.get(path, header); break;
            case "POST": call = service.post(path, header, payload); break;
            case "PATCH": call = service.patch(path, header, payload); break;
            case "DELETE": call = service.delete(path, header, payload); break;
            default: result.error("Desteklenmeyen istek.", 400); return;
        }
        calls.add(call);
        call.enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                calls.remove(call);
                if (call.isCanceled()) return;
                JsonObject envelope = response.body();
                if (response.isSuccessful() && V9ResponsePolicy.validEnvelope(envelope)) {
                    result.success(envelope.getAsJsonObject("data"));
                    return;
                }
                // Clears the session only if it still holds the token this request used, so a
                // newer login saved in the meantime survives.
                if (response.code() == 401) session.clearIfCurrent(token);
                if (response.errorBody() != null) response.errorBody().close();
                // Only the auth/login path gets login wording. For example, a 401 there reads as
                // bad credentials rather than an expired session.
                result.error(V9ResponsePolicy.message(response.code(), path.equals("auth/login")),
                        response.code());
            }

            @Override public void onFailure(Call<JsonObject> call, Throwable throwable) {
                calls.remove(call);
                if (!call.isCanceled()) result.error(
                        "Sunucuya bağlanılamadı veya V9 yanıtı alınamadı. İnternet bağlantınızı kontrol edip yeniden deneyin.",
                        0);
            }
        });
    }
}
