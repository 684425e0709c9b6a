/*
 * Platform-neutral GATT characteristic: UUID, property bits, descriptors, and a value that can be
 * set as raw bytes or as a formatted integer at an offset.
 */
package com.miletor.shared.equipment.hw.ble;

import java.util.UUID;

public interface BluetoothGattCharacteristic {

    /**
     * Test the notify bit as (getProperties() & 16) != 0.
     */
    int PROPERTY_NOTIFY = 16;
    int FORMAT_UINT8 = 17;

    BluetoothGattDescriptor getDescriptor(UUID uuid);

    byte[] getValue();

    byte[] getValueAsByteArray();

    boolean setValue(int value, int formatType, int offset);

    UUID getUuid();

    int getProperties();

    boolean setValue(byte[] value);
}
