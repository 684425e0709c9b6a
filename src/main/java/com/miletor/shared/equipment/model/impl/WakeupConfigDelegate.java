/*
 * Writes one configured wakeup-mode byte to a ball over BLE and reports staged progress along the
 * way. A connect reports CONNECTED. onServicesDiscovered looks up the configuration service and
 * asks for discovery of the wakeup characteristic only. onCharacteristicsDiscovered keeps that
 * characteristic's handle, loads it with the static wakeupMode byte and writes it. A successful
 * write of that characteristic notifies the ball and reports DISCONNECTING, and a disconnect
 * reports DONE. Every callback calls the superclass first, and the two static fields are shared by
 * all instances.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattDescriptor;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;

import java.util.Collections;
import java.util.UUID;

import static com.miletor.shared.util.Log.debug;
import static com.miletor.shared.util.Log.error;
import static com.miletor.shared.util.Log.warn;

public class WakeupConfigDelegate extends AbstractBallModeDelegate {

    /**
     * Stages in declaration order, so the ordinal gives both the stage index and the progress
     * fraction.
     */
    protected enum Progress {
        CONNECTED, SERVICES_DISCOVERED, CHAR_DISCOVER_BEGIN, CHAR_DISCOVER_END, DISCONNECTING, DONE;

        float getProgress() {
            // With six constants, CONNECTED gives (0+1)/6 ≈ 0.167 and DONE gives 6/6 = 1.0; adding
            // or reordering constants changes every fraction reported.
            return ((float)ordinal() + 1) / ((float)stages());
        }

        int getStage() {
            return ordinal();
        }

        int stages() {
            return values().length;
        }
    }

    private static final String	TAG = WakeupConfigDelegate.class.getSimpleName();

    /**
     * Static and shared by all instances; it is read only when the value is loaded in
     * onCharacteristicsDiscovered, so a change after that point does not alter a write already
     * sent.
     */
    public static byte wakeupMode = 0x00;
    /**
     * Static value returned by getTimeoutLimit for every instance.
     */
    public static int connectionTimeout = 240000;

    private static final UUID SPORTIQ_SERVICE = UUID.fromString("eb57caca-4247-c091-3c01-75136a0dcc6a");
    private static final UUID SPORTIQ_WAKEUP_MODE_CHARACTERISTIC = UUID.fromString("eb57cacd-4247-c091-3c01-75136a0dcc6a");

    /**
     * Set during characteristic discovery and never cleared, so once found it persists for later
     * callbacks on this instance.
     */
    private BluetoothGattCharacteristic wakeupModeHandle;

    public WakeupConfigDelegate() {
        super(-1);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications cause no state change here; they are only logged.
        if(characteristic == null) {
            debug(TAG, "Characteristic is null, ignoring");
            return;
        }
        debug(TAG, "Notification from characteristic " + characteristic.getUuid().toString() + " ignoring");
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            error(TAG, "onCharacteristicRead: disconnected: " + status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            error(TAG, "onCharacteristicWrite: disconnected: " + status);
            return;
        }
        // Only a write to the wakeup characteristic advances progress; other successful writes
        // pass only through the superclass.
        if(characteristic.getUuid().equals(SPORTIQ_WAKEUP_MODE_CHARACTERISTIC)) {
            debug(TAG, "Wrote wakeup mode characteristic");
            getBall().didConnect(0L);
            updateProgress(Progress.DISCONNECTING);
        }
    }

    @Override
    public boolean onCharacteristicsDiscovered(BluetoothGatt gatt, BluetoothGattService service, int status) {
        super.onCharacteristicsDiscovered(gatt, service, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            error(TAG, "onCharacteristicsDiscovered: disconnected: " + status);
            return false;
        }

        debug(TAG, "iterating thru service " + service + " characteristics");
        // A successful status with no service makes the delegate disconnect on its own and skip
        // the write.
        if (service == null) {
            warn(TAG, "Service is null, closing connection, status: " + status);
            gatt.disconnect();
            return false;
        } else {
            // BEGIN and END are both reported even when the service is not the configuration
            // service.
            updateProgress(Progress.CHAR_DISCOVER_BEGIN);
            if (SPORTIQ_SERVICE.equals(service.getUUID())) {
                debug(TAG, "Found configuration service characteristics");
                for (BluetoothGattCharacteristic charac : service.getCharacteristics()) {
                    debug(TAG, "Found characteristic " + charac);
                    if (charac.getUuid().equals(SPORTIQ_WAKEUP_MODE_CHARACTERISTIC)) {
                        debug(TAG, "onCharacteristicsDiscovered: wakeup mode characteristic");
                        wakeupModeHandle = charac;
                    }
                }
            }
            updateProgress(Progress.CHAR_DISCOVER_END);
        }
        // Tests the field rather than this call's result, so a handle found by an earlier call is
        // written again; the return is the write request's result, or false with no handle.
        if(wakeupModeHandle != null) {
            wakeupModeHandle.setValue(new byte[] {wakeupMode});
            return gatt.writeCharacteristic(wakeupModeHandle);
        }
        return false;
    }

    @Override
    public int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // The superclass result is returned unchanged; states other than 2 and 0 report no
        // progress.
        int connectionState = super.onConnectionStateChange(gatt, status, newState);
        // 2 = connected, 0 = disconnected
        switch (newState) {
            case 2:
                updateProgress(Progress.CONNECTED);
                break;
            case 0:
                updateProgress(Progress.DONE);
            break;
        }

        return connectionState;
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            error(TAG, "onDescriptorWrite: disconnected: " + status);
        }
    }

    @Override
    public boolean onDescriptorsDiscovered(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onDescriptorsDiscovered(gatt, characteristic, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            error(TAG, "onDescriptorsDiscovered: disconnected: " + status);
        }
        // Returns false whatever the status, after the superclass has run.
        return false;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            error(TAG, "onServicesDiscovered: disconnected: " + status);
            return;
        }
        updateProgress(Progress.SERVICES_DISCOVERED);
        BluetoothGattService cfg_service = gatt.getService(SPORTIQ_SERVICE);
        // Without the configuration service no characteristic discovery is requested, so no wakeup
        // byte is ever written.
        if(cfg_service != null) {
            debug(TAG, "Found config service, discovering characteristics");
            gatt.discoverCharacteristics(cfg_service, Collections.singletonList(SPORTIQ_WAKEUP_MODE_CHARACTERISTIC));
        }
    }

    public WakeupConfigDelegate(AbstractBall ball) {
        super(ball, -1);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public int getTimeoutLimit() {
        return connectionTimeout;
    }

    protected void updateProgress(Progress progress) {
        // Converts the enum into the fraction and stage index the superclass expects.
        super.updateProgress(progress.getProgress(), progress.getStage());
    }
}
