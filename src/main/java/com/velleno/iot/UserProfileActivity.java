/*
 * Builds a profile screen in code. It loads the signed-in account's profile with a GET to
 * account/me and saves edits with a PATCH to the same path. onCreate lays out the views and, when
 * a session token exists, starts the load. saveProfile checks field lengths and then hands over to
 * transmit, which both requests share. Every successful response rewrites the form from the
 * returned profile, and the Save button stays disabled while a request is pending.
 */
package com.velleno.iot;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velleno.iot.networking.APIClient;
import com.google.gson.JsonObject;

public class UserProfileActivity extends AppCompatActivity {
    private APIClient api;
    private String bearer;
    private EditText firstName, lastName, phone;
    private Spinner locale;
    private Button save;
    private TextView account, status;
    /**
     * Converts density-independent pixels to pixels by scaling with the screen density and
     * truncating, so at density 2.75 a value of 14 dp becomes 38.5, stored as 38.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }
    /**
     * Each view is full width and its natural height, with a 14 dp gap below it.
     */
    private void append(LinearLayout l, View v) { LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); p.bottomMargin=dp(14); l.addView(v,p); }
    /**
     * Creates an input with the given hint and input type, appends it with the shared spacing, and
     * returns it so the caller can keep a reference for reading and refilling.
     */
    private EditText field(LinearLayout r, String h, int type) { EditText e=new EditText(this); e.setHint(h); e.setInputType(type); append(r,e); return e; }

    @Override public void onCreate(Bundle saved) { super.onCreate(saved);
        // The token is read once here, and later checks in this screen use this copy.
        api=new APIClient(this); bearer=api.session().token(); setTitle("AtikYönet - Profilim");
        ScrollView sc=new ScrollView(this); LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setPadding(dp(22),dp(25),dp(22),dp(25)); sc.addView(r); setContentView(sc);
        TextView t=new TextView(this); t.setText("Profilim"); t.setTextColor(Color.rgb(13,40,75)); t.setTextSize(26); append(r,t);
        account=new TextView(this); append(r,account); firstName=field(r,"Ad",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS); lastName=field(r,"Soyad",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS); phone=field(r,"Telefon (isteğe bağlı)",InputType.TYPE_CLASS_PHONE);
        locale=new Spinner(this); ArrayAdapter<String> a=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,new String[]{"Türkçe","English"}); a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); locale.setAdapter(a); append(r,locale);
        save=new Button(this); save.setText("Profili kaydet"); append(r,save); status=new TextView(this); status.setTextColor(Color.rgb(39,70,95)); append(r,status);
        save.setOnClickListener(v->saveProfile());
        // Without a token no request is made and saving stays disabled. With one, transmit(false)
        // fetches the current profile to fill the form.
        if(bearer==null||bearer.isEmpty()){save.setEnabled(false); status.setText("Oturum bulunamadı. Önce giriş yapın.");} else transmit(false);
    }
    /**
     * The limits count the untrimmed text, so trailing spaces count too. An 81-character first
     * name is rejected here and no request is sent.
     */
    private void saveProfile(){ if(firstName.getText().length()>80||lastName.getText().length()>80||phone.getText().length()>24){status.setText("İsim veya telefon alanı çok uzun."); return;} transmit(true); }
    /**
     * On success the fields are refilled from the response's profile object, or from an empty
     * object if there is none, so a save also shows what came back. Locale position 1 maps to "en"
     * and any other position to "tr". The username and email line is set only on load. Both
     * callbacks return early once the activity is finishing or destroyed, and a 401 error leaves
     * Save disabled.
     */
    private void transmit(boolean put){ save.setEnabled(false); status.setText(put?"Kaydediliyor...":"Yükleniyor..."); JsonObject b=new JsonObject(); if(put){b.addProperty("first_name",firstName.getText().toString().trim());b.addProperty("last_name",lastName.getText().toString().trim());b.addProperty("phone",phone.getText().toString().trim());b.addProperty("locale",locale.getSelectedItemPosition()==1?"en":"tr");} api.call(put?"PATCH":"GET","account/me",b,true,new APIClient.Result(){@Override public void success(JsonObject d){if(isFinishing()||isDestroyed())return; save.setEnabled(true); JsonObject p=d.has("profile")&&d.get("profile").isJsonObject()?d.getAsJsonObject("profile"):new JsonObject(); firstName.setText(APIClient.text(p,"first_name")); lastName.setText(APIClient.text(p,"last_name")); phone.setText(APIClient.text(p,"phone")); locale.setSelection("en".equals(APIClient.text(p,"locale"))?1:0); if(!put)account.setText(APIClient.text(d,"username")+"\n"+APIClient.text(d,"email")); status.setText(put?"Profil kaydedildi.":"Profil yüklendi.");}@Override public void error(String m,int code){if(isFinishing()||isDestroyed())return; save.setEnabled(code!=401); status.setText(m);}});}
    /**
     * Asks the client to cancel before teardown. The callbacks keep their own finishing and
     * destroyed checks as well.
     */
    @Override protected void onDestroy(){if(api!=null)api.cancel();super.onDestroy();}
}
