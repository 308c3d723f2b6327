/*
 * Binds the profile card layout to typed view references. Both inflate overloads inflate
 * R.layout.item_profile and pass the root to bind. bind finds ten children, two buttons, five text
 * views, two images and a LinearLayout for tags, and creates the binding only when all are
 * present. The root must be a CardView and is returned by getRoot. Every field is final and
 * public, so callers read views straight from the binding after bind succeeds. A layout lacking
 * any ID stops with an exception naming the first missing view.
 */
package com.velleno.iot.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velleno.iot.R;
import com.google.android.material.button.MaterialButton;

public final class ItemProfileBinding implements ViewBinding {
    /**
     * The root passed to bind, stored as CardView and exposed only through getRoot.
     */
    @NonNull
    private final CardView rootView;

    @NonNull
    public final MaterialButton btnApply;

    @NonNull
    public final MaterialButton btnEdit;

    @NonNull
    public final TextView buttonCount;

    @NonNull
    public final TextView profileDescription;

    @NonNull
    public final ImageView profileIcon;

    @NonNull
    public final TextView profileName;

    @NonNull
    public final TextView profileVersion;

    @NonNull
    public final TextView sensorCount;

    @NonNull
    public final ImageView statusIcon;

    @NonNull
    public final LinearLayout tagsContainer;

    /**
     * Private, so bind is the only way to build an instance, and it runs only after every lookup
     * returned a view.
     */
    @SuppressLint("WrongViewCast")
    private ItemProfileBinding(@NonNull CardView rootView, @NonNull MaterialButton btnApply,
            @NonNull MaterialButton btnEdit, @NonNull TextView buttonCount, @NonNull TextView profileDescription,
            @NonNull ImageView profileIcon, @NonNull TextView profileName, @NonNull TextView profileVersion,
            @NonNull TextView sensorCount, @NonNull ImageView statusIcon, @NonNull LinearLayout tagsContainer) {
        this.rootView = rootView;
        this.btnApply = btnApply;
        this.btnEdit = btnEdit;
        this.buttonCount = buttonCount;
        this.profileDescription = profileDescription;
        this.profileIcon = profileIcon;
        this.profileName = profileName;
        this.profileVersion = profileVersion;
        this.sensorCount = sensorCount;
        this.statusIcon = statusIcon;
        this.tagsContainer = tagsContainer;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    /**
     * Has the same effect as calling the three-argument form with a null parent and false. The
     * card is neither given parent layout params nor attached.
     */
    @NonNull
    public static ItemProfileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent is used only for layout params during inflation. Attaching is a separate addView
     * step, so the method always returns the card root rather than the parent. A true
     * attachToParent with a null parent fails on addView.
     */
    @NonNull
    public static ItemProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_profile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Runs the lookups in declaration order and breaks out at the first null. For example, with
     * profileName missing, the five earlier lookups succeed and id ends as R.id.profileName. Later
     * views are never searched, so only one missing ID is ever reported.
     */
    @NonNull
    public static ItemProfileBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then holds that view's ID.
        int id;
        missingId: {
            id = R.id.btnApply;
            MaterialButton btnApply = ViewBindings.findChildViewById(rootView, id);
            if (btnApply == null) {
                break missingId;
            }

            id = R.id.btnEdit;
            MaterialButton btnEdit = ViewBindings.findChildViewById(rootView, id);
            if (btnEdit == null) {
                break missingId;
            }

            id = R.id.buttonCount;
            TextView buttonCount = ViewBindings.findChildViewById(rootView, id);
            if (buttonCount == null) {
                break missingId;
            }

            id = R.id.profileDescription;
            TextView profileDescription = ViewBindings.findChildViewById(rootView, id);
            if (profileDescription == null) {
                break missingId;
            }

            id = R.id.profileIcon;
            ImageView profileIcon = ViewBindings.findChildViewById(rootView, id);
            if (profileIcon == null) {
                break missingId;
            }

            id = R.id.profileName;
            TextView profileName = ViewBindings.findChildViewById(rootView, id);
            if (profileName == null) {
                break missingId;
            }

            id = R.id.profileVersion;
            TextView profileVersion = ViewBindings.findChildViewById(rootView, id);
            if (profileVersion == null) {
                break missingId;
            }

            id = R.id.sensorCount;
            TextView sensorCount = ViewBindings.findChildViewById(rootView, id);
            if (sensorCount == null) {
                break missingId;
            }

            id = R.id.statusIcon;
            ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
            if (statusIcon == null) {
                break missingId;
            }

            // tagsContainer is typed as LinearLayout, so the layout must declare this ID on a
            // LinearLayout or subclass of it for the typed lookup to hold.
            id = R.id.tagsContainer;
            LinearLayout tagsContainer = ViewBindings.findChildViewById(rootView, id);
            if (tagsContainer == null) {
                break missingId;
            }

            // Casting rootView to CardView throws ClassCastException when the layout root is some
            // other view type.
            return new ItemProfileBinding((CardView) rootView, btnApply, btnEdit, buttonCount, profileDescription,
                    profileIcon, profileName, profileVersion, sensorCount, statusIcon, tagsContainer);
        }
        // Runs only after a break. id still holds the failed lookup's ID, which is converted to
        // its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
