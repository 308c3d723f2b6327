/*
 * Holds typed references to the views of the activity_login layout so callers avoid repeated id
 * lookups. Both inflate variants end in bind, which looks up seven required children by id in a
 * fixed order and fails at the first one absent. getRoot returns the RelativeLayout that bind
 * received, which the caller then sets as content or adds to a container.
 */
package com.velleno.iot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velleno.iot.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText etxtEmail;

  @NonNull
  public final EditText etxtPassword;

  @NonNull
  public final TextView forgotPasswordBtn;

  @NonNull
  public final LinearLayout layout1;

  @NonNull
  public final TextView registerAccountBtn;

  @NonNull
  public final TextView txtLogin;

  @NonNull
  public final TextView verifyEmailBtn;

  private ActivityLoginBinding(@NonNull RelativeLayout rootView, @NonNull EditText etxtEmail,
      @NonNull EditText etxtPassword, @NonNull TextView forgotPasswordBtn,
      @NonNull LinearLayout layout1, @NonNull TextView registerAccountBtn,
      @NonNull TextView txtLogin, @NonNull TextView verifyEmailBtn) {
    this.rootView = rootView;
    this.etxtEmail = etxtEmail;
    this.etxtPassword = etxtPassword;
    this.forgotPasswordBtn = forgotPasswordBtn;
    this.layout1 = layout1;
    this.registerAccountBtn = registerAccountBtn;
    this.txtLogin = txtLogin;
    this.verifyEmailBtn = verifyEmailBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root's layout parameters are not taken from
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root.
    // attachToRoot is false here because the root is added by the next step instead.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup sets id first, so a break out of this block leaves id naming the view that was
    // not found.
    missingId: {
      id = R.id.etxt_email;
      EditText etxtEmail = ViewBindings.findChildViewById(rootView, id);
      if (etxtEmail == null) {
        break missingId;
      }

      id = R.id.etxt_password;
      EditText etxtPassword = ViewBindings.findChildViewById(rootView, id);
      if (etxtPassword == null) {
        break missingId;
      }

      id = R.id.forgotPasswordBtn;
      TextView forgotPasswordBtn = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordBtn == null) {
        break missingId;
      }

      id = R.id.layout1;
      LinearLayout layout1 = ViewBindings.findChildViewById(rootView, id);
      if (layout1 == null) {
        break missingId;
      }

      id = R.id.registerAccountBtn;
      TextView registerAccountBtn = ViewBindings.findChildViewById(rootView, id);
      if (registerAccountBtn == null) {
        break missingId;
      }

      id = R.id.txt_login;
      TextView txtLogin = ViewBindings.findChildViewById(rootView, id);
      if (txtLogin == null) {
        break missingId;
      }

      id = R.id.verifyEmailBtn;
      TextView verifyEmailBtn = ViewBindings.findChildViewById(rootView, id);
      if (verifyEmailBtn == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout, and any other root type throws
      // ClassCastException here.
      return new ActivityLoginBinding((RelativeLayout) rootView, etxtEmail, etxtPassword,
          forgotPasswordBtn, layout1, registerAccountBtn, txtLogin, verifyEmailBtn);
    }
    // Reached only through a break. getResourceName yields the full name, so a missing
    // etxt_password gives a message ending in "id/etxt_password".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
