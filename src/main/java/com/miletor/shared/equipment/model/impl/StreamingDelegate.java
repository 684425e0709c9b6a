/*
 * Configures a sensor ball over BLE and then turns the sensor packets it streams over an L2CAP
 * channel into session events and recognizer input. The setup runs as a chain of callbacks: a
 * found service starts characteristic discovery, which reads DATA_MODE; the read triggers a write
 * of the static dataMode; a successful write opens the channel; and a successful open registers
 * this object as the channel's reader and reports the ball as connected. Each read() decodes
 * packets, lines up the magnetometer and gyroscope samples against the accelerometer samples, and
 * spreads timestamps over the time since the previous read. The packet counter and read time carry
 * over from one read to the next, and the static settings are shared by every instance.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothDevice;
import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;
import com.miletor.shared.equipment.hw.ble.L2CAPChannel;
import com.miletor.shared.equipment.model.SensorDataTransformer;
import com.miletor.shared.services.Event;
import com.miletor.shared.util.Log;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import sensor.stream.PacketDecoder;
import sensor.stream.SampleKey;
import sensor.stream.SensorBuffer;

import recognition.SensorTracker;

/**
 * Acts as both the GATT callback target during setup and the L2CAP input delegate once streaming
 * starts.
 */
public class StreamingDelegate extends AbstractBallModeDelegate implements L2CAPChannel.Delegate, AbstractBallModeDelegate.Streamable {

    /**
     * Accelerometer data update, normal
     */
    public static final short ACC_NORMAL = 1;
    /**
     * Accelerometer data update, high
     */
    public static final short ACC_HIGH = 2;
    /**
     * Accelerometer data update, ultra high
     */
    public static final short ACC_ULTRA_HIGH = 3;
    /**
     * Accelerometer not sending new data
     */
    public static final short ACC_OFF = 0;
    /**
     * Gyroscope data update, normal
     */
    public static final short GYR_NORMAL = 8;
    /**
     * Gyroscope data update, high
     */
    public static final short GYR_HIGH = 16;
    /**
     * Gyroscope data update, ultra high
     */
    public static final short GYR_ULTRA_HIGH = 24;
    /**
     * Gyroscope not sending new data
     */
    public static final short GYR_OFF = 0;
    /**
     * Magnetometer data update, normal
     */
    public static final short MAG_NORMAL = 64;
    /**
     * Magnetometer data update, high
     */
    public static final short MAG_HIGH = 128;
    /**
     * Magnetometer data update, ultra high
     */
    public static final short MAG_ULTRA_HIGH = 3072;
    /**
     * Magnetometer power save
     */
    public static final short MAG_PWR_SAVE = 512;
    /**
     * Magnetometer not sending new data
     */
    public static final short MAG_OFF = 0;
    /**
     * Turn on packet nap between sending data packets
     */
    public static final short NAP = 1024;

    private static final UUID BALL_SERVICE = UUID.fromString("eb57caca-4247-c091-3c01-75136a0dcc6a");
    private static final UUID DATA_MODE = UUID.fromString("eb57cacb-4247-c091-3c01-75136a0dcc6a");
    private static final UUID SELF_TEST = UUID.fromString("eb57cacc-4247-c091-3c01-75136a0dcc6a");
    private static final UUID WAKEUP_MODE = UUID.fromString("eb57cacd-4247-c091-3c01-75136a0dcc6a");
    private static final UUID SD_MODEL_VERSION = UUID.fromString("eb57cace-4247-c091-3c01-75136a0dcc6a");
    private static final UUID DATA_ENCODING = UUID.fromString("eb57cacf-4247-c091-3c01-75136a0dcc6a");
    /**
     * The characteristics passed to discoverCharacteristics once the ball service has been found.
     */
    private static final List<UUID> CHARACTERISTICS = Arrays.asList(DATA_MODE, SELF_TEST, WAKEUP_MODE, SD_MODEL_VERSION, DATA_ENCODING);

    /**
     * Static, so changing it affects every instance; getTimeoutLimit hands it to the base class.
     */
    public static int connectionTimeout = 20000;

    /**
     * The magnetometer data transformer. If set to null, the raw magnetometer values are used.
     */
    public static SensorDataTransformer magDataTransformer = null;

