/*
 * Drives the Bluetooth LE setup for a sensor ball and then decodes its streamed sensor
 * notifications. Setup is a chain of GATT callbacks, and each step starts the next one: MTU
 * request, service discovery, characteristic discovery, a read and then a write of the config
 * characteristic, descriptor discovery, and finally enabling notifications on the data
 * characteristic. Progress is reported from 1 to 6 along the way. After that, every notification
 * from the data characteristic goes through parseBytes, which splits it into samples, timestamps
 * them, tracks packet loss and passes each vector through sendData. sendData fires events and
 * feeds the recognizer.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattDescriptor;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;
import com.miletor.shared.equipment.model.SensorDataTransformer;
import com.miletor.shared.services.Event;
import com.miletor.shared.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import recognition.SensorTracker;

public class NineDoFModeDelegateEFR32BG22BBStream extends AbstractBallModeDelegate implements AbstractBallModeDelegate.Streamable {

    static final int mode = 12;
    private static final String TAG = NineDoFModeDelegateEFR32BG22BBStream.class.getSimpleName();
    public static final UUID SPORTIQ_NOTIFICATION_SERVICE = UUID
            .fromString("eb57caca-4247-c091-3c01-75136a0dcc6a");
    public static final UUID SPORTIQ_FINGERPRINT = UUID
            .fromString("eb57cacb-4247-c091-3c01-75136a0dcc6a");
    public static final UUID SPORTIQ_CONFIG = UUID
            .fromString("eb57cacc-4247-c091-3c01-75136a0dcc6a");
    /**
     * These are the only characteristics requested in onServicesDiscovered. Notifications arrive
     * on the fingerprint characteristic, and the data-mode byte is written to the config
     * characteristic.
     */
    private static final List<UUID> CHARACTERISTICS = Arrays.asList(SPORTIQ_FINGERPRINT, SPORTIQ_CONFIG);
    /**
     * Static, so it is shared by every instance of this class. applyCalibration looks up a sensor
     * type here, and a type with no entry passes through uncalibrated.
     */
    private static Map<SensorTracker.SensorType, List<Number>> calibration = new HashMap<>();
    /**
     * Row-major 3x3 matrix followed by three offsets, the layout applyCal expects. It scales each
     * axis by 1/2048 with zero offset, so a raw reading of 2048 becomes 1.0.
     */
    private static final List<Number> DUMMY_ACC_CALIBRATION = Arrays.asList(1 / 2048.0, 0, 0, 0, 1 / 2048.0, 0, 0, 0, 1 / 2048.0, 0, 0, 0);
    /**
     * parseBytes sizes each sample only by the STREAMING, ACC and MAG bits, at 6 bytes per set
     * bit. GYR and HIGH_ODR are not consulted when decoding.
     */
    public static final byte SPORTIQ_STREAMING = 0b1, SPORTIQ_ACC = 0b10, SPORTIQ_MAG = 0b100, SPORTIQ_GYR = 0b1000, SPORTIQ_HIGH_ODR = 0b100000;
    public static SensorDataTransformer magDataTransformer=null;
    /**
     * Resolves to 0b1111 (15) and is written as the single config byte in onCharacteristicRead. It
     * is static, so a change affects every instance that configures afterwards.
     */
    public static byte dataMode= SPORTIQ_GYR | SPORTIQ_ACC | SPORTIQ_MAG| SPORTIQ_STREAMING;
    public BluetoothGattCharacteristic configHandle;
    /**
     * Assigned in onCharacteristicsDiscovered and then dereferenced in onCharacteristicWrite and
     * onDescriptorsDiscovered. It must be set before the config write completes.
     */
    public BluetoothGattCharacteristic dataHandle;

    /**
     * Total number of setup steps. updateProgress divides by it, and done() reports the full
     * value.
     */
    private final float stages = 6;

    /**
     * Wall-clock time of the previous notification. It stays null until the first call to
     * parseBytes.
     */
    private Long previousTime = null;
    /**
     * Only the ACCELERATION key is read or written. It holds the counter of the last sample
     * handled, so the next notification can detect gaps.
     */
    private Map<SensorTracker.SensorType, Integer> previousPacketCounters = new HashMap<>();

    /**
     * Each construction puts the dummy entry into the shared static map again, replacing any
     * acceleration calibration stored earlier.
     */
    public NineDoFModeDelegateEFR32BG22BBStream(AbstractBall ball) {
        super(ball, mode);
        //fill in dummy calibration
        calibration.put(SensorTracker.SensorType.ACCELERATION, DUMMY_ACC_CALIBRATION);
    }

    /**
     * Adds offsets calvalues[9..11] to the input first, then multiplies by the row-major matrix in
     * calvalues[0..8]. The list needs at least 12 entries. Example with the dummy values: (4096,
     * 0, -2048) gives (2.0, 0, -1.0).
     */
    private float[] applyCal(final List<Number> calvalues, final float[] data) {

        final float[] result = new float[3];
        final float[] tmpData = new float[3];

        tmpData[0] = data[0] + calvalues.get(0+9).floatValue();
        tmpData[1] = data[1] + calvalues.get(1+9).floatValue();
        tmpData[2] = data[2] + calvalues.get(2+9).floatValue();

        result[0] = tmpData[0] * calvalues.get(0).floatValue() +
                tmpData[1] * calvalues.get(1).floatValue() +
                tmpData[2] * calvalues.get(2).floatValue();

        result[1] = tmpData[0] * calvalues.get(0+3).floatValue() +
                tmpData[1] * calvalues.get(1+3).floatValue() +
                tmpData[2] * calvalues.get(2+3).floatValue();

        result[2] = tmpData[0] * calvalues.get(0+6).floatValue() +
                tmpData[1] * calvalues.get(1+6).floatValue() +
                tmpData[2] * calvalues.get(2+6).floatValue();

        return result;
    }

    /**
     * Builds a session event whose action is the category's name. One to three values are joined
     * with ';' into VALUE; any other length leaves VALUE out. The same time goes into both the
     * receive-time and time keys.
     */
    private void fireEvent(final String equipmentId, final SensorTracker.SensorCategory type, final short[] values, final long time) {

        final Map<String, Object> data = new HashMap<>();
        data.put("com.miletor.shared.equipment.extra.EQUIPMENT", equipmentId);
        data.put("com.miletor.shared.equipment.extra.BLE", getBall().getAddress());
        data.put("com.miletor.shared.equipment.extra.TYPE", type);
        switch (values.length) {
            case 1:
                data.put("com.miletor.shared.equipment.extra.VALUE", values[0]);
                break;
            case 2:
                data.put("com.miletor.shared.equipment.extra.VALUE", values[0] + ";" + values[1]);
                break;
            case 3:
                data.put("com.miletor.shared.equipment.extra.VALUE", values[0] + ";" + values[1] + ";" + values[2]);
                break;
        }
        data.put("com.miletor.shared.equipment.action.PACKET_RECEIVE_TIME", time);
        data.put("com.miletor.shared.equipment.extra.TIME", time);
        final Event event = eventService.createEvent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action." + type.toString(), data);
        eventService.fireEvent(event);
    }

    /**
     * The timeDiff argument receives the per-sample timestamp that parseBytes computes. Events
     * carry the calibrated vector, while the recognizer and the RAW event get the uncalibrated
     * one.
     */
    private void sendData(final SensorTracker.SensorType type, final short[] data, final int packetCounter, final long timeDiff, final int dataLoss) {

        // Only magnetometer values go through a transformer, falling back to noTransform while
        // none is set. The other types are cast to float unchanged.
        final float[] rawData = (type == SensorTracker.SensorType.MAGNETOMETER) ?
                transMagData(data, (magDataTransformer==null)? SensorDataTransformer::noTransform:magDataTransformer) :
                new float[] {
                        (float) data[0], (float) data[1], (float) data[2]
                };

        final float[] calData = applyCalibration(type, rawData);

        fireEvent(ball.getId(), type, calData, timeDiff);

        // The type set combines RAW with the sensor type, and dataLoss is the gap that parseBytes
        // computed for the whole notification.
        recognizer.didReceiveSensorDataUnpacked(ball.getId(), EnumSet.of(SensorTracker.SensorType.RAW, type), rawData, packetCounter, dataLoss);

        fireEvent(ball.getId(), SensorTracker.SensorType.RAW, Arrays.copyOfRange(rawData, 0, 3), timeDiff);

        if (type == SensorTracker.SensorType.ACCELERATION) {
            // Magnitude of the calibrated vector. For example, (0.6, 0, 0.8) gives 1.0.
            final float totalAcceleration = (float) Math.sqrt(calData[0] * calData[0] + calData[1] * calData[1] + calData[2] * calData[2]);
            fireEvent(ball.getId(), SensorTracker.SensorType.TOTAL_ACCELERATION, new float[] {totalAcceleration}, timeDiff);
        }

    }

    /**
     * Applies the transformer to each element, so the output has the same length as the input (3
     * from sendData).
     */
    private float[] transMagData(final short[] data, final SensorDataTransformer dataTransformer) {
        final float[] result = new float[data.length];
        for (int i=0; i< data.length; i++) {
            result[i] = dataTransformer.transform(data[i]);
        }
        return result;
    }

    /**
     * Category used to tag packet-counter events, which makes their action name end in
     * PACKET_COUNTER.
     */
    public enum MetadataDataType implements SensorTracker.SensorCategory {
        PACKET_COUNTER;
    }


    /**
     * Falls back to the input array itself when the shared map has no entry for the type.
     */
    protected float[] applyCalibration(SensorTracker.SensorType type, float[] calorig) {
        final List<Number> calvalues = calibration.get(type);
        if (calvalues == null) {
            return calorig;
        }
        return applyCal(calvalues, calorig);
    }

    /**
     * Final setup step, reached only after the notification descriptor write succeeds. It passes
     * the primary shooter height when the recognizer provides one, and 0 otherwise.
     */
    protected void done() {
        updateProgress((int) stages);
        if (recognizer instanceof SensorTracker.ShooterSource) {
            ball.didConnect(((SensorTracker.ShooterSource) recognizer).getPrimaryShooterHeight());
        } else {
            ball.didConnect(0L);
        }
    }


    /**
     * Enables notifications locally, then writes the enable value to the descriptor. Completion is
     * reported in onDescriptorWrite.
     */
    protected void enableNotif(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                               BluetoothGattDescriptor descriptor) {
        gatt.setCharacteristicNotification(characteristic, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Requests an RSSI read on every notification, but onReadRemoteRssi ignores the result. The
     * RSSI that gets published comes from the payload byte that parseBytes reads.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        gatt.readRemoteRssi();
        if (characteristic == null) {
            Log.debug(TAG, "Characteristic is null, ignoring");
            return;
        }
        if (!characteristic.getUuid().equals(SPORTIQ_FINGERPRINT)) {
            Log.debug(TAG, "Notification from characteristic " + characteristic.getUuid().toString() + " ignoring");
            return;
        }
        final byte[] value = characteristic.getValueAsByteArray();
        parseBytes(value);

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        // The base class sees every read, including failures, before this class filters by status
        // and UUID.
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicRead: disconnected");
            return;
        }
        // The config value that was read is not inspected. Its completion only triggers the write
        // of dataMode, which continues the setup chain.
        if (characteristic.getUuid().equals(SPORTIQ_CONFIG)) {
            // write the configured data mode
            updateProgress(3);
            byte[] value = new byte[] {dataMode};
            characteristic.setValue(value);
            gatt.writeCharacteristic(characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicWrite: disconnected");
            return;
        }
        // Only a successful config write advances setup. If the data characteristic lacks the
        // notify property, no descriptor discovery starts, so done() is never reached.
        if (characteristic.getUuid().equals(SPORTIQ_CONFIG)) {
            updateProgress(4);
            // 0x10: notify property
            if ((dataHandle.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                gatt.discoverDescriptors(dataHandle,
                        AbstractBallModeDelegate.NOTIFICATION_DESCRIPTOR_UUID);
            }
        }
    }

    @Override
    public boolean onCharacteristicsDiscovered(BluetoothGatt gatt,
                                               BluetoothGattService service, int status) {
        super.onCharacteristicsDiscovered(gatt, service, status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicsDiscovered: disconnected");
            return false;
        }
        Log.debug(TAG, "iterating through service characteristics");
        updateProgress(2);
        // The data characteristic is only stored here. Reading the config characteristic is what
        // starts the remaining chain.
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (characteristic.getUuid().equals(SPORTIQ_FINGERPRINT)) {
                Log.debug(TAG, "Found characteristic " + SPORTIQ_FINGERPRINT);
                this.dataHandle = characteristic;
            } else if (characteristic.getUuid().equals(SPORTIQ_CONFIG)) {
                Log.debug(TAG, "Found characteristic " + SPORTIQ_CONFIG);
                this.configHandle = characteristic;
                gatt.readCharacteristic(characteristic);
            } else {
                Log.debug(TAG, "unknown characteristic " + characteristic.getUuid());
            }
        }
        return false;
    }

    /**
     * Service discovery does not start here. It waits for onMtuChanged, which runs after the
     * 512-byte MTU request.
     */
    @Override
    public int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        final int result = super.onConnectionStateChange(gatt, status, newState);
        // 2: connected
        if (newState == 2) {
            if (gatt.requestMtu(512)) {
                Log.debug(TAG, "Requested MTU successfully");
            } else {
                Log.debug(TAG, "Failed to request MTU");
            }
        }
        return result;
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                  int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (descriptor.getCharacteristic().getUuid().equals(SPORTIQ_FINGERPRINT)) {
                Log.debug(TAG, "onDescriptorWrite: " + descriptor.getUuid().toString() + " : "
                        + status);
                done();
            }
        } else {
            Log.error(TAG, "onDescriptorWrite: disconnected");
        }
    }

    @Override
    public boolean onDescriptorsDiscovered(BluetoothGatt gatt,
                                           BluetoothGattCharacteristic characteristic, int status) {
        super.onDescriptorsDiscovered(gatt, characteristic, status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onDescriptorsDiscovered: disconnected");
            return false;
        }
        if (characteristic.getUuid().equals(SPORTIQ_FINGERPRINT)) {
            updateProgress(5);
            BluetoothGattDescriptor descriptor = dataHandle
                    .getDescriptor(AbstractBallModeDelegate.NOTIFICATION_DESCRIPTOR_UUID);
            enableNotif(gatt, dataHandle, descriptor);
        }
        return false;
    }
    
    /**
     * Starts service discovery whatever the MTU status is, and only skips it when gatt is null.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        if (gatt != null) {
            if (gatt.discoverServices()) {
                Log.debug(TAG, "Started discovering services");
            } else {
                Log.debug(TAG, "Failed to start discovering services");
            }
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }
    
    /**
     * Success with the expected service missing is turned into GATT_FAILURE before the base class
     * is called. The base class therefore handles it as a failure, and this method returns without
     * advancing.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            final UUID uuid = SPORTIQ_NOTIFICATION_SERVICE;
            service = gatt.getService(uuid);
            if (service == null) {
                Log.warn(TAG, "Could not find service " + uuid + " retrying");
                status = BluetoothGatt.GATT_FAILURE;
            } else {
                Log.debug(TAG, "onServicesDiscovered found service "+ service);
            }
        }
        super.onServicesDiscovered(gatt, status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onServicesDiscovered: disconnected");
            return;
        }
        updateProgress(1);
        gatt.discoverCharacteristics(service, CHARACTERISTICS);
    }

    /**
     * Reports the step both as a fraction of stages and as the raw step. For example, step 3 gives
     * 0.5.
     */
    protected void updateProgress(int progress) {
        super.updateProgress(((float)progress) / stages, progress);
    }

    /**
     * Layout: a 2-byte little-endian signed counter, then an RSSI byte, then samples. Each sample
     * is a flags byte followed by 6 bytes (three little-endian shorts) per set STREAMING, ACC or
     * MAG bit. Samples get consecutive counters starting at the header counter.
     */
    protected void parseBytes(final byte[] value) {

        final long currentTime = System.currentTimeMillis();

        // On the first notification the previous one is assumed to be 100 ms earlier.
        if (previousTime == null) {
            previousTime = currentTime - 100;
        }
        final long timeDiff = currentTime - previousTime;
        previousTime = currentTime;
        ball.didReceiveData();

        int packets = 0;
        int i = 3;

        // First pass, which only counts samples so that timeDiff can be split between them. It
        // starts after the 3-byte header.
        while (i < value.length) {
            final byte flags = value[i++];
            i += ((flags & SPORTIQ_STREAMING) != 0) ? 6 : 0;
            i += ((flags & SPORTIQ_ACC) != 0 ) ? 6 : 0;
            i += ((flags & SPORTIQ_MAG) != 0 ) ? 6 : 0;
            packets++;
        }

        // If the payload has no samples, this value is never used, because the read loop does not
        // run.
        final double timeDiffPerPacket = (double) timeDiff / (double)packets;

        Integer previousPacketCounter = previousPacketCounters.get(SensorTracker.SensorType.ACCELERATION);

        // Integer.MIN_VALUE marks "no earlier notification" and turns off loss detection below.
        if (previousPacketCounter == null) {
            previousPacketCounter = Integer.MIN_VALUE;
        }

        final DataInputStream reader = new DataInputStream(new ByteArrayInputStream(value));

        // Last handled packet counter, stored for the next notification
        int previousPacketCounterForMesDisplay = Short.MIN_VALUE;

        try
        {
            // First 2 bytes rep. packet counter.
            short packetCounter;

            // Read the first 2 bytes, which have a short(int has 4bytes),
            // assume signed to get packetCounter as signed
            {
                final byte[] valBuf = new byte[Short.BYTES];
                final short[] valShorts = new short[1];
                reader.read(valBuf);
                ByteBuffer.wrap(valBuf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(valShorts);
                packetCounter = valShorts[0];
            }
            previousPacketCounterForMesDisplay = packetCounter;

            //we have RSSI val here
            final byte rssi = reader.readByte();
            // The RSSI byte from the payload is published as its own event, timestamped with the
            // notification time rather than a sample time.
            final Map<String, Object> rssiData = new HashMap<>();
            rssiData.put("com.miletor.shared.equipment.extra.EQUIPMENT", ball.getId());
            rssiData.put("com.miletor.shared.equipment.extra.BLE", ball.getAddress());
            rssiData.put("com.miletor.shared.equipment.extra.VALUE", rssi);
            rssiData.put("com.miletor.shared.equipment.extra.TIME", currentTime);
            final Event rssiEvent = eventService.createEvent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action.RSSI", rssiData);
            eventService.fireEvent(rssiEvent);


            Log.debug(TAG, "Received " + value.length + " bytes, pc: " + packetCounter);

            // Handle 16 bit counter wrap-around
            if ((int) previousPacketCounter > (int) packetCounter) {
                // Example: previous 32767 and current -32768; previous becomes -32769, so current
                // equals previous + 1 and no loss is counted.
                previousPacketCounter -= (Short.MAX_VALUE + 1) * 2;
            }

            int dataLoss = 0;
            // The loss is the number of skipped counters. For example, previous 10 and header 13
            // gives dataLoss 2.
            if (((int) previousPacketCounter != Integer.MIN_VALUE) && (packetCounter != (int) previousPacketCounter + 1)) {
                Log.warn(TAG, "Missing packets " + (packetCounter - previousPacketCounter));
                dataLoss = (int) packetCounter - (int) previousPacketCounter - 1;
            }

            // Lowered by one so that the increment at the top of the loop gives the first sample
            // the header counter.
            packetCounter--;
            previousPacketCounterForMesDisplay = packetCounter;

            final byte[] data = new byte[6];
            final short[] datashort = new short[3];
            int err;

            long currentPacketArrivedTime;
            // Each iteration handles one sample. A sample whose flags have none of the three bits
            // emits nothing but still uses up a counter value.
            while (reader.available() != 0) {

                // Self-series ensuring packet counter
                packetCounter++;
                final byte flags = reader.readByte();
                previousPacketCounterForMesDisplay = packetCounter;

                // The first 6-byte block, flagged by STREAMING, is handled as ACCELERATION.
                if ((flags & SPORTIQ_STREAMING) != 0) {
                    // A short block stops all decoding for this notification. The counter already
                    // stored for this sample is still saved at the end.
                    if ((err = reader.read(data)) < Short.BYTES * 3) {
                        Log.error(TAG, "Unexpected end of data (" + String.format("%02X ", flags) + "), err: " + err);
                        break;
                    }

                    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(datashort);

                    // Spreads the samples evenly back to the previous notification. With 4 samples
                    // over 100 ms they get now-100, now-75, now-50 and now-25.
                    currentPacketArrivedTime = Math.round(currentTime - packets * timeDiffPerPacket);
                    fireEvent(ball.getId(),
                            MetadataDataType.PACKET_COUNTER, new float[] {packetCounter}, 
                            currentPacketArrivedTime);

                    sendData(SensorTracker.SensorType.ACCELERATION, datashort, packetCounter, currentPacketArrivedTime, dataLoss);

                }

                // The block flagged by ACC is handled as MAGNETOMETER.
                if ((flags & SPORTIQ_ACC) != 0) {
                    if ((err = reader.read(data)) < Short.BYTES * 3) {
                        Log.error(TAG, "Unexpected end of data (" + String.format("%02X ", flags) + "), err: " + err);
                        break;
                    }

                    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(datashort);

                    currentPacketArrivedTime = Math.round(currentTime - packets * timeDiffPerPacket);
                    fireEvent(ball.getId(),
                            MetadataDataType.PACKET_COUNTER, new float[] {packetCounter},
                            currentPacketArrivedTime);

                    sendData(SensorTracker.SensorType.MAGNETOMETER, datashort, packetCounter, currentPacketArrivedTime, dataLoss);

                }

                // The block flagged by MAG is handled as ANGULAR.
                if ((flags & SPORTIQ_MAG) != 0) {
                    err = reader.read(data);

                    if (err < Short.BYTES * 3) {
                        Log.error(TAG, "Unexpected end of data (" + String.format("%02X ", flags) + "), err: " + err);
                        break;
                    }

                    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(datashort);

                    currentPacketArrivedTime = Math.round(currentTime - packets * timeDiffPerPacket);
                    fireEvent(ball.getId(),
                            MetadataDataType.PACKET_COUNTER, new float[] {packetCounter},
                            currentPacketArrivedTime);
                    sendData(SensorTracker.SensorType.ANGULAR, datashort, packetCounter, currentPacketArrivedTime, dataLoss);

                }

                // Shrinks the back-offset for the next sample's timestamp.
                packets--;
            }

        } catch (IOException e) {
            Log.warn(TAG, "Failed to read incoming sensor data: " + e.getLocalizedMessage());
        }

        // Saves the counter of the last sample reached, which is compared against the next
        // notification's header.
        previousPacketCounters.put(SensorTracker.SensorType.ACCELERATION, previousPacketCounterForMesDisplay);
    }

    /**
     * Overload used by sendData and for packet-counter events. The payload layout matches the
     * short[] version.
     */
    private void fireEvent(final String equipmentId, final SensorTracker.SensorCategory type, final float[] values, final long time) {

        final Map<String, Object> data = new HashMap<>();
        data.put("com.miletor.shared.equipment.extra.EQUIPMENT", equipmentId);
        data.put("com.miletor.shared.equipment.extra.BLE", getBall().getAddress());
        data.put("com.miletor.shared.equipment.extra.TYPE", type);
        switch (values.length) {
            case 1:
                data.put("com.miletor.shared.equipment.extra.VALUE", values[0]);
                break;
            case 2:
                data.put("com.miletor.shared.equipment.extra.VALUE", values[0] + ";" + values[1]);
                break;
            case 3:
                data.put("com.miletor.shared.equipment.extra.VALUE", values[0] + ";" + values[1] + ";" + values[2]);
                break;
        }
        data.put("com.miletor.shared.equipment.action.PACKET_RECEIVE_TIME", time);
        data.put("com.miletor.shared.equipment.extra.TIME", time);
        final Event event = eventService.createEvent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action." + type.toString(), data);
        eventService.fireEvent(event);
    }

    @Override
    public int getTimeoutLimit() {
        return 20000;
    }

}
