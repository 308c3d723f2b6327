/*
 * Builds a device screen entirely in code: it lists the user's devices and, once one is chosen,
 * shows its status, sensors, relay buttons, OTA state and members, reloading every 3 s while
 * visible. The selected id is the shared mode switch: when it is empty, refresh shows the list,
 * and otherwise it shows the detail view. Detail loading chains refresh into loadStatus, which
 * then starts loadOta, loadMembers and, while a command is pending, pollCommand. Every request
 * captures the generation counter, and its callback checks current(gen) before touching views, so
 * answers from an older refresh or a stopped screen are dropped.
 */
package com.velleno.iot;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velleno.iot.login.LoginActivity;
import com.velleno.iot.networking.APIClient;
import com.velleno.iot.networking.V9ResponsePolicy;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

public class HardwareActivity extends AppCompatActivity {
    /**
     * Runs on the main looper, so posted polls and the view updates they make happen on the UI
     * thread.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private APIClient api;
    private LinearLayout content;
    private TextView message, commandState;
    /**
     * An empty selected means list mode. Role and membership are copied from the chosen device
     * row. Command holds the id of a relay command still awaiting a final state, or empty when
     * there is none.
     */
    private String selected = "", role = "", membership = "", command = "";
    private boolean visible;
    /**
     * Incremented by refresh and by onStop, which invalidates every callback that captured an
     * older value.
     */
    private int generation;
    /**
     * Epoch milliseconds after which pollCommand stops asking about the command.
     */
    private long commandDeadline;
    /**
     * Kept as a single field so removeCallbacks(poll) can find and remove the exact instance that
     * was posted.
     */
    private final Runnable poll = () -> refresh();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        api = new APIClient(this); setTitle("AtikYönet • ESP'lerim");
        selected = getIntent().getStringExtra("esp_id");
        // A missing or rejected extra becomes "", the list mode, so selected stays non-null for
        // the later isEmpty and equals calls.
        if (!V9ResponsePolicy.validEsp(selected)) selected = "";
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(24, 20, 24, 20);
        Button back = new Button(this); back.setText("ESP listesi / Yenile"); root.addView(back);
        // Clearing both selected and command leaves detail mode and stops command polling before
        // the reload.
        back.setOnClickListener(v -> { selected = ""; command = ""; commandState.setText(""); refresh(); });
        message = new TextView(this); root.addView(message);
        commandState = new TextView(this); root.addView(commandState);
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL); scroll.addView(content);
        // A height of 0 with weight 1 gives the scroll view all the space left under the header
        // views.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        setContentView(root);
    }
    /**
     * Visible must be set first, because refresh returns at once while it is false.
     */
    @Override protected void onStart() { super.onStart(); visible = true; refresh(); }
    @Override protected void onStop() {
        // Bumping the generation voids pending callbacks, and clearing the handler ends the 3 s
        // loop. With visible false, a stray poll that still runs does nothing.
        visible = false; generation++; timer.removeCallbacksAndMessages(null); api.cancel();
        content.removeAllViews(); commandState.setText(""); super.onStop();
    }
    /**
     * These helpers append to content, so the order of calls is the on-screen order.
     */
    private TextView text(String value) { TextView v = new TextView(this); v.setText(value); v.setTextSize(16); v.setPadding(0,8,0,8); content.addView(v); return v; }
    private Button button(String label, Runnable action) { Button b = new Button(this); b.setText(label); b.setOnClickListener(v -> action.run()); content.addView(b); return b; }
    /**
     * Only status 401 adds the re-login button. Callers that pass 403 get the message alone and no
     * poll is rescheduled.
     */
    private void error(String value, int status) { content.removeAllViews(); message.setText(value); if (status == 401) button("Yeniden giriş", () -> { startActivity(new Intent(this, LoginActivity.class)); finish(); }); }
    // Responses from superseded refreshes or a stopped screen are ignored.
    private boolean current(int gen) { return visible && generation == gen && !isFinishing() && !isDestroyed(); }
    private void refresh() {
        // The poll is removed before the new generation starts, so only one loop stays pending.
        // api.cancel drops requests still in flight.
        if (!visible) return; timer.removeCallbacks(poll); final int gen = ++generation; api.cancel(); content.removeAllViews();
        message.setText("Sunucu durumu yenileniyor...");
        api.call("GET","devices",null,true,new APIClient.Result(){@Override public void success(JsonObject data){
            // A missing or non-array "devices" field counts as an empty list, so the screen
            // reports a count of 0.
            if (!current(gen)) return; JsonArray rows = data.has("devices") && data.get("devices").isJsonArray() ? data.getAsJsonArray("devices") : new JsonArray();
            if (selected.isEmpty()) { message.setText("ESP sayısı: " + rows.size()); for (JsonElement e : rows) {
                if (!e.isJsonObject()) continue; JsonObject d = e.getAsJsonObject(); String id = APIClient.text(d,"esp_id"), state = APIClient.text(d,"state");
                text(id + "\n" + APIClient.text(d,"label") + " • " + APIClient.text(d,"role") + " / " + state);
                // Only active rows get an online check, which is judged against the current time.
                if ("aktif".equals(state)) text(V9ResponsePolicy.online(APIClient.text(d,"last_seen"), System.currentTimeMillis()) ? "Bağlantı: çevrimiçi" : "Bağlantı: çevrimdışı veya henüz doğrulanmadı");
                // Tapping selects this id and forgets any pending command, then refreshes into
                // detail mode.
                if ("aktif".equals(state)) button("İncele", () -> { selected = id; command = ""; commandState.setText(""); refresh(); }); else text("Yetkiniz pasif. ESP moderatorü ile iletişime geçin.");
            } timer.postDelayed(poll, 3000); return; }
            // If the id appears more than once, the last matching row wins.
            JsonObject chosen = null; for (JsonElement e : rows) if (e.isJsonObject() && selected.equals(APIClient.text(e.getAsJsonObject(),"esp_id"))) chosen = e.getAsJsonObject();
            // When the chosen device has vanished or is not active, the error view replaces
            // everything and no poll is posted, so the screen stays put until the user acts.
            if (chosen == null || !"aktif".equals(APIClient.text(chosen,"state"))) { command = ""; error("Aktif ESP yetkiniz yok. Listeyi yenileyin veya moderator ile iletişime geçin.",403); return; }
            // Saved before loadStatus, which prints them in the header.
            role = APIClient.text(chosen,"role"); membership = APIClient.text(chosen,"state"); loadStatus(gen);
        } @Override public void error(String msg,int code){ if (current(gen)) HardwareActivity.this.error(msg,code); }});
    }
    private void loadStatus(int gen) { api.call("GET","devices/"+selected+"/status",null,true,new APIClient.Result(){@Override public void success(JsonObject data){
        if (!current(gen)) return; message.setText(selected + " • " + role + " / " + membership);
        boolean online = APIClient.flag(data,"online"), stale = APIClient.flag(data,"stale");
        text(online ? "Sunucu bağlantısı: çevrimiçi" : "Sunucu bağlantısı: çevrimdışı");
        text("Son bağlantı: " + APIClient.text(data,"last_seen"));
        // Sensor values are shown only when the device is online and not stale. Any other
        // combination prints a notice instead of old readings.
        if (online && !stale) { text("Veri alım zamanı: " + APIClient.text(data,"received_at"));
            JsonObject sensors = data.has("sensors") && data.get("sensors").isJsonObject() ? data.getAsJsonObject("sensors") : new JsonObject();
            // Entries whose value is not an object are skipped. Each one prints as key, value and
            // unit.
            for (Map.Entry<String,JsonElement> item : sensors.entrySet()) if (item.getValue().isJsonObject()) { JsonObject v=item.getValue().getAsJsonObject(); text(item.getKey()+": "+APIClient.text(v,"value")+" "+APIClient.text(v,"unit")); }
        } else text("Güncel sensör verisi yok. Eski değerler canlı gösterilmez.");
        text("Röle değeri yazılım bildirimidir; fiziksel kontak doğrulaması değildir.");
        // Both relay buttons are always added but are enabled only for an admin or moderator while
        // the device is online.
        boolean canControl = online && ("admin".equals(role) || "moderator".equals(role));
        button("Röle AÇ", () -> confirmRelay(true)).setEnabled(canControl);
        button("Röle KAPAT", () -> confirmRelay(false)).setEnabled(canControl);
        // Admins get no leave button. On success, mutate clears selected for "leave", so the
        // reload lands on the list.
        if (!"admin".equals(role)) button("ESP'den ayrıl", () -> new AlertDialog.Builder(HardwareActivity.this).setMessage("Sistem hesabınız korunur. Bu ESP üyeliğinden ayrılsın mı?").setPositiveButton("Ayrıl", (d,w)->mutate("POST","leave",new JsonObject())).setNegativeButton("Vazgeç",null).show());
        loadOta(gen, "admin".equals(role) || "moderator".equals(role));
        // The OTA and member requests start without waiting, so their rows append in whatever
        // order the answers arrive. A pending command is polled once per detail refresh, which is
        // every 3 s.
        loadMembers(gen); if (!command.isEmpty()) pollCommand(gen); timer.postDelayed(poll,3000); }
        // Clearing the command here stops it from being polled after the status call fails.
        @Override public void error(String msg,int code){ if (current(gen)) { command=""; HardwareActivity.this.error(msg,code);} }});
    }
    private void loadOta(int gen, boolean maySchedule) {
        // The id is captured so an answer is also dropped when selected no longer matches it on
        // arrival.
        final String id = selected;
        api.call("GET", "devices/" + id + "/ota", null, true, new APIClient.Result() {
            @Override public void success(JsonObject data) {
                if (!current(gen) || !id.equals(selected)) return;
                String status = APIClient.text(data, "state"), currentVersion = APIClient.text(data, "firmware_version"),
                        target = APIClient.text(data, "target_version");
                text("Framework: " + (currentVersion.isEmpty() ? "bilinmiyor" : currentVersion));
                text("OTA: " + status + (target.isEmpty() ? "" : " • hedef " + target));
                // Scheduling is offered only to those allowed, and only while no update is
                // pending, downloading or rebooting.
                if (maySchedule && !"pending".equals(status) && !"downloading".equals(status) && !"rebooting".equals(status))
                    button("OTA güncellemesi seç", () -> chooseOtaRelease(gen, id));
            }
            // A failed OTA lookup adds one line and leaves the rest of the detail view in place.
            @Override public void error(String msg, int code) { if (current(gen)) text("OTA durumu alınamadı (" + code + ")."); }
        });
    }
    private void chooseOtaRelease(int gen, String id) {
        api.call("GET", "ota/releases", null, true, new APIClient.Result() {
            @Override public void success(JsonObject data) {
                if (!current(gen) || !id.equals(selected)) return;
                JsonArray arr = data.has("releases") && data.get("releases").isJsonArray()
                        ? data.getAsJsonArray("releases") : new JsonArray();
                // An empty list gets an informational dialog instead of a chooser.
                if (arr.size() == 0) {
                    new AlertDialog.Builder(HardwareActivity.this).setMessage("Henüz yayınlanmış framework sürümü yok.")
                            .setPositiveButton("Tamam", null).show();
                    return;
                }
                ArrayList<String> labels = new ArrayList<>(), ids = new ArrayList<>();
                for (JsonElement item : arr) {
                    if (!item.isJsonObject()) continue; JsonObject r = item.getAsJsonObject();
                    String releaseId = APIClient.text(r, "release_id");
                    // Only ids in lowercase hex 8-4-4-4-12 form are kept, so an uppercase id is
                    // skipped. The ids and labels lists grow together, so a dialog index maps to
                    // the same release in both.
                    if (!releaseId.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")) continue;
                    ids.add(releaseId); labels.add(APIClient.text(r, "version"));
                }
                // If every release is filtered out, nothing is shown at all.
                if (ids.size() == 0) return;
                new AlertDialog.Builder(HardwareActivity.this).setTitle("Güvenli OTA sürümü")
                        .setItems(labels.toArray(new String[0]), (dialog, index) -> {
                            final String chosenReleaseId = ids.get(index);
                            new AlertDialog.Builder(HardwareActivity.this)
                                    .setMessage(id + " cihazına " + labels.get(index)
                                            + " sürümü uzaktan yüklensin mi? Wi-Fi ve cihaz anahtarı korunacak.")
                                    .setPositiveButton("Güncellemeyi planla", (confirm, which) -> {
                                        JsonObject body = new JsonObject(); body.addProperty("release_id", chosenReleaseId);
                                        // The request targets the captured id, not whatever is
                                        // selected when the user confirms.
                                        api.call("POST", "devices/" + id + "/ota", body, true, new APIClient.Result() {
                                            @Override public void success(JsonObject result) {
                                                // The reload runs only if no refresh has replaced
                                                // gen while the dialogs were open. Otherwise the
                                                // running 3 s poll shows the new OTA state.
                                                if (current(gen)) refresh();
                                            }
                                            @Override public void error(String msg, int code) {
                                                // A rejection appears in a dialog, so the detail
                                                // view underneath stays.
                                                if (current(gen)) new AlertDialog.Builder(HardwareActivity.this)
                                                        .setMessage("OTA isteği reddedildi: " + msg).setPositiveButton("Tamam", null).show();
                                            }
                                        });
                                    })
                                    .setNegativeButton("Vazgeç", null).show();
                        })
                        .setNegativeButton("Vazgeç", null).show();
            }
            @Override public void error(String msg, int code) {
                // A failure to list releases is shown in a dialog and leaves the screen as it was.
                if (current(gen)) new AlertDialog.Builder(HardwareActivity.this).setMessage(msg).setPositiveButton("Tamam", null).show();
            }
        });
    }
    /**
     * The poll is removed so no refresh starts while the command is sent and is posted again once
     * it is answered; on success the command gets a 90 000 ms deadline, about 30 polls at the 3 s
     * interval.
     */
    private void confirmRelay(boolean on) { new AlertDialog.Builder(this).setMessage(on?"Röle açma komutu gönderilsin mi?":"Röle kapatma komutu gönderilsin mi?").setPositiveButton("Gönder",(d,w)->{ timer.removeCallbacks(poll); JsonObject body=new JsonObject(), payload=new JsonObject(); payload.addProperty("on",on); body.addProperty("type","relay_set"); body.add("payload",payload); final int gen=generation; api.call("POST","devices/"+selected+"/commands",body,true,new APIClient.Result(){@Override public void error(String msg,int status){ if(current(gen)) { commandState.setText(msg); timer.postDelayed(poll,3000); } } @Override public void success(JsonObject data){ if(!current(gen))return; command=APIClient.text(data,"command_id"); commandDeadline=System.currentTimeMillis()+90000; commandState.setText("Komut bekliyor. Cihaz ACK'i henüz alınmadı."); timer.postDelayed(poll,3000);} }); }).setNegativeButton("Vazgeç",null).show(); }
    /**
     * The deadline is checked before each request. Once it has passed, for example 90 000 ms after
     * a send at time t, the command is dropped without another request and is never resent.
     */
    private void pollCommand(int gen) { if (System.currentTimeMillis()>commandDeadline){ command=""; commandState.setText("Komut sonucu doğrulanamadı. Otomatik tekrar gönderilmedi."); return; }
        // On error the command is cleared, so later refreshes stop asking about it.
        api.call("GET","devices/"+selected+"/commands/"+command,null,true,new APIClient.Result(){@Override public void error(String msg,int status){ if(current(gen)) { command=""; commandState.setText(msg);} }
            // The command is cleared only for a state V9ResponsePolicy.finalCommand accepts. Any
            // other state is asked about again on the next detail refresh.
            @Override public void success(JsonObject data){ if(!current(gen)) return; String state=APIClient.text(data,"state"); commandState.setText("Komut: "+commandLabel(state)); if(V9ResponsePolicy.finalCommand(state)) command=""; }});
    }
    /**
     * Unknown or empty states fall to the default label.
     */
    private String commandLabel(String state){ switch(state){case "pending":return "Bekliyor"; case "delivered":return "Cihaza iletildi; uygulama ACK'i bekleniyor"; case "applied":return "Cihaz uyguladığını bildirdi"; case "failed":return "Başarısız"; case "expired":return "Süresi doldu"; case "cancelled":return "İptal edildi"; default:return "Sonuç doğrulanamadı";}}
    private void loadMembers(int gen) { api.call("GET","devices/"+selected+"/members",null,true,new APIClient.Result(){@Override public void success(JsonObject data){ if(!current(gen)) return; text("ESP kullanıcıları"); JsonArray rows=data.has("members")&&data.get("members").isJsonArray()?data.getAsJsonArray("members"):new JsonArray(); boolean manage="moderator".equals(role)||"admin".equals(role);
            // Controls appear only for members with role "user" whose id is a positive decimal
            // without a leading zero, so "42" passes but "042" and "" do not. The toggle sends the
            // opposite of the current state.
            for(JsonElement e:rows){ if(!e.isJsonObject())continue; JsonObject m=e.getAsJsonObject(); String id=APIClient.text(m,"user_id"),mr=APIClient.text(m,"role"),st=APIClient.text(m,"state"); text(APIClient.text(m,"username")+" • "+mr+" / "+st); if(manage&&"user".equals(mr)&&id.matches("[1-9][0-9]*")){ button("aktif".equals(st)?"Pasifleştir":"Aktifleştir",()->{JsonObject b=new JsonObject(); b.addProperty("state","aktif".equals(st)?"pasif":"aktif"); mutate("PATCH","members/"+id,b);}); button("Üyeliği kaldır",()->new AlertDialog.Builder(HardwareActivity.this).setMessage("Yalnız bu ESP üyeliği kaldırılacak; hesap korunur.").setPositiveButton("Kaldır",(d,w)->mutate("DELETE","members/"+id,new JsonObject())).setNegativeButton("Vazgeç",null).show()); }}
            // The e-mail is trimmed, and the role is always fixed to "user".
            if(manage) button("Kayıtlı kullanıcı ekle",()->{EditText editMail=new EditText(HardwareActivity.this); editMail.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); new AlertDialog.Builder(HardwareActivity.this).setTitle("Kayıtlı e-posta").setView(editMail).setPositiveButton("User olarak ekle",(d,w)->{JsonObject b=new JsonObject(); b.addProperty("email",editMail.getText().toString().trim()); b.addProperty("role","user"); mutate("POST","members",b);}).setNegativeButton("Vazgeç",null).show();});}
            // A failed member lookup replaces the whole detail view with the error.
            @Override public void error(String msg,int code){ if(current(gen)) HardwareActivity.this.error(msg,code);} });
    }
    /**
     * Every change targets a path under the selected device and stops the poll first. On failure
     * the error view stays with no poll. On success the full refresh rebuilds the screen.
     */
    private void mutate(String method,String suffix,JsonObject body){ timer.removeCallbacks(poll); final int gen=generation; api.call(method,"devices/"+selected+"/"+suffix,body,true,new APIClient.Result(){@Override public void error(String msg,int code){ if(current(gen)) HardwareActivity.this.error(msg,code);} @Override public void success(JsonObject data){ if(!current(gen))return; if(suffix.equals("leave")) selected=""; refresh();}}); }
}