    /**
     * Static and read when DATA_MODE is read, so a change must happen before that to be sent; the
     * default 1 | 64 = 65 goes out as bytes {65, 0}.
     */
    public static short dataMode = ACC_NORMAL | MAG_NORMAL;

    /**
     * Twelve entries in the layout applyCalibration expects: a 3x3 row-major matrix at indices
     * 0..8 and per-axis offsets at 9..11; a raw reading of 2048 on one axis maps to 1.0.
     */
    private static final List<Number> DUMMY_ACC_CALIBRATION = Collections.unmodifiableList(Arrays.asList(
            1 / 2048D, 0, 0, 0,
            1 / 2048D, 0, 0, 0,
            1 / 2048D, 0, 0, 0));

    /**
     * Same layout as the accelerometer list; a raw reading of 32768 on one axis maps to 2000.0.
     */
    private static final List<Number> DUMMY_ANG_CALIBRATION = Collections.unmodifiableList(Arrays.asList(
            2000 / 32768D, 0, 0, 0,
            2000 / 32768D, 0, 0, 0,
            2000 / 32768D, 0, 0, 0));

    private L2CAPChannel channel;
    /**
     * There is no magnetometer entry, so magnetometer values pass through applyCalibration
     * unchanged.
     */
    private final Map<SensorTracker.SensorType, List<Number>> calibration = new HashMap<>();

    private final PSM psm = PSM.STREAM;
    /**
     * A single buffer reused for every getBuffer call rather than one per read.
     */
    private final byte[] defaultBuffer = new byte[2048];

    private final PacketDecoder parser = new PacketDecoder();

    /**
     * Null until the first read, which then acts as if 200 time units passed since a previous one.
     */
    private Long previousTime = null;
    /**
     * Holds the counter value expected next; null until a packet has been fully processed, so the
     * first packet never reports a gap.
     */
    private Integer previousPacketCounter = null;

    private final String TAG = StreamingDelegate.class.getSimpleName();

    public StreamingDelegate(AbstractBall ball) {
        super(ball, 12);
        calibration.put(SensorTracker.SensorType.ACCELERATION, DUMMY_ACC_CALIBRATION);
        calibration.put(SensorTracker.SensorType.ANGULAR, DUMMY_ANG_CALIBRATION);
    }

    /**
     * Adds the offsets at 9..11 to the three raw axes and then multiplies by the 3x3 matrix; with
     * the dummy accelerometer list, raw (4096, 0, -2048) gives (2.0, 0.0, -1.0). With no entry for
     * the type it returns the input array itself, not a copy. It needs at least three raw values
     * and twelve list entries.
     */
    private float[] applyCalibration(SensorTracker.SensorType sensorType, float[] rawData) {

        List<Number> calibration = this.calibration.get(sensorType);

        if (calibration == null) {
            return rawData;
        }

        final float[] output = new float[3];
        final float[] offset = new float[3];

        for (int i = 0; i < 3; i++) {
            offset[i] = (rawData[i] + calibration.get(i+9).floatValue());
        }

        output[0] = (offset[0] * calibration.get(0).floatValue() + offset[1] * calibration.get(1).floatValue() + offset[2] * calibration.get(2).floatValue());
        output[1] = (offset[0] * calibration.get(3).floatValue() + offset[1] * calibration.get(4).floatValue() + offset[2] * calibration.get(5).floatValue());
        output[2] = (offset[0] * calibration.get(6).floatValue() + offset[1] * calibration.get(7).floatValue() + offset[2] * calibration.get(8).floatValue());

        return output;
    }

    /**
     * Called once the L2CAP channel is open; it reports the primary shooter height to the ball
     * when the recognizer can supply one and 0 otherwise.
     */
    private void done() {

        updateProgress(Progress.DONE);

        if (recognizer instanceof SensorTracker.ShooterSource)
            ball.didConnect(((SensorTracker.ShooterSource)recognizer).getPrimaryShooterHeight());
        else
            ball.didConnect(0L);
    }

