/*
 * Binds the sensor card layout to typed view references, including a line chart from the charting
 * library. inflate creates R.layout.item_sensor and passes its root to bind. bind looks up nine
 * children and returns a binding only when each is found. The root is treated as a CardView and
 * returned by getRoot. Fields are final, so the binding stays tied to the view tree it was built
 * from. A missing ID ends in an exception that names the first view not found.
 */
package com.velleno.iot.databinding;

import android.annotation.SuppressLint;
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
import com.github.mikephil.charting.charts.LineChart;

public final class ItemSensorBinding implements ViewBinding {
    /**
     * Same object that bind received, cast to CardView, and returned by getRoot.
     */
    @NonNull
    private final CardView rootView;

    @NonNull
    public final TextView avgValue;

    @NonNull
    public final LineChart chart;

    @NonNull
    public final TextView maxValue;

    @NonNull
    public final TextView minValue;

    @NonNull
    public final ImageView sensorIcon;

    @NonNull
    public final TextView sensorId;

    @NonNull
    public final TextView sensorName;

    @NonNull
    public final TextView sensorValue;

    @NonNull
    public final TextView timestamp;

    @SuppressLint("WrongViewCast")
    private ItemSensorBinding(@NonNull CardView rootView, @NonNull TextView avgValue, @NonNull LineChart chart,
            @NonNull TextView maxValue, @NonNull TextView minValue, @NonNull ImageView sensorIcon,
            @NonNull TextView sensorId, @NonNull TextView sensorName, @NonNull TextView sensorValue,
            @NonNull TextView timestamp) {
        this.rootView = rootView;
        this.avgValue = avgValue;
        this.chart = chart;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.sensorIcon = sensorIcon;
        this.sensorId = sensorId;
        this.sensorName = sensorName;
        this.sensorValue = sensorValue;
        this.timestamp = timestamp;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and without attaching the view.
     */
    @NonNull
    public static ItemSensorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates detached so the result is the card root. A non-null parent still supplies
     * layout params, and attachToParent then adds the card with addView, which needs parent to be
     * non-null.
     */
    @NonNull
    public static ItemSensorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_sensor, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks children in a fixed order and leaves the labeled block at the first null. For
     * example, if chart is missing, avgValue is found first, id becomes R.id.chart, and the
     * exception reports that name.
     */
    @NonNull
    public static ItemSensorBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then holds that view's ID.
        int id;
        missingId: {
            id = R.id.avgValue;
            TextView avgValue = ViewBindings.findChildViewById(rootView, id);
            if (avgValue == null) {
                break missingId;
            }

            // The lookup is typed as LineChart, so the view with this ID in the layout must be
            // that chart class.
            id = R.id.chart;
            LineChart chart = ViewBindings.findChildViewById(rootView, id);
            if (chart == null) {
                break missingId;
            }

            id = R.id.maxValue;
            TextView maxValue = ViewBindings.findChildViewById(rootView, id);
            if (maxValue == null) {
                break missingId;
            }

            id = R.id.minValue;
            TextView minValue = ViewBindings.findChildViewById(rootView, id);
            if (minValue == null) {
                break missingId;
            }

            id = R.id.sensorIcon;
            ImageView sensorIcon = ViewBindings.findChildViewById(rootView, id);
            if (sensorIcon == null) {
                break missingId;
            }

            id = R.id.sensorId;
            TextView sensorId = ViewBindings.findChildViewById(rootView, id);
            if (sensorId == null) {
                break missingId;
            }

            id = R.id.sensorName;
            TextView sensorName = ViewBindings.findChildViewById(rootView, id);
            if (sensorName == null) {
                break missingId;
            }

            id = R.id.sensorValue;
            TextView sensorValue = ViewBindings.findChildViewById(rootView, id);
            if (sensorValue == null) {
                break missingId;
            }

            id = R.id.timestamp;
            TextView timestamp = ViewBindings.findChildViewById(rootView, id);
            if (timestamp == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout root is not a CardView.
            return new ItemSensorBinding((CardView) rootView, avgValue, chart, maxValue, minValue, sensorIcon, sensorId,
                    sensorName, sensorValue, timestamp);
        }
        // Only reached by a break, with id holding the ID of the view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
