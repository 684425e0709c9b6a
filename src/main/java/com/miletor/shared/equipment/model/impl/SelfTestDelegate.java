/*
 * Runs a one-shot self-test over Bluetooth GATT, with each callback starting the next step. After
 * connecting it looks up a fixed service and discovers only the self-test characteristic in it. It
 * then reads that characteristic once, decodes a 16-bit result and disconnects. Progress is
 * reported at each step as a fraction of the Progress stages, and the decoded result is handed
 * back from the disconnect state change.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;
import com.miletor.shared.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

public class SelfTestDelegate extends AbstractBallModeDelegate {
    private static final String TAG = SelfTestDelegate.class.getSimpleName();

    private static final UUID SPORTIQ_SERVICE = UUID.fromString("eb57caca-4247-c091-3c01-75136a0dcc6a");

    /**
     * Stages in the order the callbacks reach them; ordinal order drives the reported fraction, so
     * reordering constants changes every reported value.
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

        /**
         * Fraction is (ordinal + 1) over the 8 stages, so CONNECTED gives 0.125, SELF_TEST_END
         * gives 0.75 and DONE gives exactly 1.0.
         */
        float getProgress() {
            return (float) (getStage() + 1) / stages();
        }

        int getStage() {
            return ordinal();
        }

        int stages() {
            return Progress.values().length;
        }
    }

    private static final UUID SPORTIQ_SELF_TEST_CHARACTERISTIC = UUID.fromString("eb57cacc-4247-c091-3c01-75136a0dcc6a");

    private BluetoothGattCharacteristic selfTestHandle;

    /**
     * Stays Integer.MIN_VALUE until a successful read, so a disconnect before the read returns
     * this value from onConnectionStateChange.
     */
    private int selfTestResult = Integer.MIN_VALUE;

    public SelfTestDelegate(AbstractBall ball) {
        super(ball, 12);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicRead: disconnected");
            return;
        }
        if (characteristic.getUuid().equals(SPORTIQ_SELF_TEST_CHARACTERISTIC)) {
            byte[] values = characteristic.getValue();
            updateProgress(Progress.SELF_TEST_END);

            // The first two bytes form a big-endian 16-bit value: bytes 0x01, 0x02 give (0x01 <<
            // 8) | 0x02 = 258, and masking with 0xFF keeps negative Java bytes from
            // sign-extending.
            int testSecondResult = ((int) values[1]) & 0xFF;
            int testFirstResult = (((int) values[0]) & 0xFF) << 8;
            selfTestResult = testFirstResult | testSecondResult;
            Log.debug(TAG, "Read characteristic successfully, result: " + selfTestResult);
            if (selfTestResult == 0) {
                // a zero (passing) result is reported as 0x8000
                selfTestResult = 0x8000;
            }
            // Disconnecting ends the run; the resulting state change returns selfTestResult.
            updateProgress(Progress.DISCONNECTING);
            getBall().disconnect();
        }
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
        // Cleared first so a handle from an earlier discovery is never read; if several
        // characteristics match, the last one is kept.
        selfTestHandle = null;
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            final UUID uuid = characteristic.getUuid();
            if (uuid.equals(SPORTIQ_SELF_TEST_CHARACTERISTIC)) {
                Log.debug(TAG, "Found characteristic " + SPORTIQ_SELF_TEST_CHARACTERISTIC);
                selfTestHandle = characteristic;
            }
        }
        // Without the characteristic the connection is closed and false returned; otherwise the
        // method returns whether the read started, and the value arrives in onCharacteristicRead.
        if (selfTestHandle == null) {
            gatt.close();
            return false;
        } else {
            updateProgress(Progress.SELF_TEST_BEGIN);
            return gatt.readCharacteristic(selfTestHandle);
        }
    }

    @Override
    public int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        int state = super.onConnectionStateChange(gatt, status, newState);
        switch (newState) {
            case 2: // connected
                updateProgress(Progress.CONNECTED);
                break;
            case 0: // disconnected
                updateProgress(Progress.DONE);
                // Returning the decoded result instead of the base state is how the result leaves
                // this delegate.
                return selfTestResult;
        }
        return state;
    }

    @Override
    public int getTimeoutLimit() {
        return 10000;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.debug(TAG, "onCharacteristicChanged: " + Arrays.toString(characteristic.getValue()));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onServicesDiscovered: disconnected");
            return;
        }
        service = gatt.getService(SPORTIQ_SERVICE);
        Log.debug(TAG, "onServicesDiscovered found service " + service);
        updateProgress(Progress.SERVICE_DISCOVERED);
        // Discovery is limited to the self-test characteristic; the answer arrives in
        // onCharacteristicsDiscovered.
        gatt.discoverCharacteristics(service, Collections.singletonList(SPORTIQ_SELF_TEST_CHARACTERISTIC));
    }

    private void updateProgress(Progress progress) {
        super.updateProgress(progress.getProgress(), progress.getStage());
    }
}
