/*
 * Holds typed references to the views of the dialog_wifi_credentials layout: four buttons, two
 * text-input fields and a status text under a LinearLayout root. Both inflate variants end in
 * bind, which looks up each required child by id in a fixed order and stops at the first one
 * absent. getRoot returns the root view, which the caller places in its dialog or container.
 */
package com.velleno.iot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velleno.iot.R;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogWifiCredentialsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnChooseWifi;

  @NonNull
  public final Button btnRefreshWifi;

  @NonNull
  public final Button btnSend;

  @NonNull
  public final TextInputEditText etWifiPassword;

  @NonNull
  public final TextInputEditText etWifiSSID;

  @NonNull
  public final TextView tvWifiScanStatus;

  private DialogWifiCredentialsBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnChooseWifi, @NonNull Button btnRefreshWifi, @NonNull Button btnSend,
      @NonNull TextInputEditText etWifiPassword, @NonNull TextInputEditText etWifiSSID,
      @NonNull TextView tvWifiScanStatus) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnChooseWifi = btnChooseWifi;
    this.btnRefreshWifi = btnRefreshWifi;
    this.btnSend = btnSend;
    this.etWifiPassword = etWifiPassword;
    this.etWifiSSID = etWifiSSID;
    this.tvWifiScanStatus = tvWifiScanStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWifiCredentialsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root's layout parameters do not come from
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWifiCredentialsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can create layout parameters suited to it. The root
    // is attached, if at all, by the next step.
    View root = inflater.inflate(R.layout.dialog_wifi_credentials, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWifiCredentialsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every lookup assigns id before searching, so a break out of this block leaves id pointing at
    // the view that was not found.
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnChooseWifi;
      Button btnChooseWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseWifi == null) {
        break missingId;
      }

      id = R.id.btnRefreshWifi;
      Button btnRefreshWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshWifi == null) {
        break missingId;
      }

      id = R.id.btnSend;
      Button btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.etWifiPassword;
      TextInputEditText etWifiPassword = ViewBindings.findChildViewById(rootView, id);
      if (etWifiPassword == null) {
        break missingId;
      }

      // The SSID field is searched after the password field, so when both are missing the error
      // names etWifiPassword.
      id = R.id.etWifiSSID;
      TextInputEditText etWifiSSID = ViewBindings.findChildViewById(rootView, id);
      if (etWifiSSID == null) {
        break missingId;
      }

      id = R.id.tvWifiScanStatus;
      TextView tvWifiScanStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWifiScanStatus == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout, and any other root type throws
      // ClassCastException here.
      return new DialogWifiCredentialsBinding((LinearLayout) rootView, btnCancel, btnChooseWifi,
          btnRefreshWifi, btnSend, etWifiPassword, etWifiSSID, tvWifiScanStatus);
    }
    // Reached only through a break. getResourceName gives the full name, so a missing btnSend
    // produces a message ending in "id/btnSend".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
