/*
 * Wraps a platform GATT characteristic for the shared interface, passing properties, UUID and
 * value reads and writes directly to it. getCharacteristic hands the platform object back to
 * AndroidBluetoothGatt, which unwraps it for every read, write and notification call.
 */
package com.miletor.shared.equipment.model.android;

import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattDescriptor;

import java.util.UUID;

public class AndroidBluetoothGattCharacteristic implements BluetoothGattCharacteristic {
    private final android.bluetooth.BluetoothGattCharacteristic characteristic;

    public AndroidBluetoothGattCharacteristic(android.bluetooth.BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    @Override
    public BluetoothGattDescriptor getDescriptor(UUID uuid) {
        // Returns null when the platform has no descriptor for this UUID.
        android.bluetooth.BluetoothGattDescriptor descriptor = this.characteristic.getDescriptor(uuid);
        if (descriptor == null) {
            return null;
        }
        // The descriptor wrapper keeps this wrapper as its characteristic, so getCharacteristic on
        // it returns this same object.
        return new AndroidBluetoothGattDescriptor(descriptor, this);
    }

    @Override
    public int getProperties() {
        return characteristic.getProperties();
    }

    @Override
    public byte[] getValue() {
        return characteristic.getValue();
    }

    @Override
    public byte[] getValueAsByteArray() {
        // Identical to getValue; both return what the platform characteristic returns.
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
