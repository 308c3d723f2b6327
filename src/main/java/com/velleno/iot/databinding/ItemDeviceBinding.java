/*
 * Binds the device list item layout to typed view references. inflate inflates
 * R.layout.item_device and passes the root to bind, which looks up nine child views by ID and
 * builds the binding only when every one is found. The root must be a CardView, which getRoot
 * returns. All fields are final, so a binding refers to one inflated view tree for its whole life.
 * A layout missing any of these IDs fails at once with an exception that names the first missing
 * one.
 */
package com.velleno.iot.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velleno.iot.R;
import com.google.android.material.button.MaterialButton;

public final class ItemDeviceBinding implements ViewBinding {
    /**
     * Kept private and returned by getRoot; it is the same object bind received, cast to CardView.
     */
    @NonNull
    private final CardView rootView;

    @NonNull
    public final MaterialButton btnConnect;

    @NonNull
    public final MaterialButton btnDetails;

    @NonNull
    public final ImageView deviceIcon;

    @NonNull
    public final TextView deviceId;

    @NonNull
    public final TextView deviceName;

    @NonNull
    public final TextView lastSeen;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final ImageView statusIcon;

    @NonNull
    public final TextView statusText;

    @SuppressLint("WrongViewCast")
    private ItemDeviceBinding(@NonNull CardView rootView, @NonNull MaterialButton btnConnect,
            @NonNull MaterialButton btnDetails, @NonNull ImageView deviceIcon, @NonNull TextView deviceId,
            @NonNull TextView deviceName, @NonNull TextView lastSeen, @NonNull ProgressBar progressBar,
            @NonNull ImageView statusIcon, @NonNull TextView statusText) {
        this.rootView = rootView;
        this.btnConnect = btnConnect;
        this.btnDetails = btnDetails;
        this.deviceIcon = deviceIcon;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.lastSeen = lastSeen;
        this.progressBar = progressBar;
        this.statusIcon = statusIcon;
        this.statusText = statusText;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is not
     * attached anywhere.
     */
    @NonNull
    public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation always passes attachToRoot false and attaches separately, so the returned root is
     * the item view itself, not the parent. Passing parent still lets the inflater build layout
     * params for the item. When attachToParent is true, parent must be non-null, because addView
     * is called on it directly.
     */
    @NonNull
    public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in a fixed order and stops at the first absent one. For
     * example, if deviceIcon is missing, both button lookups succeed, id is left at
     * R.id.deviceIcon, and the exception names that resource.
     */
    @NonNull
    public static ItemDeviceBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then holds that view's ID.
        int id;
        missingId: {
            id = R.id.btnConnect;
            MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
            if (btnConnect == null) {
                break missingId;
            }

            id = R.id.btnDetails;
            MaterialButton btnDetails = ViewBindings.findChildViewById(rootView, id);
            if (btnDetails == null) {
                break missingId;
            }

            id = R.id.deviceIcon;
            ImageView deviceIcon = ViewBindings.findChildViewById(rootView, id);
            if (deviceIcon == null) {
                break missingId;
            }

            id = R.id.deviceId;
            TextView deviceId = ViewBindings.findChildViewById(rootView, id);
            if (deviceId == null) {
                break missingId;
            }

            id = R.id.deviceName;
            TextView deviceName = ViewBindings.findChildViewById(rootView, id);
            if (deviceName == null) {
                break missingId;
            }

            id = R.id.lastSeen;
            TextView lastSeen = ViewBindings.findChildViewById(rootView, id);
            if (lastSeen == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.statusIcon;
            ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
            if (statusIcon == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            // The cast throws ClassCastException when the root is not a CardView, even if all nine
            // children were found.
            return new ItemDeviceBinding((CardView) rootView, btnConnect, btnDetails, deviceIcon, deviceId, deviceName,
                    lastSeen, progressBar, statusIcon, statusText);
        }
        // Reached only through a break. getResourceName turns the numeric ID into its resource
        // name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
