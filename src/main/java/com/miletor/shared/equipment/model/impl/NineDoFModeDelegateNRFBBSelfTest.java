/*
 * Runs the ball's self test over GATT as a chain of callbacks, each step started by the previous
 * one. onServicesDiscovered looks up the 9-axis service and requests its two characteristics.
 * onCharacteristicsDiscovered keeps their handles and writes the self-test request, and
 * onCharacteristicWrite reads back whatever was written. onCharacteristicRead polls the self-test
 * value until it changes, then writes or re-writes the wake-up value, or disconnects.
 * onConnectionStateChange reports the test result when the link drops, and each step calls
 * updateProgress to publish its stage to the base class.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;
import com.miletor.shared.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Runs the ball's self test and, on a matching result, sets wake-up on the magnetometer only
 * before disconnecting.
 */
public class NineDoFModeDelegateNRFBBSelfTest extends AbstractBallModeDelegate {

    public static final UUID SPORTIQ_9AXIS_SERVICE = UUID.fromString("0000aa80-0000-1000-8000-00805f9b34fb");
    public static final UUID SPORTIQ_9AXIS_WAKEUP = UUID.fromString("0000aa85-0000-1000-8000-00805f9b34fb");
    public static final UUID SPORTIQ_9AXIS_SELF_TEST = UUID.fromString("0000aa86-0000-1000-8000-00805f9b34fb");

    /**
     * Passed to the base constructor as this delegate's mode.
     */
    static final int mode = 12;
    /**
     * Written to start the test; reading this value back unchanged means the test has not produced
     * a result yet.
     */
    static final byte[] testInput = new byte[] { 0, 0 };
    static final byte[] testOutput = new byte[] {(byte) 0x80, 0 };
    private static final String TAG = NineDoFModeDelegateNRFBBSelfTest.class.getSimpleName();

    /**
     * Per instance, so each run and each ball uses its own handles.
     */
    public BluetoothGattCharacteristic selfTestHandle;
    public BluetoothGattCharacteristic wakeUpHandle;

    /**
     * Passed in onServicesDiscovered so that only these two characteristics are discovered.
     */
    private static final List<UUID> CHARACTERISTICS = Arrays.asList(
            SPORTIQ_9AXIS_SELF_TEST,
            SPORTIQ_9AXIS_WAKEUP
    );

    /**
     * Stages in the order the flow reaches them; each ordinal is the stage number.
     */
    private enum Progress {
        CONNECTED,
        SERVICE_DISCOVERED,
        CHAR_DISCOVER_BEGIN,
        CHAR_DISCOVER_END,
        SELF_TEST_BEGIN,
        SELF_TEST_END,
        MAG_WAKE_UP_BEGIN,
        MAG_WAKE_UP_END,
        DISCONNECTING,
        DONE;

        float getProgress() {
            // Example: with ten stages, SELF_TEST_BEGIN (ordinal 4) gives 5/10 = 0.5 and DONE
            // gives 1.0.
            return (getStage() + 1)/(float) stages();
        }

        int getStage() {
            return ordinal();
        }

        int stages() {
            return Progress.values().length;
        }
    }

    /**
     * Stays Integer.MIN_VALUE until a self-test value other than {0, 0} is read;
     * onConnectionStateChange treats that value as no result.
     */
    private int testResult = Integer.MIN_VALUE;

