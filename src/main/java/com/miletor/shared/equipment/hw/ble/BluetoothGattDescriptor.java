/*
 * Platform-neutral GATT descriptor linked to its characteristic; ENABLE_NOTIFICATION_VALUE is one
 * shared array holding the single byte 1.
 */
package com.miletor.shared.equipment.hw.ble;

import java.util.UUID;

public interface BluetoothGattDescriptor {

    byte[] ENABLE_NOTIFICATION_VALUE = new byte[]{1};

    BluetoothGattCharacteristic getCharacteristic();

    boolean setValue(byte[] enableNotificationValue);

    UUID getUuid();

}
