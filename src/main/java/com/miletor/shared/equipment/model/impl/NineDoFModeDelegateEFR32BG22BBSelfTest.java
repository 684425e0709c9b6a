/*
 * Reads a two-byte self-test result from the device and hands it back when the connection closes.
 * Service discovery fetches the configuration service and requests only the self-test
 * characteristic. Characteristic discovery then reads it, and the read callback decodes the value
 * and asks the ball to disconnect. The disconnect state change returns the decoded value in place
 * of the base result. Stage fractions come from the Progress enum.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;
import com.miletor.shared.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class NineDoFModeDelegateEFR32BG22BBSelfTest extends AbstractBallModeDelegate {

    private static final String TAG = NineDoFModeDelegateEFR32BG22BBSelfTest.class.getSimpleName();

    public static final UUID SPORTIQ_CONFIGURATION_SERVICE = UUID.fromString("c891a05e-7148-45a5-8db8-7b434402333a");
    public static final UUID SPORTIQ_SELF_TEST = UUID.fromString("4c2f4483-2e39-4e92-b78d-4fe355c766e6");

    /**
     * Per instance; cleared at each characteristic discovery, so the null check below sees only a
     * handle found on the current connection.
     */
    public BluetoothGattCharacteristic selfTestHandle;
    /**
     * Stays Integer.MIN_VALUE unless a read succeeds, so a disconnect before any result returns
     * that value.
     */
    private int testResult = Integer.MIN_VALUE;

    /**
     * Passed to the base constructor as this delegate's mode.
     */
    static final int mode = 0xC;


    public NineDoFModeDelegateEFR32BG22BBSelfTest(AbstractBall aBall) {
        super(aBall, mode);
    }


    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicRead: disconnected");
            return;
        }
        if(characteristic.getUuid().equals(SPORTIQ_SELF_TEST)) {
            byte[] value = characteristic.getValue();
            updateProgress(Progress.SELF_TEST_END);
            // Big-endian unsigned 16-bit value from the first two bytes, in the range 0 to 65535.
            // For example, 0x01 and 0x2C give 300.
            testResult = ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);

            // A zero reading is reported as 32768
            if (testResult == 0) {
                testResult = 32768;
            }

            Log.debug(TAG, "Read characteristic successfully, result: " + testResult);

            updateProgress(Progress.DISCONNECTING);
            // This disconnect leads to the state-change callback that returns testResult.
            getBall().disconnect();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.debug(TAG, "onCharacteristicChanged: " + Arrays.toString(characteristic.getValue()));
    }

    @Override
    public boolean onCharacteristicsDiscovered(BluetoothGatt gatt, BluetoothGattService service, int status) {
        super.onCharacteristicsDiscovered(gatt, service, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicsDiscovered: disconnected");
            return false;
        }

        Log.debug(TAG, "Iterating through service characteristics");
        updateProgress(Progress.CHAR_DISCOVER_BEGIN);
        selfTestHandle = null;
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (characteristic.getUuid().equals(SPORTIQ_SELF_TEST)) {
                Log.debug(TAG, "Found characteristic " + SPORTIQ_SELF_TEST);
                selfTestHandle = characteristic;
            }
        }

        // Without the characteristic, the connection is closed and no read is attempted.
        if (selfTestHandle == null) {
            gatt.close();
            return false;
        }

        updateProgress(Progress.SELF_TEST_BEGIN);
        // Returns whether the read was started; the value arrives in onCharacteristicRead.
        return gatt.readCharacteristic(selfTestHandle);
    }

    @Override
    public int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        int result = super.onConnectionStateChange(gatt, status, newState);
        switch(newState) {
            case 2: {
                updateProgress(Progress.CONNECTED);
                break;
            }
            case 0: {
                updateProgress(Progress.DONE);
                // On disconnect the decoded test value replaces the base result, so callers get
                // the outcome from this return.
                result = testResult;
                break;
            }
        }
        return result;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onServicesDiscovered: disconnected");
            return;
        }

        updateProgress(Progress.CONNECTED);

        getBall().didConnect(0L);
        // Stored in the inherited service field before requesting only the self-test
        // characteristic.
        service = gatt.getService(SPORTIQ_CONFIGURATION_SERVICE);
        Log.debug(TAG, "onServicesDiscovered found service " + service);
        updateProgress(Progress.SERVICE_DISCOVERED);
        gatt.discoverCharacteristics(service, Arrays.asList(SPORTIQ_SELF_TEST));
    }
    @Override
    public int getTimeoutLimit() {
        // 10 seconds, in milliseconds.
        return 10000;
    }

    protected void updateProgress(Progress prog) {
        super.updateProgress(prog.getProgress(), prog.getStage());
    }

    /**
     * Eight stages, so each step is one eighth: CONNECTED is 0.125, SELF_TEST_END is 0.75 and DONE
     * is 1.0.
     */
    private enum Progress {
        CONNECTED,
        SERVICE_DISCOVERED,
        CHAR_DISCOVER_BEGIN,
        CHAR_DISCOVER_END,
        SELF_TEST_BEGIN,
        SELF_TEST_END,
        DISCONNECTING,
        DONE;

        float getProgress() {
            return (float)(getStage() + 1) / (float)stages();
        }

        int getStage() {
            return ordinal();
        }

        int stages() {
            return Progress.values().length;
        }
    }
}
