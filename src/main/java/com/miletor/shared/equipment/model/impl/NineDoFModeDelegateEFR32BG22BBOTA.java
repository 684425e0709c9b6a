/*
 * Drives a firmware transfer to the device over BLE. After connecting, it asks for a larger MTU,
 * derives a 4-byte-aligned chunk size from the MTU it is granted, and discovers the OTA service
 * with its control and data characteristics. It then writes 0x00 to control. Each completed write
 * callback triggers the next step, so chunks of the static otaFile go out one at a time, tracked
 * by the offset pack. After the last chunk it writes 0x03 to control and disconnects when that
 * write completes. Stage fractions come from the Progress enum, and per-chunk percentages are
 * fired as events.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattDescriptor;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;
import com.miletor.shared.services.Event;
import com.miletor.shared.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import recognition.SensorTracker;

public class NineDoFModeDelegateEFR32BG22BBOTA extends AbstractBallModeDelegate implements AbstractBallModeDelegate.Calibratable {

    private static final String TAG = NineDoFModeDelegateEFR32BG22BBOTA.class.getSimpleName();

    /**
     * The image to send. It is static, so every instance shares it, and it must be set before the
     * transfer starts because otaWrite and onCharacteristicWrite read it directly.
     */
    public static byte[] otaFile = null;


    public static final UUID SILABS_OTA_SERVICE = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    public static final UUID SILABS_OTA_CONTROL_CHARACTERISTIC = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    public static final UUID SILABS_OTA_DATA_CHARACTERISTIC = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");

    /**
     * Static, so every instance shares it; getTimeoutLimit returns it.
     */
    public static int connectionTimeout = 240000; // 4 minutes in milliseconds

    protected BluetoothGattService otaService;
    protected BluetoothGattCharacteristic otaControlHandle;
    protected BluetoothGattCharacteristic otaDataHandle;

    /**
     * Byte offset of the next chunk in otaFile. It moves forward by packetSize only after each
     * data write is acknowledged.
     */
    private int pack = 0;
    /**
     * Static and overwritten by onMtuChanged with the largest multiple of 4 not above mtu - 3, so
     * the value here only sizes the MTU request in onConnectionStateChange.
     */
    public static int packetSize = 244; // MTU - 3

    public NineDoFModeDelegateEFR32BG22BBOTA() {
        super(-1);
    }
    public NineDoFModeDelegateEFR32BG22BBOTA(AbstractBall aBall) {
        super(aBall, -1);
    }


    /**
     * Sends the chunk that starts at pack and reports progress; the write callback drives the next
     * call. A chunk is the last one when it would reach or pass the final index. It is then sized
     * to the remaining bytes, rounded up to a multiple of 4 and filled with 0xFF.
     */
    private void otaWrite(BluetoothGatt gatt) {
        byte[] payload;

            // For example, with a 1001-byte file and packetSize 244, offsets 0, 244, 488 and 732
            // send full chunks. At 976, 976 + 244 > 1000, so the 25 remaining bytes round up to 28
            // and indices 1001 to 1003 become 0xFF.
            if (pack + packetSize > otaFile.length - 1) {
                int lPackSize = otaFile.length - pack;
                while ((lPackSize % 4) != 0) {
                    ++lPackSize;
                }
                payload = new byte[lPackSize];
                int l = 0;
                for (int j = pack; j < (pack + lPackSize); ++j) {
                    if ((otaFile.length - 1) < j) {
                        payload[l] = (byte) 0xFF;
                    } else {
                        payload[l] = otaFile[j];
                    }
                    ++l;
                }
                // The percentage is measured against otaFile.length - 1. For the 1001-byte
                // example, 1004 / 1000 * 100 rounds to 100.
                int prog = Math.round(((float) (pack + lPackSize) / (float) (otaFile.length - 1)) * 100);
                updateFirmwareUpdateProgress(prog);
            } else {
                payload = new byte[packetSize];
                int l = 0;
                for (int j = pack; j < (pack + packetSize); ++j) {
                    payload[l] = otaFile[j];
                    ++l;
                }
                // For the first chunk of a 1001-byte file, round(244 / 1000 * 100) = 24.
                int prog = Math.round(((float) (pack + packetSize) / (float) (otaFile.length - 1)) * 100);
                updateFirmwareUpdateProgress(prog);
            }

        // The write completes asynchronously; onCharacteristicWrite for the data characteristic
        // then advances pack and calls back in here.
        otaDataHandle.setValue(payload);
        gatt.writeCharacteristic(otaDataHandle);
    }
   /**
    * Publishes the percentage as a firmware-update event carrying the ball id, the current time in
    * milliseconds and the value.
    */
   private void updateFirmwareUpdateProgress(int prog){
       HashMap<String, Object> map = new HashMap<String, Object>();
       map.put("com.miletor.shared.equipment.extra.EQUIPMENT", ball.getId());
       map.put("com.miletor.shared.equipment.extra.TIME", System.currentTimeMillis());
       map.put("com.miletor.shared.equipment.extra.VALUE", prog);
       Event event = eventService.createEvent("com.miletor.shared.equipment.category.SESSION",
               "com.miletor.shared.equipment.action.EQUIPMENT_UPDATING_FIRMWARE", map);
       eventService.fireEvent(event);
   }


    /**
     * True once characteristic discovery has found the data characteristic, which also gates the
     * chunk loop in onCharacteristicWrite.
     */
    public boolean isOtaMode() {
        return otaDataHandle != null;
    }

    @Override
    public void calibrate(SensorTracker.SensorType sensorType, List<Number> values) {
        Log.warn(TAG, "Trying to calibrate non-supported type " + sensorType);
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

        if(characteristic.getUuid().equals(SILABS_OTA_CONTROL_CHARACTERISTIC)) {
            Log.debug(TAG, "Wrote ota control characteristics");
            // Proceeds only when discovery found the data characteristic; otherwise the flow ends
            // after the 0x00 write.
            if (otaDataHandle != null) {
                if(pack > otaFile.length - 1) {
                    gatt.disconnect();
                } else {
                    otaWrite(gatt);
                }
            }
        }

        if(characteristic.getUuid().equals(SILABS_OTA_DATA_CHARACTERISTIC)) {
            // Advances by the full packetSize even after a short, padded last chunk; any value
            // past the last index ends the data phase.
            pack += packetSize;
            if (pack <= otaFile.length - 1) {
                otaWrite(gatt);
            } else {
                if (pack > otaFile.length - 1) {
                    byte value[] = new byte[1];
                    value[0] = (byte) 0x03;
                    Log.debug(TAG, "writing 0x03 to OTA control handle");
                    otaControlHandle.setValue(value);
                    gatt.writeCharacteristic(otaControlHandle);
                }
            }
        }

    }

    @Override
    public boolean onCharacteristicsDiscovered(BluetoothGatt gatt, BluetoothGattService service, int status) {
        super.onCharacteristicsDiscovered(gatt, service, status);

        updateProgress(Progress.CHAR_DISCOVER_BEGIN);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicsDiscovered: disconnected: " + status);
            return false;
        }

        if(service == null){
            Log.warn(TAG, "Service is null, closing connection, status: " + status);
            gatt.disconnect();
            return false;
        }
        Log.debug(TAG, "iterating thru service " + service + " characteristics");
        // Handles are taken only from the OTA service; for any other service, earlier handles stay
        // as they were.
        if(SILABS_OTA_SERVICE.equals(service.getUUID())) {
            Log.debug(TAG, "Found ota service characteristics");
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Log.debug(TAG, "Found characteristic " + characteristic);
                if (characteristic.getUuid().equals(SILABS_OTA_CONTROL_CHARACTERISTIC)) {
                    Log.debug(TAG, "onCharacteristicsDiscovered: ota control characteristic");
                    otaControlHandle = characteristic;
                } else if (characteristic.getUuid().equals(SILABS_OTA_DATA_CHARACTERISTIC)) {
                    Log.debug(TAG, "onCharacteristicsDiscovered: ota data characteristic");
                    otaDataHandle = characteristic;
                }
            }
        }

        // Called whether or not any OTA handle was found.
        ball.didConnect(0L);
        updateProgress(Progress.CHAR_DISCOVER_END);

        // Writing 0x00 to control starts the sequence; its completion in onCharacteristicWrite
        // sends the first chunk.
        if (otaControlHandle != null) {
            byte value[] = new byte[1];

            value[0] = (byte) 0x00;

            otaControlHandle.setValue(value);
            gatt.writeCharacteristic(otaControlHandle);

        }

        return false;
    }

    @Override
    public int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.debug(TAG, "status before change: " + status);
        int result = super.onConnectionStateChange(gatt, status, newState);
        switch (newState) {
            // newState 2 reports CONNECTED and requests an MTU of packetSize + 3. onMtuChanged
            // then sets the chunk size and starts service discovery, so discovery waits for the
            // MTU exchange.
            case 2: {
                updateProgress(Progress.CONNECTED);
                gatt.requestMtu(packetSize + 3);
                break;
            }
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
            return;
        }
    }



    @Override
    public boolean onDescriptorsDiscovered(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onDescriptorsDiscovered(gatt, characteristic, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onDescriptorsDiscovered: disconnected: " + status);
            return false;
        }

        return false;
    }

   @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
           // Steps down from mtu - 3 to the nearest multiple of 4. An MTU of 247 gives 244 at
           // once; 250 gives 247, 246, 245, then 244.
           int i = 0;
           do {
               packetSize = (mtu - 3) - (i++);
           } while ((packetSize % 4) != 0);
        // Service discovery starts only here, once the chunk size is known.
        gatt.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onServicesDiscovered: disconnected: " + status);
            return;

        }

        // The service is looked up once per instance; a repeated callback after it has been found
        // does nothing here.
        if (this.otaService == null) {
            this.otaService = gatt.getService(SILABS_OTA_SERVICE);
            updateProgress(Progress.SERVICES_DISCOVERED);
           if (this.otaService != null) {
                Log.debug(TAG, "Found ota service, discovering characteristics");
               gatt.discoverCharacteristics(this.otaService, Arrays.asList(SILABS_OTA_CONTROL_CHARACTERISTIC, SILABS_OTA_DATA_CHARACTERISTIC));
           }
       }
    }

    /**
     * Turns a stage into a fraction for the base class. With five stages, CONNECTED is 0.2,
     * CHAR_DISCOVER_END is 0.8 and DONE is 1.0.
     */
    protected void updateProgress(Progress prog) {
        float tmp = prog.getProgress();
        Log.debug(TAG, "prog: " + tmp);
        super.updateProgress(tmp, prog.getStage());
    }

    /**
     * The ordinal is the stage number, so reordering or adding entries changes every reported
     * fraction.
     */
    protected enum Progress {
        CONNECTED,
        SERVICES_DISCOVERED,
        CHAR_DISCOVER_BEGIN,
        CHAR_DISCOVER_END,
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