    /**
     * Builds one session event whose action name is the category's toString appended to the action
     * prefix. One value is stored as a Float, and two or three as a semicolon-joined string, e.g.
     * {1.0, 0.0, -1.0} becomes "1.0;0.0;-1.0". Lengths 0, 4, 5 and anything above 5 add no VALUE
     * extra. The timestamp is stored under two keys.
     */
    private void fireEvent(String equipment, SensorTracker.SensorCategory type, float[] value, long timestamp) {
        final Map<String, Object> extras = new HashMap<>();
        extras.put("com.miletor.shared.equipment.extra.EQUIPMENT", equipment);
        extras.put("com.miletor.shared.equipment.extra.BLE", getBall().getAddress());
        extras.put("com.miletor.shared.equipment.extra.TYPE", type);
        switch (value.length) {
            case 0:
            case 4:
            case 5:
                break;
            case 3:
                extras.put("com.miletor.shared.equipment.extra.VALUE", value[0] + ";" + value[1] + ";" + value[2]);
                break;
            case 2:
                extras.put("com.miletor.shared.equipment.extra.VALUE", value[0] + ";" + value[1]);
                break;
            case 1:
                extras.put("com.miletor.shared.equipment.extra.VALUE", value[0]);
                break;
        }
        extras.put("com.miletor.shared.equipment.action.PACKET_RECEIVE_TIME", timestamp);
        extras.put("com.miletor.shared.equipment.extra.TIME", timestamp);
        final Event e = eventService.createEvent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action." + type.toString(), extras);
        eventService.fireEvent(e);
    }

