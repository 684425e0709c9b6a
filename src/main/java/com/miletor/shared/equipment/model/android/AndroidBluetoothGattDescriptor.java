/*
 * Wraps a platform GATT descriptor together with the wrapper of its characteristic, and translates
 * the shared notification-enable value into the platform's constant when a value is set.
 */
package com.miletor.shared.equipment.model.android;

import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattDescriptor;

import java.util.Arrays;
import java.util.UUID;

public class AndroidBluetoothGattDescriptor implements BluetoothGattDescriptor {
    private final android.bluetooth.BluetoothGattDescriptor descriptor;
    private final AndroidBluetoothGattCharacteristic characteristic;

    public AndroidBluetoothGattDescriptor(
            android.bluetooth.BluetoothGattDescriptor descriptor,
            AndroidBluetoothGattCharacteristic characteristic) {
        this.descriptor = descriptor;
        this.characteristic = characteristic;
    }

    @Override
    public boolean setValue(byte[] value) {
        // Compared by content, so any array equal to the shared ENABLE_NOTIFICATION_VALUE is
        // replaced by the platform's array; other values pass through unchanged.
        if (Arrays.equals(value, ENABLE_NOTIFICATION_VALUE)) {
            value = android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        }
        return descriptor.setValue(value);
    }

    @Override
    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public android.bluetooth.BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public UUID getUuid() {
        return descriptor.getUuid();
    }
}
