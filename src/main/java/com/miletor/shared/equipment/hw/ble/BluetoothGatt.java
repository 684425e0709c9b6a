/*
 * Platform-neutral GATT client for one device: service, characteristic and descriptor discovery,
 * reads, writes, notification setup, MTU and connection-priority requests, RSSI reads, disconnect
 * and close.
 */
package com.miletor.shared.equipment.hw.ble;

import java.util.List;
import java.util.UUID;

public interface BluetoothGatt {

    /**
     * Values passed to requestConnectionPriority: 0 balanced, 1 high, 2 low power.
     */
    int CONNECTION_PRIORITY_BALANCED = 0;
    int CONNECTION_PRIORITY_HIGH = 1;
    int CONNECTION_PRIORITY_LOW_POWER = 2;

    /**
     * Status codes for GATT results: 0 success, 2 no permission, 133 timeout, and 0x101 (257)
     * general failure.
     */
    int GATT_FAILURE = 0x101;
    int GATT_SUCCESS = 0;
    int GATT_NO_PERMISSION = 2;
    int GATT_TIMEOUT = 133;

    /**
     * Shared prefix string for restoration identifiers, so every user of it builds them the same
     * way.
     */
    String RESTORATION_PREFIX = "com.miletor.shared.ios.centralmanager-";

    BluetoothGattService getService(UUID uuid);

    boolean readCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic);

    boolean readDescriptor(BluetoothGattDescriptor bluetoothGattDescriptor);

    void close();
    boolean requestConnectionPriority(int priority);

    /**
     * The UUID argument narrows descriptor discovery to one descriptor of the given
     * characteristic.
     */
    boolean discoverDescriptors(BluetoothGattCharacteristic characteristic, UUID uuid);

    boolean writeDescriptor(BluetoothGattDescriptor descriptor);

    int getState();

    boolean writeCharacteristic(BluetoothGattCharacteristic characteristic);

    List<BluetoothGattService> getServices();

    boolean readRemoteRssi();

    /**
     * This overload narrows discovery to one characteristic UUID, and the overload taking a list
     * narrows it to several.
     */
    boolean discoverCharacteristics(BluetoothGattService service, UUID uuid);

    boolean discoverServices();

    BluetoothDevice getDevice();

    boolean discoverCharacteristics(BluetoothGattService service, List<UUID> uuid);

    boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled);

    boolean requestMtu(int mtu);

    void disconnect();
}