    /**
     * Only logs an IOException; there is no retry here, and the open's outcome arrives later
     * through onOpenL2CAPChannel.
     */
    private void openL2CAPChannel() {
        updateProgress(Progress.L2CAP);
        try {
            Log.debug(TAG, "Opening L2CAP channel!");
            getBall().getDevice().openL2CAPChannel(psm.psm);
        } catch (IOException e) {
            Log.error(TAG, "Failed to open L2CAP channel: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Converts one three-axis sample and sends it four ways: the calibrated typed event, the
     * uncalibrated recognizer call, the RAW event, and for acceleration a magnitude event. The
     * magnetometer goes through magDataTransformer when one is set; any other type uses the first
     * three samples as floats.
     */
    private void sendData(SensorTracker.SensorType sensorType, short[] samples, int packetCounter, long timestamp, int numberOfMissingPackets) {

        float[] values;

        if (sensorType == SensorTracker.SensorType.MAGNETOMETER && magDataTransformer != null)
            values = magDataTransformer.transform(samples);
        else
            values = new float[] {samples[0], samples[1], samples[2]};

        final float[] calibrated = applyCalibration(sensorType, values);

        fireEvent(ball.getId(), sensorType, calibrated, timestamp);

        // the recognizer and the RAW event get the uncalibrated values
        recognizer.didReceiveSensorDataUnpacked(ball.getId(), EnumSet.of(SensorTracker.SensorType.RAW, sensorType), values, packetCounter, numberOfMissingPackets);

        // copyOfRange always yields exactly three values, cutting off extra transformer output or
        // padding short output with zeros.
        fireEvent(ball.getId(), SensorTracker.SensorType.RAW, Arrays.copyOfRange(values, 0, 3), timestamp);

        // The magnitude uses calibrated values, so calibrated (0.6, 0.0, 0.8) gives 1.0.
        if (sensorType == SensorTracker.SensorType.ACCELERATION)
            fireEvent(ball.getId(), SensorTracker.SensorType.TOTAL_ACCELERATION, new float[]{ (float)Math.sqrt(calibrated[0] * calibrated[0] + calibrated[1] * calibrated[1] + calibrated[2] * calibrated[2]) }, timestamp);
    }

    /**
     * Drops the list with a debug log unless it holds exactly one value.
     */
    private void sendRssi(List<Integer> values, long timestamp) {

        if (values.size() != 1) {
            Log.debug(TAG, "Expected one (1) RSSI value!");
            return;
        }

        final int rssi = values.get(0);

        final Map<String, Object> extras = new HashMap<>();
        extras.put("com.miletor.shared.equipment.extra.EQUIPMENT", ball.getId());
        extras.put("com.miletor.shared.equipment.extra.BLE", ball.getAddress());
        extras.put("com.miletor.shared.equipment.extra.VALUE", rssi);
        extras.put("com.miletor.shared.equipment.extra.TIME", timestamp);

        final Event e = eventService.createEvent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action.RSSI", extras);
        eventService.fireEvent(e);
    }

    /**
     * Sensor data arrives over L2CAP, so GATT notifications are only logged.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if(characteristic == null) {
            Log.debug(TAG, "Characteristic is null, ignoring");
            return;
        }

        Log.debug(TAG, "Notification from characteristic " + characteristic.getUuid().toString() + " ignoring");
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicRead: disconnected");
            return;
        }

        // A completed DATA_MODE read is the signal to write the configured mode back; reads of
        // other characteristics do nothing here.
        if (characteristic.getUuid().equals(DATA_MODE)) {
            updateProgress(Progress.CHAR_DISCOVER_END);
            // Little-endian order, low byte first: 1024 | 64 = 1088 is written as {0x40, 0x04}.
            characteristic.setValue(new byte[] {(byte)dataMode, (byte)(dataMode >> 8)});
            gatt.writeCharacteristic(characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicWrite: disconnected");
            return;
        }

        // The channel opens only after the device has accepted the DATA_MODE write, so streaming
        // starts in the configured mode.
        if (characteristic.getUuid().equals(DATA_MODE)) {
            openL2CAPChannel();
        }
    }

    @Override
    public boolean onCharacteristicsDiscovered(BluetoothGatt gatt, BluetoothGattService ballService, int status) {
        super.onCharacteristicsDiscovered(gatt, ballService, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicsDiscovered: disconnected");
            return false;
        }

        Log.debug(TAG, "iterating through service characteristics");

        updateProgress(Progress.CHAR_DISCOVER_BEGIN);
        for(BluetoothGattCharacteristic characteristic : ballService.getCharacteristics()) {
            UUID characteristicUUID = characteristic.getUuid();

            if(characteristicUUID.equals(DATA_MODE)) {
                Log.debug(TAG, "Found characteristic " + DATA_MODE);
                gatt.readCharacteristic(characteristic);
            } else if(characteristicUUID.equals(SELF_TEST)) {
                Log.debug(TAG, "Found characteristic " + SELF_TEST);
            } else if(characteristicUUID.equals(WAKEUP_MODE)) {
                Log.debug(TAG, "Found characteristic " + WAKEUP_MODE);
            } else if(characteristicUUID.equals(SD_MODEL_VERSION)) {
                Log.debug(TAG, "Found characteristic " + SD_MODEL_VERSION);
            } else if(characteristicUUID.equals(DATA_ENCODING)) {
                Log.debug(TAG, "Found characteristic " + DATA_ENCODING);
            } else {
                Log.debug(TAG, "unknown characteristic " + characteristic.getUuid());
            }
        }

        return false;
    }

    @Override
    public int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        int r =  super.onConnectionStateChange(gatt, status, newState);
        // On newState 0 the open channel is closed. An IOException from close is rethrown
        // unchecked to the caller, and the channel field keeps the closed reference.
        if (newState == 0) {
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return r;
    }

    @Override
    public boolean onOpenL2CAPChannel(BluetoothDevice device, L2CAPChannel channel, int status) {
        // The base class decides whether the open succeeded. Only then is the channel kept and
        // this object registered to receive its data through read, getBuffer and getLength.
        boolean result = super.onOpenL2CAPChannel(device, channel, status);

        if(!result) {
            Log.debug(TAG, "L2CAP open failed");
            return false;
        }

        Log.debug(TAG, "L2CAP open succeeded, channel: " + channel + " status: " + status);
        this.channel = channel;
        channel.setInputStreamDelegate(this);
        done();
        return true;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A missing ball service is turned into GATT_FAILURE, so the base class treats the
        // discovery as failed and no characteristic discovery starts.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service = gatt.getService(BALL_SERVICE);
            if (service == null) {
                Log.warn(TAG, "Could not find service " + BALL_SERVICE + " retrying");
                // report the discovery as failed
                status = BluetoothGatt.GATT_FAILURE;
            } else {
                Log.debug(TAG, "onServicesDiscovered found service " + service);
            }
        }

        super.onServicesDiscovered(gatt, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onServicesDiscovered: disconnected");
            return;
        }

        updateProgress(Progress.SERVICES_DISCOVERED);
        gatt.discoverCharacteristics(service, CHARACTERISTICS);
    }

    /**
     * Each call is timed against the previous call, and the decoder passes each decoded header and
     * buffer group to the callback below.
     */
    @Override
    public void read(byte[] data) {

        final long currentTime = System.currentTimeMillis();

        if (previousTime == null)
            previousTime = currentTime - 200;

        // The gap since the last read is split evenly over the samples: with 10 samples and a gap
        // of 100, sample 0 is stamped currentTime - 100 and sample 9 currentTime - 10.
        final long timeFrame = currentTime - previousTime;
        previousTime = currentTime;

        ball.didReceiveData();

        try {
            // The callback returns true once the samples are sent and false when the axis buffers
            // disagree in length.
            parser.decode(data, (h, bg) -> {

                List<Integer> accX = new ArrayList<>(), accY = new ArrayList<>(), accZ = new ArrayList<>();
                List<Integer> magX = new ArrayList<>(), magY = new ArrayList<>(), magZ = new ArrayList<>();
                List<Integer> gyrX = new ArrayList<>(), gyrY = new ArrayList<>(), gyrZ = new ArrayList<>();

                long numberOfMissingPackets = 0;
                // sample offsets of the gyroscope and magnetometer streams within the accelerometer stream
                int imu = Integer.MAX_VALUE;
                int mag = 0;
                int packetCounter = h.getValue();

                // The expected counter is the previous header plus its sample count: header 100
                // with 12 samples expects 112, so a next header of 124 reports 12 missing. A
                // counter that goes backwards gives a negative number.
                if (previousPacketCounter != null && packetCounter != previousPacketCounter) {
                    Log.warn(TAG, "Missing packets " + (packetCounter - previousPacketCounter));
                    numberOfMissingPackets = (packetCounter - previousPacketCounter);
                }

                // When several magnetometer or gyroscope keys are present, the offset comes from
                // whichever entry is visited last. RSSI is sent at once, stamped with the read
                // time.
                for (Map.Entry<SampleKey, SensorBuffer> e : bg.getBuffers().entrySet()) {
                    if (e.getKey().getType() == SampleKey.SensorType.ACC_X) {
                        accX = e.getValue().getValues();
                    } else if (e.getKey().getType() == SampleKey.SensorType.ACC_Y) {
                        accY = e.getValue().getValues();
                    } else if (e.getKey().getType() == SampleKey.SensorType.ACC_Z) {
                        accZ = e.getValue().getValues();
                    } else if (e.getKey().getType() == SampleKey.SensorType.MAG_X) {
                        mag = e.getKey().getOffset();
                        magX = e.getValue().getValues();
                    } else if (e.getKey().getType() == SampleKey.SensorType.MAG_Y) {
                        mag = e.getKey().getOffset();
                        magY = e.getValue().getValues();
                    } else if (e.getKey().getType() == SampleKey.SensorType.MAG_Z) {
                        mag = e.getKey().getOffset();
                        magZ = e.getValue().getValues();
                    } else if (e.getKey().getType() == SampleKey.SensorType.GYR_X) {
                        imu = e.getKey().getOffset();
                        gyrX = e.getValue().getValues();
                    } else if (e.getKey().getType() == SampleKey.SensorType.GYR_Y) {
                        imu = e.getKey().getOffset();
                        gyrY = e.getValue().getValues();
                    } else if (e.getKey().getType() == SampleKey.SensorType.GYR_Z) {
                        imu = e.getKey().getOffset();
                        gyrZ = e.getValue().getValues();
                    } else if (e.getKey().getType() == SampleKey.SensorType.RSSI) {
                        sendRssi(e.getValue().getValues(), currentTime);
                    }
                }

                // Absent sensors keep their empty default lists and still pass these checks. The
                // accelerometer length alone sets the sample count.
                final boolean validAccelerometerBuffers = (accX.size() == accY.size()) && (accY.size() == accZ.size());
                final boolean validMagBuffers = (magX.size() == magY.size()) && (magY.size() == magZ.size());
                final boolean validGyroBuffers = (gyrX.size() == gyrY.size()) && (gyrY.size() == gyrZ.size());
                final int samples = accX.size();

                if (validAccelerometerBuffers && validMagBuffers && validGyroBuffers) {

                    // The number of accelerometer samples between two magnetometer samples.
                    final int frameStep = computeMagInterval();
                    final double t = timeFrame / (double)samples;
                    int m = 0;

                    for (int i = 0; i < samples; i++) {

                        final short[] mags;
                        final short[] gyr;
                        final short[] accs;

                        long timestamp = Math.round(currentTime - (samples - i) * t);

                        // Magnetometer sample m belongs to accelerometer index mag + m *
                        // frameStep; with mag 2, frameStep 8 and two magnetometer samples, they
                        // land at i = 2 and i = 10. At a shared index the magnetometer is sent
                        // before the accelerometer.
                        if (i == mag + m * frameStep && m < magX.size()) {

                            mags = new short[] { (short) (int) magX.get(m), (short) (int) magY.get(m), (short) (int) magZ.get(m) };
                            fireEvent(ball.getId(), MetadataDataType.PACKET_COUNTER, new float[]{ (float) packetCounter }, timestamp);
                            sendData(SensorTracker.SensorType.MAGNETOMETER, mags, packetCounter, timestamp, (int)numberOfMissingPackets);
                            m++;
                        }

                        accs = new short[] { (short) (int) accX.get(i), (short) (int) accY.get(i), (short) (int) accZ.get(i) };

                        fireEvent(ball.getId(), MetadataDataType.PACKET_COUNTER, new float[] { (float) packetCounter }, timestamp);
                        sendData(SensorTracker.SensorType.ACCELERATION, accs, packetCounter, timestamp, (int)numberOfMissingPackets);

                        // Gyroscope samples start at accelerometer index imu and then follow one
                        // per index, so gyroscope sample i - imu goes with accelerometer sample i.
                        if (i >= imu) {
                            gyr = new short[] { (short) (int) gyrX.get(i - imu), (short) (int) gyrY.get(i - imu), (short) (int) gyrZ.get(i - imu) };
                            fireEvent(ball.getId(), MetadataDataType.PACKET_COUNTER, new float[] { (float) packetCounter }, timestamp);
                            sendData(SensorTracker.SensorType.ANGULAR, gyr, packetCounter, timestamp, (int)numberOfMissingPackets);
                        }

                        // Incremented once per accelerometer sample, so each sample's events carry
                        // the header counter plus that sample's index.
                        packetCounter++;
                    }

                    // Stored only on success; a rejected packet leaves the expected counter
                    // unchanged for the next gap check.
                    previousPacketCounter = packetCounter;

                } else {

                    Log.debug(TAG, "Data streams are not consistent!");
                    return false;
                }

                return true;
            });

        } catch (BufferUnderflowException bue) {
            Log.debug(TAG, "Data packet is malformed!");
        }
    }

    /**
     * Returns 16 or 8 when an accelerometer or gyroscope high bit is set and 8 or 4 otherwise, the
     * smaller value when the magnetometer high bit is set. ACC_ULTRA_HIGH and GYR_ULTRA_HIGH
     * contain the high bit and count as high here; MAG_ULTRA_HIGH does not contain bit 128. The
     * default mode 65 gives 8.
     */
    private int computeMagInterval() {

        final boolean isAccHigh = (dataMode & ACC_HIGH) != 0;
        final boolean isGyrHigh = (dataMode & GYR_HIGH) != 0;
        final boolean isMagHigh = (dataMode & MAG_HIGH) != 0;

        if (isAccHigh || isGyrHigh) {
            return isMagHigh ? 8 : 16;
        } else {
            return isMagHigh ? 4 : 8;
        }
    }

    @Override
    public byte[] getBuffer() {
        return defaultBuffer;
    }

    @Override
    public int getLength(byte[] buffer, int offset, int count) {
        return count;
    }

    @Override
    public int getTimeoutLimit() {
        return connectionTimeout;
    }

    private void updateProgress(Progress progress) {
        super.updateProgress(progress.getProgress(), progress.getStage());
    }

    /**
     * Category for the packet-counter events, whose action name ends in PACKET_COUNTER.
     */
    public enum MetadataDataType implements SensorTracker.SensorCategory {
        PACKET_COUNTER
    }

    /**
     * Declaration order sets the reported stage and progress, so reordering or adding constants
     * changes every value.
     */
    private enum Progress {
        SERVICES_DISCOVERED,
        CHAR_DISCOVER_BEGIN,
        CHAR_DISCOVER_END,
        L2CAP,
        DONE;

        /**
         * Fraction of the stages reached, counting this one: SERVICES_DISCOVERED gives 1/5 = 0.2
         * and DONE gives 1.0.
         */
        float getProgress() {
            return (ordinal() + 1f) / stages();
        }

        int getStage() {
            return ordinal();
        }

        int stages() {
            return Progress.values().length;
        }
    }
}
