/*
 * Adapts a platform Bluetooth device to the shared BluetoothDevice interface, passing address and
 * name straight through. When built with or given an AndroidBallMode, the outcome of
 * openL2CAPChannel goes to that ball mode instead of back to the caller.
 */
package com.miletor.shared.equipment.model.android;

import com.miletor.shared.equipment.hw.ble.BluetoothDevice;

import java.io.IOException;

public class AndroidBluetoothDevice implements BluetoothDevice {
    private static final String TAG = "AndroidBluetoothDevice";
    private final android.bluetooth.BluetoothDevice device;
    private AndroidBallMode delegate;
    /**
     * Holds the most recently opened channel, kept even when connecting it failed.
     */
    private AndroidL2CAPChannel channel;

    public AndroidBluetoothDevice(android.bluetooth.BluetoothDevice device) {
        this.device = device;
    }

    public AndroidBluetoothDevice(android.bluetooth.BluetoothDevice device, AndroidBallMode androidBallMode) {
        this.device = device;
        this.delegate = androidBallMode;
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    public android.bluetooth.BluetoothDevice getDevice() {
        return device;
    }


    @Override
    public String getName() {
        return device.getName();
    }

    public void setDelegate(AndroidBallMode abmd) {
        delegate = abmd;
    }

    /**
     * createInsecureL2capChannel needs API 29. An IOException while creating the channel reaches
     * the caller. A failed connect is reported through the delegate when one is set, and otherwise
     * reaches the caller.
     */
    @Override
    public void openL2CAPChannel(int psm) throws IOException {
        channel =
                new AndroidL2CAPChannel(psm, device.createInsecureL2capChannel(psm));
        try {
            channel.connect();
            if (delegate != null) {
                // A hash code of 0 tells the ball mode the channel connected; on failure the
                // device's own hash code is passed with the unconnected channel.
                delegate.onOpenL2CAPChannel(this, channel, 0);
            }
        } catch (IOException e) {
            if (delegate != null) {
                delegate.onOpenL2CAPChannel(this, channel, this.hashCode());
            } else {
                throw e;
            }
        }
    }
}
