/*
 * Platform-neutral GATT service that exposes its UUID and characteristics, with lookup by UUID and
 * addCharacteristic for creating one.
 */
package com.miletor.shared.equipment.hw.ble;

import java.util.List;
import java.util.UUID;

public interface BluetoothGattService {

    BluetoothGattCharacteristic getCharacteristic(UUID uuid);

    BluetoothGattCharacteristic addCharacteristic(UUID uuid);

    UUID getUUID();

    List<BluetoothGattCharacteristic> getCharacteristics();
}