    public NineDoFModeDelegateNRFBBSelfTest(AbstractBall ball) {
        super(ball, mode);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicRead: disconnected");
            return;
        }
        if (characteristic.getUuid().equals(SPORTIQ_9AXIS_SELF_TEST)) {
            updateProgress(Progress.SELF_TEST_BEGIN);
            byte[] data = characteristic.getValue();
            // Still equal to the request, so the test has no value yet: read again, which
            // re-enters this method.
            if(Arrays.equals(data, testInput)) {
                Log.debug(TAG, "Read characteristics again, current value: " + Arrays.toString(data));
                gatt.readCharacteristic(characteristic);
            }
            else {
                updateProgress(Progress.SELF_TEST_END);
                // The first byte is the high byte: {0x80, 0x00} gives 32768, the value of
                // testOutput. Needs at least two bytes.
                testResult =  (int)((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
                Log.debug(TAG, "Read characteristics successfully, result: " + testResult );
                // Any other result, or a missing wake-up handle, ends the session here without
                // touching wake-up.
                if(wakeUpHandle != null && testResult == 32768) {
                    Log.debug(TAG, "Setting wakeup on magnetometer only");
                    updateProgress(Progress.MAG_WAKE_UP_BEGIN);
                    // onCharacteristicWrite reads this value back, and the wake-up branch below
                    // checks it.
                    wakeUpHandle.setValue(new byte[] { 0 });
                    boolean res = gatt.writeCharacteristic(wakeUpHandle);
                    if(res) Log.debug(TAG, "Successfully wrote wake up request");
                } else {
                    Log.debug(TAG, "No wakeup handle, disconnecting");
                    updateProgress(Progress.DISCONNECTING);
                    getBall().disconnect();
                }
            }
        }

        if (characteristic.getUuid().equals(SPORTIQ_9AXIS_WAKEUP)) {
            byte[] data = characteristic.getValue();
            // A read-back of {0} confirms the setting and disconnects; any other value starts
            // another write, so this repeats until the value matches.
            if(Arrays.equals(data, new byte[] { 0 })) {
                Log.debug(TAG, "Magnetometer only wake up set, disconnecting. result: " + testResult );
                updateProgress(Progress.DISCONNECTING);
                getBall().disconnect();
            } else {
                Log.debug(TAG, "Try setting wakeup on magnetometer only again");
                updateProgress(Progress.MAG_WAKE_UP_BEGIN);
                wakeUpHandle.setValue(new byte[] { 0 });
                boolean res = gatt.writeCharacteristic(wakeUpHandle);
                if(res)  Log.debug(TAG, "Successfully wrote wake up request");
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicWrite: disconnected");
            return;
        }
        // CHAR_DISCOVER_END is marked only now, once the self-test write has completed.
        if (characteristic.getUuid().equals(SPORTIQ_9AXIS_SELF_TEST)) {
            updateProgress(Progress.CHAR_DISCOVER_END);
            Log.debug(TAG, "Wrote self test request, current value " + Arrays.toString(characteristic.getValue()));
            // Reading back starts the polling in onCharacteristicRead.
            gatt.readCharacteristic(characteristic);
        }

        if (characteristic.getUuid().equals(SPORTIQ_9AXIS_WAKEUP)) {
            Log.debug(TAG, "Wrote wake up request, current value " + Arrays.toString(characteristic.getValue()));
            updateProgress(Progress.MAG_WAKE_UP_END);
            gatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Picks up the self test and wake-up characteristics and writes the self test request.
     */
    @Override
    public boolean onCharacteristicsDiscovered(BluetoothGatt gatt, BluetoothGattService service, int status) {
        super.onCharacteristicsDiscovered(gatt, service, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicsDiscovered: disconnected");
            return false;
        }
        Log.debug(TAG, "iterating thru service characteristics");
        updateProgress(Progress.CHAR_DISCOVER_BEGIN);
        // Both handles are picked up first; the self test request is written after the loop.
        selfTestHandle = null;
        wakeUpHandle = null;
        for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            characteristic.getProperties();
            UUID uuid = characteristic.getUuid();
            if(uuid.equals(SPORTIQ_9AXIS_SELF_TEST )) {
                Log.debug(TAG, "Found characteristic " + SPORTIQ_9AXIS_SELF_TEST);
                selfTestHandle = characteristic;
            } else if(characteristic.getUuid().equals(SPORTIQ_9AXIS_WAKEUP)) {
                Log.debug(TAG, "Found characteristic " + SPORTIQ_9AXIS_WAKEUP);
                wakeUpHandle = characteristic;
            }
        }
        // Without the self-test characteristic the test can't run, so the connection is closed; a
        // missing wake-up handle is tolerated and only skips the wake-up step.
        if(selfTestHandle == null) {
            gatt.close();
            return false;
        }
        selfTestHandle.setValue(testInput);
        boolean res = gatt.writeCharacteristic(selfTestHandle);
        if(res) Log.debug(TAG, "Successfully wrote self test request");
        // Reports whether the self-test write was started.
        return res;
    }

    @Override
    public int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        int result = super.onConnectionStateChange(gatt, status, newState);
        switch (newState) {
            // State 2 marks CONNECTED; state 0 marks DONE and, once a result was read, returns it
            // instead of the base class's value.
            case 2:
                updateProgress(Progress.CONNECTED);
                break;
            case 0:
                updateProgress(Progress.DONE);
                return testResult != Integer.MIN_VALUE ? testResult : result;
        }
        return result;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onServicesDiscovered: disconnected");
            return;
        }
        // Stored in the inherited field before characteristic discovery is requested for it.
        service = gatt.getService(SPORTIQ_9AXIS_SERVICE);
        Log.debug(TAG, "onServicesDiscovered found service " + service);
        updateProgress(Progress.SERVICE_DISCOVERED);
        gatt.discoverCharacteristics(service, CHARACTERISTICS);
    }

    @Override
    public int getTimeoutLimit() {
        return 1000*4;
    }

    /**
     * Logs changed characteristic values
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.debug(TAG, "onCharacteristicChanged: " + Arrays.toString(characteristic.getValue()));
    }

    /**
     * Passes the stage's fraction of total progress and its ordinal to the base class.
     */
    protected void updateProgress(Progress p) {
        super.updateProgress(p.getProgress(), p.getStage());
    }
}
