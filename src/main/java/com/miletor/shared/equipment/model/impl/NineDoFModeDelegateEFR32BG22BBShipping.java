/*
 * Puts the device into shipping mode by writing the byte 1 to one characteristic of the
 * configuration service. After services are discovered, it reports the connection and requests
 * only that characteristic. Characteristic discovery then stores the handle and issues the write.
 * A successful write reports the disconnecting stage, and the final stage is reported when the
 * connection state drops to 0. Stage fractions come from the Progress enum.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattDescriptor;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;
import com.miletor.shared.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class NineDoFModeDelegateEFR32BG22BBShipping extends AbstractBallModeDelegate {

    private static final String TAG = NineDoFModeDelegateEFR32BG22BBShipping.class.getSimpleName();

    public static final UUID SPORTIQ_CONFIGURATION_SERVICE = UUID.fromString("c891a05e-7148-45a5-8db8-7b434402333a");
    public static final UUID SPORTIQ_SHIPPING_MODE = UUID.fromString("731e5be8-a88d-4ac6-8fbf-2d5d8f8b5dba");

    /**
     * Static, so every instance shares it; getTimeoutLimit returns it.
     */
    public static int connectionTimeout = 240000; // 4 minutes in milliseconds

    protected BluetoothGattService configurationService;
    /**
     * Not cleared before discovery, so it keeps any handle set by an earlier discovery on this
     * instance.
     */
    public BluetoothGattCharacteristic shippingModeHandle;

    public NineDoFModeDelegateEFR32BG22BBShipping() {
        super(-1);
    }
    public NineDoFModeDelegateEFR32BG22BBShipping(AbstractBall aBall) {
        super(aBall, -1);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if(characteristic  == null){
            Log.debug(TAG, "Characteristic is null, ignoring");
            return;
        }
        Log.debug(TAG, "Notification from characteristic " + characteristic.getUuid().toString() + " ignoring");
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicRead: disconnected: " + status);
            return;
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicWrite: disconnected: " + status);
            return;
        }

        if(characteristic.getUuid().equals(SPORTIQ_SHIPPING_MODE)) {
            Log.debug(TAG, "Wrote shipping mode characteristic");
            updateProgress(Progress.DISCONNECTING);
        }
    }

    @Override
    public boolean onCharacteristicsDiscovered(BluetoothGatt gatt, BluetoothGattService service, int status) {
        super.onCharacteristicsDiscovered(gatt, service, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicsDiscovered: disconnected: " + status);
            return false;
        }
        Log.debug(TAG, "iterating thru service " + service + " characteristics");
        // A null service disconnects instead of writing.
        if(service == null){
            Log.warn(TAG, "Service is null, closing connection, status: " + status);
            gatt.disconnect();
            return false;
        }
        updateProgress(Progress.CHAR_DISCOVER_BEGIN);
        // Only the configuration service is scanned; for any other service the handle keeps its
        // earlier value.
        if(SPORTIQ_CONFIGURATION_SERVICE.equals(service.getUUID())) {
            Log.debug(TAG, "Found configuration service characteristics");
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Log.debug(TAG, "Found characteristic " + characteristic);
                if (characteristic.getUuid().equals(SPORTIQ_SHIPPING_MODE)) {
                    Log.debug(TAG, "onCharacteristicsDiscovered: shipping mode characteristic");
                    shippingModeHandle = characteristic;
                }
            }
        }

        updateProgress(Progress.CHAR_DISCOVER_END);

        // Returns whether the write was started; its outcome arrives in onCharacteristicWrite.
        if (shippingModeHandle != null) {
            shippingModeHandle.setValue(new byte[]{1});
            return gatt.writeCharacteristic(shippingModeHandle);
        }

        return false;
    }

    @Override
    public int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        int result = super.onConnectionStateChange(gatt, status, newState);
        switch(newState) {
            // newState 2 reports CONNECTED; onServicesDiscovered reports the same stage again.
            case 2: {
                updateProgress(Progress.CONNECTED);
                break;
            }
            // newState 0 reports DONE, the last stage.
            case 0: {
                updateProgress(Progress.DONE);
                break;
            }
        }
        return result;
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onDescriptorWrite: disconnected: " + status);
        }
    }

    @Override
    public boolean onDescriptorsDiscovered(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onDescriptorsDiscovered(gatt, characteristic, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onDescriptorsDiscovered: disconnected: " + status);
            return false;
        }

        return false;    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onServicesDiscovered: disconnected: " + status);
            return;
        }

        // Reported here as well as on the state change, so this stage can appear twice.
        updateProgress(Progress.CONNECTED);

        getBall().didConnect(0L);
        updateProgress(Progress.SERVICES_DISCOVERED);
        BluetoothGattService service = gatt.getService(SPORTIQ_CONFIGURATION_SERVICE);
        // If the service is absent, no characteristic discovery is requested and no write follows.
        if (service != null) {
            Log.debug(TAG, "Found config service, discovering characteristics");

            gatt.discoverCharacteristics(service, Arrays.asList(SPORTIQ_SHIPPING_MODE));
        }
    }

    /**
     * With six stages, CONNECTED is 1/6 ≈ 0.167, DISCONNECTING is 5/6 ≈ 0.833 and DONE is 1.0.
     */
    protected void updateProgress(Progress prog) {
        float tmp = prog.getProgress();
        Log.debug(TAG, "prog: " + tmp);
        super.updateProgress(tmp, prog.getStage());
    }

    /**
     * The ordinal is the stage number, so the order of entries fixes each fraction.
     */
    protected enum Progress {
        CONNECTED,
        SERVICES_DISCOVERED,
        CHAR_DISCOVER_BEGIN,
        CHAR_DISCOVER_END,
        DISCONNECTING,
        DONE;

        float getProgress() {
            return (float) (getStage() + 1) / (float) stages();
        }

        int getStage() {
            return ordinal();
        }

        int stages() {
            return Progress.values().length;
        }
    }

    @Override
    public int getTimeoutLimit() {
        return connectionTimeout;
    }


}
