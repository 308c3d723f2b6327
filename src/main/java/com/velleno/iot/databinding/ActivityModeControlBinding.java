/*
 * Holds typed references to the views of the activity_mode_control layout: five buttons and two
 * text views under a LinearLayout root. Both inflate variants end in bind, which looks up each
 * required child by id in a fixed order and fails at the first one absent. getRoot returns the
 * root view bind received, for the caller to set as content or add to a container.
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

public final class ActivityModeControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnMotorMode;

  @NonNull
  public final Button btnOnlineMode;

  @NonNull
  public final Button btnProtectionMode;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final Button btnSetupMode;

  @NonNull
  public final TextView tvCurrentMode;

  @NonNull
  public final TextView tvDeviceStatus;

  private ActivityModeControlBinding(@NonNull LinearLayout rootView, @NonNull Button btnMotorMode,
      @NonNull Button btnOnlineMode, @NonNull Button btnProtectionMode,
      @NonNull Button btnRefresh, @NonNull Button btnSetupMode,
      @NonNull TextView tvCurrentMode, @NonNull TextView tvDeviceStatus) {
    this.rootView = rootView;
    this.btnMotorMode = btnMotorMode;
    this.btnOnlineMode = btnOnlineMode;
    this.btnProtectionMode = btnProtectionMode;
    this.btnRefresh = btnRefresh;
    this.btnSetupMode = btnSetupMode;
    this.tvCurrentMode = tvCurrentMode;
    this.tvDeviceStatus = tvDeviceStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityModeControlBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityModeControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout parameters for the root.
    // Adding it is left to the next step.
    View root = inflater.inflate(R.layout.activity_mode_control, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityModeControlBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup assigns id before searching, so breaking out of this block leaves id holding the
    // first view that was not found.
    missingId: {
      id = R.id.btnMotorMode;
      Button btnMotorMode = ViewBindings.findChildViewById(rootView, id);
      if (btnMotorMode == null) {
        break missingId;
      }

      id = R.id.btnOnlineMode;
      Button btnOnlineMode = ViewBindings.findChildViewById(rootView, id);
      if (btnOnlineMode == null) {
        break missingId;
      }

      id = R.id.btnProtectionMode;
      Button btnProtectionMode = ViewBindings.findChildViewById(rootView, id);
      if (btnProtectionMode == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnSetupMode;
      Button btnSetupMode = ViewBindings.findChildViewById(rootView, id);
      if (btnSetupMode == null) {
        break missingId;
      }

      id = R.id.tvCurrentMode;
      TextView tvCurrentMode = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentMode == null) {
        break missingId;
      }

      id = R.id.tvDeviceStatus;
      TextView tvDeviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceStatus == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout, and a different root type throws
      // ClassCastException here.
      return new ActivityModeControlBinding((LinearLayout) rootView, btnMotorMode, btnOnlineMode,
          btnProtectionMode, btnRefresh, btnSetupMode, tvCurrentMode, tvDeviceStatus);
    }
    // Reached only through a break. If btnRefresh is missing, for example, the message ends in
    // "id/btnRefresh" because getResourceName returns the full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
