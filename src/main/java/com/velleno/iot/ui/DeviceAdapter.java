/*
 * Binds each scanned ESP in the given list to a row showing its name and address, and wires the
 * row's two buttons. Connect goes to MainActivity.onDeviceSelected, and details opens
 * HardwareActivity with the name as esp_id. The list is held by reference, so the caller's changes
 * show once it notifies the adapter.
 */
package com.velleno.iot.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velleno.iot.HardwareActivity;
import com.velleno.iot.MainActivity;
import com.velleno.iot.databinding.ItemDeviceBinding;
import com.velleno.iot.model.Device;

import java.util.List;

/** The ESPs found by the Bluetooth scan, one item_device row each. */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    private final List<Device> devices;
    private final MainActivity activity;

    public DeviceAdapter(List<Device> devices, MainActivity activity) {
        this.devices = devices;
        this.activity = activity;
    }

    @NonNull @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(ItemDeviceBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Device device = devices.get(position);
        ItemDeviceBinding row = holder.binding;
        row.deviceName.setText(device.getName());
        row.deviceId.setText(device.getAddress());
        // The scan knows no server state, so the row's status views stay hidden.
        row.lastSeen.setVisibility(View.GONE);
        row.statusIcon.setVisibility(View.GONE);
        row.statusText.setVisibility(View.GONE);
        row.progressBar.setVisibility(View.GONE);
        // The listener captures this row's Device, and a recycled row gets a new listener on each
        // bind.
        row.btnConnect.setOnClickListener(v -> activity.onDeviceSelected(device));
        row.btnDetails.setOnClickListener(v -> {
            Intent intent = new Intent(activity, HardwareActivity.class);
            // The advertised name is the id that HardwareActivity receives.
            intent.putExtra("esp_id", device.getName());
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // Counts the shared list at call time, so the row count follows the caller's changes.
        return devices.size();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final ItemDeviceBinding binding;

        ViewHolder(ItemDeviceBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
