package com.miletor.shared.equipment.model.android;

import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Thin wrapper around a platform service; each characteristic is wrapped when it is handed out.
 */
public class AndroidBluetoothGattService implements BluetoothGattService {
    private final android.bluetooth.BluetoothGattService service;

    public AndroidBluetoothGattService(android.bluetooth.BluetoothGattService service) {
        this.service = service;
    }

    /**
     * Null when the service has no characteristic with this UUID.
     */
    @Override
    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        android.bluetooth.BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
        if (c == null) {
            return null;
        }
        return new AndroidBluetoothGattCharacteristic(c);
    }

    /**
     * Adds a local characteristic with no properties or permissions, as a GATT server would.
     */
    @Override
    public BluetoothGattCharacteristic addCharacteristic(UUID uuid) {
        android.bluetooth.BluetoothGattCharacteristic c = new android.bluetooth.BluetoothGattCharacteristic(uuid, 0, 0);
        service.addCharacteristic(c);
        return new AndroidBluetoothGattCharacteristic(c);
    }

    @Override
    public UUID getUUID() {
        return service.getUuid();
    }

    @Override
    public List<BluetoothGattCharacteristic> getCharacteristics() {
        List<BluetoothGattCharacteristic> list = new ArrayList<>();
        for (android.bluetooth.BluetoothGattCharacteristic c : service.getCharacteristics()) {
            list.add(new AndroidBluetoothGattCharacteristic(c));
        }
        return list;
    }

    public android.bluetooth.BluetoothGattService getService() {
        return service;
    }
}
