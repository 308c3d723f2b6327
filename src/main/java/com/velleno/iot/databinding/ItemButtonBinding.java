/*
 * Holds typed references to the ten views of the item_button layout under a CardView root. These
 * are a control button, an on/off switch, an icon, a plain view for state, and text views for
 * name, id, type, action, state and time. Both inflate variants end in bind, which looks up each
 * required child by id in a fixed order and fails at the first one absent. getRoot returns the
 * card for the caller to place in a parent.
 */
package com.velleno.iot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velleno.iot.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ItemButtonBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnControl;

  @NonNull
  public final TextView buttonAction;

  @NonNull
  public final ImageView buttonIcon;

  @NonNull
  public final TextView buttonId;

  @NonNull
  public final TextView buttonName;

  @NonNull
  public final SwitchMaterial buttonSwitch;

  @NonNull
  public final TextView buttonType;

  /**
   * Typed only as View, so callers can change generic properties such as background or visibility
   * but no widget-specific API.
   */
  @NonNull
  public final View stateIndicator;

  @NonNull
  public final TextView stateText;

  @NonNull
  public final TextView timestamp;

  private ItemButtonBinding(@NonNull CardView rootView, @NonNull MaterialButton btnControl,
      @NonNull TextView buttonAction, @NonNull ImageView buttonIcon, @NonNull TextView buttonId,
      @NonNull TextView buttonName, @NonNull SwitchMaterial buttonSwitch,
      @NonNull TextView buttonType, @NonNull View stateIndicator, @NonNull TextView stateText,
      @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.btnControl = btnControl;
    this.buttonAction = buttonAction;
    this.buttonIcon = buttonIcon;
    this.buttonId = buttonId;
    this.buttonName = buttonName;
    this.buttonSwitch = buttonSwitch;
    this.buttonType = buttonType;
    this.stateIndicator = stateIndicator;
    this.stateText = stateText;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the card's layout parameters are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the card from the
    // parent's type. The card itself is added only in the next step.
    View root = inflater.inflate(R.layout.item_button, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemButtonBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup assigns id before searching, so a break leaves id naming the first absent view
    // in the order below.
    missingId: {
      id = R.id.btnControl;
      MaterialButton btnControl = ViewBindings.findChildViewById(rootView, id);
      if (btnControl == null) {
        break missingId;
      }

      id = R.id.buttonAction;
      TextView buttonAction = ViewBindings.findChildViewById(rootView, id);
      if (buttonAction == null) {
        break missingId;
      }

      id = R.id.buttonIcon;
      ImageView buttonIcon = ViewBindings.findChildViewById(rootView, id);
      if (buttonIcon == null) {
        break missingId;
      }

      id = R.id.buttonId;
      TextView buttonId = ViewBindings.findChildViewById(rootView, id);
      if (buttonId == null) {
        break missingId;
      }

      id = R.id.buttonName;
      TextView buttonName = ViewBindings.findChildViewById(rootView, id);
      if (buttonName == null) {
        break missingId;
      }

      id = R.id.buttonSwitch;
      SwitchMaterial buttonSwitch = ViewBindings.findChildViewById(rootView, id);
      if (buttonSwitch == null) {
        break missingId;
      }

      id = R.id.buttonType;
      TextView buttonType = ViewBindings.findChildViewById(rootView, id);
      if (buttonType == null) {
        break missingId;
      }

      id = R.id.stateIndicator;
      // Found and stored as a generic View, so any widget type with this id satisfies the binding.
      View stateIndicator = ViewBindings.findChildViewById(rootView, id);
      if (stateIndicator == null) {
        break missingId;
      }

      id = R.id.stateText;
      TextView stateText = ViewBindings.findChildViewById(rootView, id);
      if (stateText == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a CardView, and any other root type throws
      // ClassCastException here.
      return new ItemButtonBinding((CardView) rootView, btnControl, buttonAction, buttonIcon,
          buttonId, buttonName, buttonSwitch, buttonType, stateIndicator, stateText, timestamp);
    }
    // Reached only through a break. getResourceName returns the full name, so a missing timestamp
    // view produces a message ending in "id/timestamp".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
