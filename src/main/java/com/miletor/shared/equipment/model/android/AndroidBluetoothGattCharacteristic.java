package com.miletor.shared.equipment.model.android;

import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Thin wrapper that holds the platform characteristic itself, so setValue changes the platform
 * object directly.
 */
public class AndroidBluetoothGattCharacteristic implements BluetoothGattCharacteristic {
    private final android.bluetooth.BluetoothGattCharacteristic characteristic;

    public AndroidBluetoothGattCharacteristic(android.bluetooth.BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    @Override
    public BluetoothGattDescriptor getDescriptor(UUID uuid) {
        // Wraps the result even when the platform returns no descriptor for this UUID.
        return new AndroidBluetoothGattDescriptor(this.characteristic.getDescriptor(uuid), this);
    }

    @Override
    public int getProperties() {
        return characteristic.getProperties();
    }

    @Override
    public byte[] getValue() {
        return characteristic.getValue();
    }

    /**
     * Returns the same value as getValue.
     */
    @Override
    public byte[] getValueAsByteArray() {
        return characteristic.getValue();
    }

    @Override
    public UUID getUuid() {
        return characteristic.getUuid();
    }

    @Override
    public boolean setValue(int value, int formatType, int offset) {
        return characteristic.setValue(value, formatType, offset);
    }

    @Override
    public boolean setValue(byte[] value) {
        return characteristic.setValue(value);
    }

    public android.bluetooth.BluetoothGattCharacteristic getCharacteristic() {
        return this.characteristic;
    }
}
