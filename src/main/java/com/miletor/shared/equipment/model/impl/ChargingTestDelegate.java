/*
 * Runs a battery check on a ball over GATT and reports each step through updateProgress. After
 * services are found it asks for the battery service's characteristics, then reads three of them
 * in a fixed chain (level, level status, energy status), with each successful read callback
 * starting the next read and the last one disconnecting the ball. The results go into public int
 * fields, which stay at Integer.MIN_VALUE if the chain stops early. Progress stages map to a
 * fraction by ordinal, and a disconnect report moves progress to DONE.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;
import com.miletor.shared.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class ChargingTestDelegate extends AbstractBallModeDelegate {

    private enum Progress {
        CONNECTED,
        SERVICE_DISCOVERED,
        CHAR_DISCOVER_BEGIN,
        CHAR_DISCOVER_END,
        CHARGING_TEST_BEGIN,
        CHARGING_TEST_END,
        DISCONNECTING,
        DONE;

        float getProgress() {
            // The stage number plus one, divided by the eight stages: CONNECTED gives 1/8 = 0.125
            // and DONE gives 8/8 = 1.0.
            return (float) (getStage() + 1) / stages();
        }

        int getStage() {
            return ordinal();
        }

        int stages() {
            return values().length;
        }
    }

    /**
     * These are 16-bit ids placed in the standard Bluetooth base UUID.
     */
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_STATUS_CHARACTERISTIC = UUID.fromString("00002bed-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_ENERGY_STATUS_CHARACTERISTIC = UUID.fromString("00002bf0-0000-1000-8000-00805f9b34fb");

    /**
     * These belong to each instance and are cleared before every characteristic discovery.
     */
    private BluetoothGattCharacteristic batteryLevelHandle;
    private BluetoothGattCharacteristic batteryLevelStatusHandle;
    private BluetoothGattCharacteristic batteryEnergyStatusHandle;

    private static final String TAG = ChargingTestDelegate.class.getSimpleName();

    /**
     * Integer.MIN_VALUE marks a value that has not been read yet.
     */
    public int batteryLevelResult = Integer.MIN_VALUE;
    public int batteryLevelStatusResult = Integer.MIN_VALUE;
    public int batteryEnergyStatusResult = Integer.MIN_VALUE;

    public ChargingTestDelegate(AbstractBall ball) {
        super(ball, 12);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.debug(TAG, "onCharacteristicChanged: " + Arrays.toString(characteristic.getValue()));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC)) {
                final byte[] value = characteristic.getValue();
                // Masking reads the byte as unsigned, so 0xFF gives 255 rather than -1.
                batteryLevelResult = value[0] & 0xFF;
                Log.debug(TAG, "Read characteristic " + BATTERY_LEVEL_CHARACTERISTIC + " successfully, result: " + batteryLevelResult);
                // Chains to the next read; this relies on the handle found during characteristic
                // discovery.
                gatt.readCharacteristic(batteryLevelStatusHandle);
            } else if (characteristic.getUuid().equals(BATTERY_LEVEL_STATUS_CHARACTERISTIC)) {
                final byte[] value = characteristic.getValue();
                // Builds a little-endian 24-bit value from the first three bytes, so 0x01 0x02
                // 0x03 gives 0x030201 = 197121; the value needs at least three bytes.
                batteryLevelStatusResult = (value[0] & 0xFF) | (value[1] & 0xFF) << 8 | (value[2] & 0xFF) << 16;
                Log.debug(TAG, "Read characteristic " + BATTERY_LEVEL_STATUS_CHARACTERISTIC + " successfully, result: " + batteryLevelStatusResult);
                gatt.readCharacteristic(batteryEnergyStatusHandle);
            } else if (characteristic.getUuid().equals(BATTERY_ENERGY_STATUS_CHARACTERISTIC)) {
                final byte[] value = characteristic.getValue();

                // The test is reported as ended before the last value is decoded, and
                // DISCONNECTING follows right after.
                updateProgress(Progress.CHARGING_TEST_END);

                batteryEnergyStatusResult = (value[0] & 0xFF) | (value[1] & 0xFF) << 8 | (value[2] & 0xFF) << 16;
                Log.debug(TAG, "Read characteristic " + BATTERY_ENERGY_STATUS_CHARACTERISTIC + " successfully, result: " + batteryEnergyStatusResult);
                updateProgress(Progress.DISCONNECTING);
                // When the ball then reports state 0, onConnectionStateChange moves progress to
                // DONE.
                getBall().disconnect();
            }
        } else {
            Log.error(TAG, "onCharacteristicRead: disconnected");
        }
    }

    @Override
    public boolean onCharacteristicsDiscovered(BluetoothGatt gatt, BluetoothGattService service, int status) {
        super.onCharacteristicsDiscovered(gatt, service, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.debug(TAG, "Iterating through service characteristics");
            updateProgress(Progress.CHAR_DISCOVER_BEGIN);
            // Clearing the handles keeps handles from an earlier discovery from passing the check
            // below.
            batteryLevelHandle = null;
            batteryLevelStatusHandle = null;
            batteryEnergyStatusHandle = null;
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC)) {
                    Log.debug(TAG, "Found characteristic " + BATTERY_LEVEL_CHARACTERISTIC);
                    batteryLevelHandle = characteristic;
                } else if (characteristic.getUuid().equals(BATTERY_LEVEL_STATUS_CHARACTERISTIC)) {
                    Log.debug(TAG, "Found characteristic " + BATTERY_LEVEL_STATUS_CHARACTERISTIC);
                    batteryLevelStatusHandle = characteristic;
                } else if (characteristic.getUuid().equals(BATTERY_ENERGY_STATUS_CHARACTERISTIC)) {
                    Log.debug(TAG, "Found characteristic " + BATTERY_ENERGY_STATUS_CHARACTERISTIC);
                    batteryEnergyStatusHandle = characteristic;
                }
            }

            // All three characteristics must be present; otherwise the GATT is closed, no read
            // starts, and false is returned.
            if (batteryLevelHandle != null && batteryLevelStatusHandle != null && batteryEnergyStatusHandle != null) {
                updateProgress(Progress.CHARGING_TEST_BEGIN);
                // Returns whether the first read in the chain could be started.
                return gatt.readCharacteristic(batteryLevelHandle);
            } else {
                gatt.close();
            }
        } else {
            Log.error(TAG, "onCharacteristicsDiscovered: disconnected");
        }
        return false;
    }

    @Override
    public int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        int r = super.onConnectionStateChange(gatt, status, newState);
        // Only states 2 and 0 change progress; any other state just passes on the result from
        // super.
        switch (newState) {
            case 2: // connected
                updateProgress(Progress.CONNECTED);
                break;
            case 0: // disconnected
                updateProgress(Progress.DONE);
                break;
        }
        return r;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Stores the battery service in the inherited field before characteristic discovery is
            // requested for the three ids.
            service = gatt.getService(BATTERY_SERVICE);
            Log.debug(TAG, "onServicesDiscovered found service " + service);
            updateProgress(Progress.SERVICE_DISCOVERED);
            gatt.discoverCharacteristics(service, Arrays.asList(BATTERY_LEVEL_CHARACTERISTIC, BATTERY_LEVEL_STATUS_CHARACTERISTIC, BATTERY_ENERGY_STATUS_CHARACTERISTIC));
        } else {
            Log.error(TAG, "onServicesDiscovered: disconnected");
        }
    }

    private void updateProgress(Progress progress) {
        super.updateProgress(progress.getProgress(), progress.getStage());
    }

    @Override
    public int getTimeoutLimit() {
        return 10000;
    }
}
