/*
 * Turns motion-sensor data from one device into scored basketball shots and reports each result as
 * events. Readings come in along two paths. didReceiveData takes a whole packet batch described by
 * a HEADER packet. onPrefilterEvent builds a shot step by step: SHOT_FOUND, then FLAT, then
 * SHOT_COMPLETE, all under the same begin bin. Both paths calibrate raw x/y/z values, fill a
 * SensorDataBuffer, and ask the configured SensorTracker.ShotClassifier for make, miss or
 * not-a-shot. shotAccepted then derives shooter, velocity, distance, swish and angles from
 * subclass models and sends them to the registered callbacks. Shots wait in the shared shots map,
 * keyed by begin bin, until the sensor-data getters have used up their fetch counters.
 */
package com.miletor.shared.shotclassifier;

import com.miletor.shared.common.AbstractCallbackRegistry;
import com.miletor.shared.common.AccelSample;
import com.miletor.shared.common.SensorDataBuffer;
import com.miletor.shared.util.Log;
import recognition.PlayStyle;
import recognition.SensorTracker;
import recognition.ShotKind;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Subclasses supply the models: velocity, distance coefficients, shot type, swish, shooter,
 * release angle and the per-shot SensorDataBuffer. The base class keeps the calibration, the shots
 * map and the event plumbing. setShotClassifier must be called before data arrives, because both
 * input paths call shotClassifier.shot.
 */
public abstract class AbstractTensorflowClassifier extends AbstractCallbackRegistry implements ShotClassifier, SensorTracker.VelocityModel, SensorTracker.ShotClassifierAware, SensorTracker.AppStateListener, SensorTracker.ShotCalibrator {

    /**
     * Used only as an extras key in the sensor-level logEvent, where it holds the same count value
     * as TIME_EXTRA.
     */
    public static final String PACKET_RECEIVE_TIME_ACTION = "com.miletor.shared.equipment.action.PACKET_RECEIVE_TIME";

    /**
     * Static, so one logger serves every instance. While it is null, per-sample sensor events are
     * dropped, and "Logger not set" is printed at most once every 10 seconds per instance.
     */
    public static Logger logger;
    public static final String SESSION_EVENT = "com.miletor.shared.equipment.category.SESSION";
    /**
     * Milliseconds per accelerometer bin. The code turns time in seconds into len * interval /
     * 1000 and event times into bin * 10, and it is also the default Shot.interval.
     */
    private static final int SAMPLE_INTERVAL = 10;
    /**
     * Bin length used for magnetometer event timestamps. In onPrefilterEvent the i-th magnetometer
     * sample is placed at index + i * 80 / 10, so sample 3 lands 24 accelerometer bins after
     * index.
     */
    private static final int MAG_SAMPLE_INTERVAL = 80;


    /**
     * Receives SESSION_EVENT as the event, ACTION_PREFIX plus the sensor category as the source,
     * and the extras map built by the sensor-level logEvent.
     */
    public interface Logger {
        void log(String event, String source, Map extras);
    }

    /**
     * The app's answers to the classifier: the ball size of a ball, which picks the training set
     * of the distance model, and the signed-in player. The defaults answer 1 and no player, so an
     * app sets only what it knows.
     */
    public static abstract class Delegate implements SensorTracker.BallSizeProvider {
        @Override
        public int getBallSize(String address) {
            return 1;
        }

        public String getPlayerId() {
            return null;
        }
    }

    /**
     * All keys share this prefix, so TIME_EXTRA, for example, reads
     * "com.miletor.shared.equipment.extra.TIME".
     */
    private static final String PREFIX = "com.miletor.shared.equipment.";
    private static final String EVENT_PREFIX = PREFIX + "category.";
    public static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String EXTRA_PREFIX = PREFIX + "extra.";
    public static final String EQUIPMENT_EXTRA = EXTRA_PREFIX + "EQUIPMENT";
    public static final String EQUIPMENT_BLE_ADDRESS_EXTRA = EXTRA_PREFIX + "BLE";
    public static final String TIME_EXTRA = EXTRA_PREFIX + "TIME";
    public static final String TYPE_EXTRA = EXTRA_PREFIX + "TYPE";
    public static final String VALUE_EXTRA = EXTRA_PREFIX + "VALUE";
    /**
     * FLIP_Y and PROCESS_NOT_A_SHOTS are the setting keys read by init. A value counts as on when
     * it parses as true or equals "1".
     */
    public static final String FLIP_Y = "flipY";
    public static final String SHOT_CLASSIFIER = "classifier";
    public static final String PROCESS_NOT_A_SHOTS = "processAll";
    private static final String TAG = AbstractTensorflowClassifier.class.getSimpleName();

    public static final String TF1_SHOT_CLASSIFIER = "tf1";
    public static final String TF2_SHOT_CLASSIFIER = "tf2";
    /**
     * A null classifier makes didReceiveData throw. In onPrefilterEvent the resulting exception is
     * caught and only logged.
     */
    protected SensorTracker.ShotClassifier shotClassifier;
    protected int counter = 0;
    /**
     * Time of the last "Logger not set" message, used to throttle that message.
     */
    protected long lastPrintTimestamp = 0;
    /**
     * The first address seen by either receive method is kept. Only setAddress replaces it later.
     */
    protected String address = null;
    /**
     * Per sensor type, a list of 12 numbers: a row-major 3x3 matrix followed by 3 offsets, as
     * applyCal reads them. The entry for ACCELERATION is filled lazily with the dummy values when
     * missing.
     */
    protected Map<SensorTracker.SensorType, List<Number>> calibration = new HashMap<>();
    /**
     * Keyed by begin bin. A new shot with the same begin replaces the old entry.
     */
    Map<Integer, Shot> shots = new HashMap<>();
    /**
     * Counters keyed by the ShotResult name. init resets them to 0, and each classification adds
     * 1.
     */
    Map<String, Number> stats = new HashMap<>();
    /**
     * Latest magnetometer and angular readings, held until the next acceleration reading merges
     * them in and clears them.
     */
    float[] prevMag = null;
    float[] prevAng = null;
    /**
     * Either 1 or -1. It multiplies the y scale of the dummy accelerometer calibration. init must
     * run before the first acceleration sample, because the flipped dummy is built once and then
     * stored.
     */
    int flipY = 1;
    /**
     * When true, SHOT_COMPLETE keeps not-a-shot results and scores them with make still at -1.
     */
    boolean processNotAShots = false;

    /**
     * Computes M * (data + offset). For example, under the dummy accelerometer calibration, raw
     * (2048, 0, -1024) becomes (1, 0, -0.5). The list needs at least 12 entries and data at least
     * 3.
     */
    private float[] applyCal(List<Number> calibration, float[] data) {
        // Entries 9..11 are offsets, entries 0..8 a row-major 3x3 matrix
        float[] result = new float[3];
        float[] offsetData = new float[3];
        // Offsets are added before the matrix is applied. Swapping the order would scale the
        // offsets too.
        for (int i = 0; i < 3; i++) {
            offsetData[i] = data[i] + calibration.get(i + 9).floatValue();
        }


        result[0] = offsetData[0] * calibration.get(0).floatValue() +
                offsetData[1] * calibration.get(1).floatValue() +
                offsetData[2] * calibration.get(2).floatValue();
        result[1] = offsetData[0] * calibration.get(3).floatValue() +
                offsetData[1] * calibration.get(4).floatValue() +
                offsetData[2] * calibration.get(5).floatValue();
        result[2] = offsetData[0] * calibration.get(6).floatValue() +
                offsetData[1] * calibration.get(7).floatValue() +
                offsetData[2] * calibration.get(8).floatValue();

        return result;
    }


    /**
     * Packs the UUID into 16 bytes, most significant half first, in ByteBuffer's default
     * big-endian order. Callbacks receive this as the event id.
     */
    public static byte[] asBytes(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    /**
     * Removes the entry only after both fetch counters are at or below zero. Each counter starts
     * at 3, so the data getters must be called enough times first. The entry removed is the one
     * stored under shot.begin.
     */
    private void removeShot(Shot shot) {
        if (shot != null && shot.flightDataFetchCount <= 0  && shot.fetchCount <= 0) {
            Log.debug(TAG, "Shot " + shot.uuid.toString() + " removed");
            shots.remove(shot.begin);
        }
    }


    /**
     * Only logs the tracker class. Nothing from the tracker is kept.
     */
    @Override
    public void configure(final SensorTracker tracker) {
        Log.debug(TAG, "Configure with " + tracker.getClass());
    }

    /**
     * Uses the stored calibration for the type. If none is stored, ACCELERATION gets a copy of the
     * dummy, and MAGNETOMETER returns null so callers keep only the raw magnetometer sample. A
     * null result is never cached, so the magnetometer warning repeats on every call.
     */
    protected float[] applyCalibration(SensorTracker.SensorType type, float[] accelData) {
        List<Number> calibrationData = calibration.get(type);
        if (calibrationData == null || calibrationData.isEmpty()) {
            Log.warn(TAG, "Using dummy calibration for " + type);
            switch (type) {
                case ACCELERATION:
                    // The dummy is copied so that the flip below changes only this instance's list
                    // and not the shared static one.
                    calibrationData = new ArrayList<>(DUMMY_ACC_CALIBRATION);
                    // Entry 4 is the y scale on the matrix diagonal. With flipY at -1 it becomes
                    // -1/2048, so raw y 2048 reads as -1.
                    calibrationData.set(4, calibrationData.get(4).floatValue() * flipY);
                    break;
                case MAGNETOMETER:
                    return null;
                default:
                    break;
            }
            // Storing the dummy means the ACCELERATION warning and the flip happen once per
            // instance.
            calibration.put(type, calibrationData);
        }
        return applyCal(calibrationData, accelData);
    }

    /**
     * The batch must contain a HEADER packet, or findAny().get() throws NoSuchElementException.
     * The header values are begin bin, end bin, RSSI and an optional magnetometer begin, which is
     * only logged. The shot is stored under the header's begin. It is then classified, and only a
     * make or a miss goes on to location and shotAccepted.
     */
    @Override
    public void didReceiveData(String address, SensorTracker.SensorPacket[] packets) {
        if (this.address == null) {
            this.address = address;
        }

        // Arrays.asList wraps the packet array, so the three stream passes below all read the same
        // packets.
        List<SensorTracker.SensorPacket> list = Arrays.asList(packets);

        float[] values = list.stream().filter(packet -> packet.type.equals(SensorTracker.DataType.HEADER)).findAny().get().values;
        int beginIndex = (int) values[0];
        int endIndex = (int) values[1];
        float rssi = values[2];
        int magBegin = -1;
        if (values.length > 3) {
            magBegin = (int) values[3];
        }
        SensorDataBuffer fingerprint = getFingerprint(beginIndex);
        // The buffer's upper bin comes from the header. The Shot built below takes begin, end and
        // len from this buffer's minBin and maxBin.
        fingerprint.setMaxBin(endIndex);

        // Each packet becomes a pair: [0] is the raw sample and [1] the scaled one. TOT, TAN_RAD
        // and TOT_RAD are divided by 2048 directly, so TOT 4096 becomes 2.0. XYZ goes through the
        // full calibration. Any other type aborts the whole batch with IllegalArgumentException.
        list.stream()
                .filter(packet -> !packet.type.equals(SensorTracker.DataType.HEADER) && !packet.type.equals(SensorTracker.DataType.MAG))
                .map(packet -> {
                    AccelSample[] sample = new AccelSample[2];
                    switch (packet.type) {
                        case TOT:
                            sample[0] = new AccelSample(packet.count, packet.values[0]);
                            sample[1] = new AccelSample(packet.count, packet.values[0] / 2048.0f);
                            break;
                        case XYZ:
                            float[] data = new float[3];
                            data[0] = packet.values[0];
                            data[1] = packet.values[1];
                            data[2] = packet.values[2];
                            float[] out = applyCalibration(SensorTracker.SensorType.ACCELERATION, data);
                            sample[0] = new AccelSample(packet.count, packet.values[0], packet.values[1], packet.values[2]);
                            sample[1] = new AccelSample(packet.count, out[0], out[1], out[2]);
                            break;
                        case TAN_RAD:
                            sample[0] = new AccelSample(packet.count, packet.values[0], packet.values[1], AccelSample.Representation.TAN_RAD);
                            sample[1] = new AccelSample(packet.count, packet.values[0] / 2048.0f, packet.values[1] / 2048.0f, AccelSample.Representation.TAN_RAD);
                            break;
                        case TOT_RAD:
                            sample[0] = new AccelSample(packet.count, packet.values[0], packet.values[1], AccelSample.Representation.TOT_RAD);
                            sample[1] = new AccelSample(packet.count, packet.values[0] / 2048.0f, packet.values[1] / 2048.0f, AccelSample.Representation.TOT_RAD);
                            break;
                        default:
                            throw new IllegalArgumentException("Bad type " + packet.type);
                    }
                    return sample;
                })
                .forEach(acceleration -> {
                            fingerprint.addAccel(acceleration[1]);
                            fingerprint.addRawAccel(acceleration[0]);
                            // Scaled values go out as ACCELERATION and TOTAL_ACCELERATION, and
                            // unscaled values as RAW. The timestamp is bin * 10, so bin 150 logs
                            // at 1500.
                            logEvent(address, SensorTracker.SensorType.ACCELERATION, new float[]{acceleration[1].accelX, acceleration[1].accelY, acceleration[1].accelZ}, acceleration[1].bin * SAMPLE_INTERVAL);
                            logEvent(address, SensorTracker.SensorType.RAW, new float[]{acceleration[0].accelX, acceleration[0].accelY, acceleration[0].accelZ}, acceleration[0].bin * SAMPLE_INTERVAL);
                            logEvent(address, SensorTracker.SensorType.TOTAL_ACCELERATION, new float[]{acceleration[1].total}, acceleration[1].bin * SAMPLE_INTERVAL);
                        }
                );

        // Magnetometer packets with fewer than 3 values yield two nulls and add nothing. When no
        // magnetometer calibration is stored, only the raw sample is added.
        list.stream().filter(packet -> packet.type.equals(SensorTracker.DataType.MAG)).map(packet -> {
            AccelSample[] sample = new AccelSample[2];
            sample[0] = null;
            sample[1] = null;
            if (packet != null) {
                float[] rawData = packet.values;
                if (rawData != null && rawData.length >= 3) {
                    float[] data = new float[3];
                    data[0] = rawData[0];
                    data[1] = rawData[1];
                    data[2] = rawData[2];
                    float[] out = applyCalibration(SensorTracker.SensorType.MAGNETOMETER, data);
                    sample[0] = new AccelSample(packet.count, packet.values[0], packet.values[1], packet.values[2]);
                    if (out != null) {
                        sample[1] = new AccelSample(packet.count, out[0], out[1], out[2]);
                    }
                }
            }
            return sample;
        }).forEach(acceleration -> {
                    if (acceleration[1] != null) {
                        Log.debug(TAG, "XXXX 2");
                        fingerprint.addMagnetometer(acceleration[1]);
                        logEvent(this.address, SensorTracker.SensorType.MAGNETOMETER, new float[]{acceleration[1].accelX, acceleration[1].accelY, acceleration[1].accelZ}, acceleration[1].bin * MAG_SAMPLE_INTERVAL);
                    }
                    if (acceleration[0] != null) {
                        Log.debug(TAG, "XXXX 3");
                        fingerprint.addRawMagnetometer(acceleration[0]);
                        logEvent(this.address, SensorTracker.SensorType.RAW, new float[]{acceleration[0].accelX, acceleration[0].accelY, acceleration[0].accelZ}, acceleration[0].bin * MAG_SAMPLE_INTERVAL);
                    }
                }
        );
        if (fingerprint.getMagnetometerData() != null) {
            Log.debug(TAG, "XXXX ready for classification, b=" + beginIndex + ", e=" + endIndex + ", mb=" + magBegin + ", rssi=" + rssi + ", shooterdl=" + fingerprint.getWindow64Components().length + ", magl=" + fingerprint.getMagnetometerData().length);
        }
        Shot shot = new Shot(fingerprint);
        shots.put(beginIndex, shot);

        Map<String, Object> extras = new HashMap<>();
        extras.put("address", this.address);
        extras.put("timestamp", beginIndex);
        // The extras carry the address and the begin bin under plain "address" and "timestamp"
        // keys. The SHOT_COMPLETE path uses EQUIPMENT_EXTRA instead.
        shot.shooter = shooter(shot, extras);
        // A shooter id starting with "guest" gets a fixed height of 180, which distance divides by
        // 100 to 1.8. shooter must not return null here, or startsWith throws.
        if (shot.shooter.startsWith("guest")) {
            shot.shooterHeight = 180;
        } else {
            shot.shooterHeight = getShooterClassifier().getHeight(shot.shooter);
        }
        // NOT_A_SHOT returns here, ignoring processNotAShots, and leaves the shot in the shots
        // map. MAKE and MISS set make and emit SHOT_TAKEN with the shooter id.
        switch (shotClassifier.shot(shot.begin, shot)) {
            case NOT_A_SHOT:
                stats.put(SensorTracker.ShotClassifier.ShotResult.NOT_A_SHOT.toString(), stats.getOrDefault(SensorTracker.ShotClassifier.ShotResult.NOT_A_SHOT.toString(), 0).intValue() + 1);
                logEvent(EventType.NOT_A_SHOT, shot, 0);
                return;
            case MAKE:
                shot.make = 1;
                stats.put(SensorTracker.ShotClassifier.ShotResult.MAKE.toString(), stats.getOrDefault(SensorTracker.ShotClassifier.ShotResult.MAKE.toString(), 0).intValue() + 1);
                logEvent(EventType.SHOT_TAKEN, shot, shot.shooter);
                break;
            case MISS:
                shot.make = 0;
                stats.put(SensorTracker.ShotClassifier.ShotResult.MISS.toString(), stats.getOrDefault(SensorTracker.ShotClassifier.ShotResult.MISS.toString(), 0).intValue() + 1);
                logEvent(EventType.SHOT_TAKEN, shot, shot.shooter);
                break;
            default:
                break;
        }
        // Returns null when no position is known. x and y then keep their Double.MIN_VALUE marker,
        // and the LOCATION events are skipped.
        double[] xy = location(this.address, beginIndex);
        if (xy != null) {
            shot.x = xy[0];
            shot.y = xy[1];
            // Distance from the point (±12.425, 0): x = 2.425, y = 0 gives 10. shotAccepted then
            // overwrites distance with the flight-time model, so only x and y from this step reach
            // the events.
            shot.distance = (float) Math.sqrt(Math.pow(Math.abs(shot.y), 2) + Math.pow(12.425 - Math.abs(shot.x), 2));
        }

        // Scores the shot and emits its per-shot events.
        shotAccepted(shot);
    }

    /**
     * Only readings tagged RAW are used. Magnetometer and angular readings are held until an
     * acceleration reading arrives. For example, MAG, ANG, ACC yields one append of [ACCELERATION,
     * MAGNETOMETER, ANGULAR], while a lone ACC yields [ACCELERATION]. A second MAG before an ACC
     * replaces the first.
     */
    @Override
    public void didReceiveSensorDataUnpacked(String address, EnumSet types, float[] readings, long timestamp, int count) {
        if (!types.contains(SensorTracker.SensorType.RAW)) {
            return;
        }
        if (this.address == null) {
            this.address = address;
        }

        // The checks run in this order, so a reading tagged both MAGNETOMETER and ACCELERATION is
        // held as magnetometer only. Each reading needs at least 3 values.
        if (types.contains(SensorTracker.SensorType.MAGNETOMETER)) {
            prevMag = new float[]{readings[0], readings[1], readings[2]};
        } else if (types.contains(SensorTracker.SensorType.ANGULAR)) {
            prevAng = new float[]{readings[0], readings[1], readings[2]};
        } else if (types.contains(SensorTracker.SensorType.ACCELERATION)) {
            List<SensorTracker.SensorType> appendTypes = new ArrayList<>();
            List<float[]> appendData = new ArrayList<>();
            appendTypes.add(SensorTracker.SensorType.ACCELERATION);
            appendData.add(new float[]{readings[0], readings[1], readings[2]});
            if (prevMag != null) {
                appendTypes.add(SensorTracker.SensorType.MAGNETOMETER);
                appendData.add(prevMag);
            }
            if (prevAng != null) {
                appendTypes.add(SensorTracker.SensorType.ANGULAR);
                appendData.add(prevAng);
            }

            append(appendTypes.toArray(new SensorTracker.SensorType[0]), appendData.toArray(new float[][]{}));
            // Cleared after the append, so each held reading joins exactly one acceleration
            // sample.
            prevMag = null;
            prevAng = null;
        }
    }

    /**
     * types and data are parallel arrays of equal length, with ACCELERATION always first.
     */
    protected abstract void append(SensorTracker.SensorType[] types, float[][] data);

    protected abstract double[] location(final String ble_address, final long begin);

    /**
     * The result's ordinal is stored as shot.type and emitted as the SHOT_TYPE event.
     */
    public abstract PlayStyle shotType(Shot shot);

    /**
     * Flight time is len / (1000 / interval) seconds, so len 100 at interval 10 gives 1.0. The
     * model's last element is stored as shot.entryAngle, and element 1 is returned and stored as
     * shot.angle. The shot's velocity, distance and shooterHeight must already be set.
     */
    float releaseAngle(final Shot shot) {
        float velocity = shot.velocity;
        double shooterHeight = getReleaseHeight(shot.shooterHeight);
        Log.debug(TAG, "calculateInitialVelocity(" + ((double) shot.len) / (1000.0 / ((double) shot.interval)) + ", "
                + shot.distance + ", " + shooterHeight + ", " + velocity + ")");
        double[] velosAndAngles = getReleaseAngle().calculateVelocitiesAndAngles(((double) shot.len) / (1000.0 / (double) shot.interval), shot.distance, shooterHeight, velocity
        );
        shot.entryAngle = (float) velosAndAngles[velosAndAngles.length - 1];
        velocity = (float) velosAndAngles[1];
        return velocity;
    }

    /**
     * The order matters. distance reads velocity, releaseAngle reads both and sets entryAngle, and
     * entryAngle reads that stored value back. Swish is only evaluated for makes, so misses keep
     * swish 0 and bankShot 0.
     */
    protected void shotAccepted(Shot shot) {
        shot.type = shotType(shot).ordinal();
        shot.velocity = velocity(shot);
        // A negative model distance is clamped to 0.
        shot.distance = Math.max(0.0f, distance(shot));
        if (shot.make == 1) {
            switch (swish(shot)) {
                case SWISH:
                    shot.swish = 1.0f;
                    break;
                // BANK_SHOT falls through to default on purpose, so a bank shot gets bankShot 1
                // and swish 0.
                case BANK_SHOT:
                    shot.bankShot = 1;
                default:
                    shot.swish = 0.0f;
                    break;
            }
            if (Double.isNaN(shot.swish)) {
                shot.swish = 0.0f;
            }
        }
        shot.angle = releaseAngle(shot);
        shot.entryAngle = entryAngle(shot);
        shot.releaseTime = releaseTime(shot);
        logEvent(shot);
    }

    /**
     * Each EventType constant can have callbacks registered for it.
     */
    @Override
    public SensorTracker.Event2[] availableEvents() {
        return EventType.values();
    }

    /**
     * Only MAGNETOMETER and ACCELERATION are stored, and the list is kept as passed, not copied.
     * applyCal needs 12 entries. The values also go to the logger as a RESERVED event, with count
     * 1 for the magnetometer and 0 for acceleration, so the two can be told apart.
     */
    @Override
    public void calibrate(SensorTracker.SensorType type, List<Number> calibrationData) {

        float[] temp = new float[calibrationData.size()];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = calibrationData.get(i).floatValue();
        }
        switch (type) {
            case MAGNETOMETER:
                Log.debug(TAG, "Set calibration " + Arrays.toString(calibrationData.toArray()) + " for " + type);
                this.calibration.put(type, calibrationData);
                logEvent(address, SensorTracker.SensorType.RESERVED, temp, 1);
                break;
            case ACCELERATION:
                Log.debug(TAG, "Set calibration " + Arrays.toString(calibrationData.toArray()) + " for " + type);
                logEvent(address, SensorTracker.SensorType.RESERVED, temp, 0);
                this.calibration.put(type, calibrationData);
                break;
            default:
                Log.warn(TAG, "Trying to calibrate non-supported type " + type);
                break;
        }
    }

    /**
     * Returns (sampleCount - minBin) * 0.01 seconds for the matching shot. For example,
     * sampleCount 350 with minBin 300 gives 0.5. The type is ignored. An unknown id, a null id or
     * any exception yields 0.
     */
    @Override
    public float getSensorDataDelayForShot(SensorTracker.SensorType type, UUID uuid) {
        if (uuid == null) {
            Log.debug(TAG, "Shot uuid was null");
            return 0;
        }
        try {
            for (Map.Entry<Integer, Shot> entry : shots.entrySet()) {
                Shot shot = entry.getValue();
                if (shot == null || shot.uuid == null) {
                    continue;
                }
                if (shot.uuid.equals(uuid)) {
                    SensorDataBuffer buffer = shot.fp;
                    return (buffer.sampleCount - buffer.minBin) * 0.01f;
                }
            }
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * Returns the buffer's data filtered to RAW plus the given type, or null if the id is unknown
     * or anything throws. The flight counter drops only while make is -1, meaning the shot was not
     * classified as make or miss. A removal is then attempted.
     */
    @Override
    public float[] getSensorDataDuringFlight(SensorTracker.SensorType type, UUID uuid) {
        float[] sensorData = null;
        if (uuid == null) {
            Log.debug(TAG, "Shot uuid was null");
            return sensorData;
        }
        try {
            Shot shot = null;
            for (Map.Entry<Integer, Shot> entry : shots.entrySet()) {
                Shot candidate = entry.getValue();
                if (candidate == null || candidate.uuid == null) {
                    continue;
                }
                if (candidate.uuid.equals(uuid)) {
                    shot = candidate;
                    break;
                }

            }
            if (shot == null) {
                return sensorData;
            }
            // EnumSet.of collapses duplicates, so asking for RAW gives a one-type filter.
            sensorData = shot.fp.getFilteredSensorData(EnumSet.of(SensorTracker.SensorType.RAW, type));
            if (shot.make == -1){
                shot.flightDataFetchCount--;
            }
            removeShot(shot);
        } catch (Exception e) {
        }
        return sensorData;
    }

    /**
     * RAW maps to the buffer's acceleration data, ACCELERATION to the 64-sample window, and
     * MAGNETOMETER to magnetometer data. Each of these lowers fetchCount by one, so three fetches
     * bring it from 3 to 0. Other types return null without lowering it. A removal is attempted
     * after any match.
     */
    @Override
    public float[] getSensorDataDuringShot(SensorTracker.SensorType type, UUID uuid) {
        float[] sensorData = null;
        Shot temp = null;

        if (uuid == null) {
            Log.debug(TAG, "Shot uuid was null");
            return sensorData;
        }
        try {
            for (Map.Entry<Integer, Shot> entry : shots.entrySet()) {
                Shot shot = entry.getValue();
                // A stored shot with a null uuid throws here. The catch below then returns null
                // without trying the remaining shots.
                if (!shot.uuid.equals(uuid)) {
                    continue;
                }
                switch (type) {
                    case RAW:
                        sensorData = shot.fp.getAccelerationData();
                        shot.fetchCount--;
                        break;
                    case ACCELERATION:
                        sensorData = shot.fp.getWindow64Data();
                        shot.fetchCount--;
                        break;
                    case MAGNETOMETER:
                        sensorData = shot.fp.getMagnetometerData();
                        shot.fetchCount--;
                        break;
                    default:
                        break;
                }
                temp = shot;
                break;
            }
        } catch (Exception e) {
            return sensorData;
        }

        if (temp != null) {
            removeShot(temp);
        } else {
            Log.debug(TAG, "Shot " + uuid.toString() + " not found");
        }
        return sensorData;
    }

    /**
     * A null store leaves flipY and processNotAShots unchanged. flipY can only be switched to -1
     * here, never back to 1. The three counters are reset to 0 on every call.
     */
    @Override
    public void init(SensorTracker.ValueStore settings) {
        boolean tempB;
        if (settings != null) {
            Object temp = settings.get(FLIP_Y);
            if (temp != null) {
                // Boolean.parseBoolean ignores case, so "TRUE", "true" and "1" all count as on.
                // Anything else counts as off.
                tempB = Boolean.parseBoolean(temp.toString()) || temp.toString().equals("1");

                Log.debug(TAG, "Flipping y: " + tempB + " <= " + temp);
                if (tempB) {
                    flipY = -1;
                }
            }
            temp = settings.get(PROCESS_NOT_A_SHOTS);
            if (temp != null) {
                tempB = Boolean.parseBoolean(temp.toString()) || temp.toString().equals("1");

                Log.debug(TAG, "Processing all classification results: " + tempB + " <= " + temp);
                processNotAShots = tempB;
            }
        }
        stats.put(SensorTracker.ShotClassifier.ShotResult.MAKE.toString(), 0);
        stats.put(SensorTracker.ShotClassifier.ShotResult.NOT_A_SHOT.toString(), 0);
        stats.put(SensorTracker.ShotClassifier.ShotResult.MISS.toString(), 0);
    }

    /**
     * With no shot to name, every callback gets a fresh random id, the bin as its timestamp and 0
     * as its parameter.
     */
    protected void logEvent(EventType type, int index) {
        for (SensorTracker.EventCallback callback : getCallbacksFor(address, type)) {
            callback.processEvent(address, asBytes(UUID.randomUUID()), type, index, 0);
        }
    }

    /**
     * Samples are flat x/y/z triples. Any exception, such as too few samples or a missing
     * classifier, is logged and ends this event. Samples already added before the failure stay in
     * the buffer.
     */
    public void onPrefilterEvent(PrefilterEvent event, int begin, int end, float[] samples, int index, float[] samplesMag, int extraIndex, float[] extraSamples) {
        try {
            Log.debug(TAG, event.toString());
            switch (event) {
                case SHOT_FOUND:
                    // This constructor leaves end and len unset until FLAT calls setEnd.
                    Shot shot = new Shot(begin);
                    SensorDataBuffer buffer = getFingerprint(begin);
                    // Needs at least 792 floats. Sample i gets bin begin - 263 + i, so the 264
                    // samples cover begin - 263 through begin, ending at the trigger bin.
                    for (int i = 0; i < 264; i++) {
                        float[] sample = new float[3];
                        sample[0] = samples[3 * i];
                        sample[1] = samples[3 * i + 1];
                        sample[2] = samples[3 * i + 2];

                        float[] acceleration = applyCalibration(SensorTracker.SensorType.ACCELERATION, sample);
                        AccelSample[] samplePair = new AccelSample[2];
                        samplePair[0] = new AccelSample(begin - 255 + i - 8, samples[3 * i], samples[3 * i + 1], samples[3 * i + 2]);
                        samplePair[1] = new AccelSample(begin - 255 + i - 8, acceleration[0], acceleration[1], acceleration[2]);
                        buffer.addAccel(samplePair[1]);
                        buffer.addRawAccel(samplePair[0]);
                        logEvent(this.address, SensorTracker.SensorType.ACCELERATION, new float[]{samplePair[1].accelX, samplePair[1].accelY, samplePair[1].accelZ}, samplePair[1].bin * SAMPLE_INTERVAL);
                        logEvent(this.address, SensorTracker.SensorType.RAW, new float[]{samplePair[0].accelX, samplePair[0].accelY, samplePair[0].accelZ}, samplePair[0].bin * SAMPLE_INTERVAL);
                        logEvent(this.address, SensorTracker.SensorType.TOTAL_ACCELERATION, new float[]{samplePair[1].total}, samplePair[1].bin * SAMPLE_INTERVAL);
                    }
                    shot.fp = buffer;

                    shots.put(begin, shot);
                    logEvent(EventType.FLAT_BEGIN, begin);
                    break;
                case FLAT:
                    // An unknown begin still emits FLAT_END, so listeners see the end even when
                    // the shot was never started.
                    shot = shots.get(begin);
                    if (shot == null) {
                        logEvent(EventType.FLAT_END, begin, end);
                        return;
                    }
                    // len becomes end - begin + 1, so begin 1000 and end 1099 give 100 bins. These
                    // samples follow the trigger at begin + 1 + i.
                    shot.setEnd(end);
                    for (int i = 0; i < samples.length / 3; i++) {
                        float[] sample = new float[3];
                        sample[0] = samples[3 * i];
                        sample[1] = samples[3 * i + 1];
                        sample[2] = samples[3 * i + 2];
                        float[] acceleration = applyCalibration(SensorTracker.SensorType.ACCELERATION, sample);
                        AccelSample[] samplePair = new AccelSample[2];
                        samplePair[0] = new AccelSample(begin + 1 + i, samples[3 * i], samples[3 * i + 1], samples[3 * i + 2]);
                        samplePair[1] = new AccelSample(begin + 1 + i, acceleration[0], acceleration[1], acceleration[2]);
                        shot.fp.addAccel(samplePair[1]);
                        shot.fp.addRawAccel(samplePair[0]);
                        logEvent(this.address, SensorTracker.SensorType.ACCELERATION, new float[]{samplePair[1].accelX, samplePair[1].accelY, samplePair[1].accelZ}, samplePair[1].bin * SAMPLE_INTERVAL);
                        logEvent(this.address, SensorTracker.SensorType.RAW, new float[]{samplePair[0].accelX, samplePair[0].accelY, samplePair[0].accelZ}, samplePair[0].bin * SAMPLE_INTERVAL);
                        logEvent(this.address, SensorTracker.SensorType.TOTAL_ACCELERATION, new float[]{samplePair[1].total}, samplePair[1].bin * SAMPLE_INTERVAL);
                    }

                    // Magnetometer samples are spaced 8 accelerometer bins apart from index. A
                    // calibrated copy is added only when calibration exists, while the raw copy is
                    // always added.
                    for (int i = 0; i < samplesMag.length / 3; i++) {
                        float[] sample = new float[3];
                        sample[0] = samplesMag[3 * i];
                        sample[1] = samplesMag[3 * i + 1];
                        sample[2] = samplesMag[3 * i + 2];
                        float[] acceleration = applyCalibration(SensorTracker.SensorType.MAGNETOMETER, sample);
                        if (acceleration != null) {
                            AccelSample magSample = new AccelSample(index + (i * MAG_SAMPLE_INTERVAL / SAMPLE_INTERVAL), acceleration[0], acceleration[1], acceleration[2]);
                            shot.fp.addMagnetometer(magSample);
                            logEvent(this.address, SensorTracker.SensorType.MAGNETOMETER, new float[]{magSample.accelX, magSample.accelY, magSample.accelZ}, magSample.bin * MAG_SAMPLE_INTERVAL);
                        }
                        AccelSample magSample = new AccelSample(index + (i * MAG_SAMPLE_INTERVAL / SAMPLE_INTERVAL), samplesMag[3 * i], samplesMag[3 * i + 1], samplesMag[3 * i + 2]);
                        shot.fp.addRawMagnetometer(magSample);
                        logEvent(this.address, SensorTracker.SensorType.RAW, new float[]{magSample.accelX, magSample.accelY, magSample.accelZ}, magSample.bin * MAG_SAMPLE_INTERVAL);
                    }

                    // This overload carries end as the float parameter and begin as the timestamp.
                    logEvent(EventType.FLAT_END, begin, end);
                    break;
                case SHOT_COMPLETE:
                    shot = shots.get(begin);
                    if (shot == null) {
                        return;
                    }
                    // Tail samples continue after the end at end + 1 + i and are not sent to the
                    // logger.
                    for (int i = 0; i < samples.length / 3; i++) {
                        float[] sample = new float[3];
                        sample[0] = samples[3 * i];
                        sample[1] = samples[3 * i + 1];
                        sample[2] = samples[3 * i + 2];
                        float[] acceleration = applyCalibration(SensorTracker.SensorType.ACCELERATION, sample);
                        AccelSample accelSample = new AccelSample(end + 1 + i, acceleration[0], acceleration[1], acceleration[2]);
                        shot.fp.addAccel(accelSample);
                        accelSample = new AccelSample(end + 1 + i, samples[3 * i], samples[3 * i + 1], samples[3 * i + 2]);
                        shot.fp.addRawAccel(accelSample);
                    }

                    switch (shotClassifier.shot(shot.begin, shot)) {
                        case NOT_A_SHOT:
                            stats.put(SensorTracker.ShotClassifier.ShotResult.NOT_A_SHOT.toString(), stats.getOrDefault(SensorTracker.ShotClassifier.ShotResult.NOT_A_SHOT.toString(), 0).intValue() + 1);
                            // A not-a-shot stops here unless processNotAShots is set. fetchCount
                            // is zeroed, but flightDataFetchCount still starts at 3, so the entry
                            // stays until the flight data has been fetched. With the setting on,
                            // scoring continues with make at -1.
                            if (!processNotAShots) {
                                shot.fetchCount = 0;
                                logEvent(EventType.NOT_A_SHOT, shot, 0);
                                removeShot(shot);
                                return;
                            }
                            break;
                        case MAKE:
                            shot.make = 1;
                            stats.put(SensorTracker.ShotClassifier.ShotResult.MAKE.toString(), stats.getOrDefault(SensorTracker.ShotClassifier.ShotResult.MAKE.toString(), 0).intValue() + 1);
                            break;
                        case MISS:
                            shot.make = 0;
                            stats.put(SensorTracker.ShotClassifier.ShotResult.MISS.toString(), stats.getOrDefault(SensorTracker.ShotClassifier.ShotResult.MISS.toString(), 0).intValue() + 1);
                            break;
                        default:
                            break;
                    }
                    Log.debug(TAG, "Shooter classification...");

                    Map<String, Object> extras = new HashMap<>();
                    extras.put(EQUIPMENT_EXTRA, address);
                    shot.shooter = shooter(shot, extras);
                    Log.debug(TAG, "Height for shooter " + shot.shooter);
                    // This path has no guest override. Every shooter's height comes from the
                    // shooter classifier.
                    shot.shooterHeight = getShooterClassifier().getHeight(shot.shooter);
                    Log.debug(TAG, "Height  " + shot.shooterHeight);

                    logEvent(EventType.SHOT_TAKEN, shot, shot.shooter);
                    shotAccepted(shot);
                    break;
                case DRIBBLE:
                    // The event bin is index, and the parameter is the span end - begin.
                    logEvent(EventType.DRIBBLE, index, end - begin);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.warn(TAG, e.getLocalizedMessage());
        }
    }

    @Override
    public abstract void setShotClassifier(SensorTracker.ShotClassifier shotClassifier);

    /**
     * Training is the ball size from the delegate. getDistB must return at least 8 entries, and
     * getDistMU and getDistSigma at least 7. len 100 at interval 10 gives time 1.0. Each term is
     * zero when its feature equals its mean, leaving just B[0].
     */
    public float distance(int len, float velocity, int interval, double shooterHeight, int training) {
        // Time in seconds is len * interval / 1000. Each term is standardised as (x - mu) /
        // sigma. B needs 8 entries; MU and sigma need 7.
        float time = (len + 0f) * ((float) interval / 1000f);
        return getDistB(training)[0]
                + getDistB(training)[1] * (time - getDistMU(training)[0]) / getDistSigma(training)[0]
                + getDistB(training)[2] * (velocity - getDistMU(training)[1]) / getDistSigma(training)[1]
                + getDistB(training)[3] * (time * velocity - getDistMU(training)[2]) / getDistSigma(training)[2]
                + getDistB(training)[4] * (time * time - getDistMU(training)[3]) / getDistSigma(training)[3]
                + getDistB(training)[5] * (velocity * velocity - getDistMU(training)[4]) / getDistSigma(training)[4]
                + getDistB(training)[6] * (time * time * velocity * velocity - getDistMU(training)[5]) / getDistSigma(training)[5]
                + getDistB(training)[7] * ((float) (3.05 - shooterHeight) - getDistMU(training)[6]) / getDistSigma(training)[6];
    }

    /**
     * Converts bins to seconds in double precision before calling the per-player model.
     */
    public float distance(int len, double velocity, int interval, double[] pdm) {
        return distance((len + 0f) * (interval / 1000.0), velocity, pdm);
    }


    /**
     * Layout of the 21-entry array: 0..6 are coefficients, 8..13 means and 15..20 sigmas. Entries
     * 7 and 14 are not read, and this model has no height term.
     */
    public float distance(double time, double velocity, double[] defaultDistPDM) {
        return (float) (defaultDistPDM[0] +
                defaultDistPDM[1] * (time - defaultDistPDM[8]) / defaultDistPDM[15] +
                defaultDistPDM[2] * (velocity - defaultDistPDM[9]) / defaultDistPDM[16] +
                defaultDistPDM[3] * (time * velocity - defaultDistPDM[10]) / defaultDistPDM[17] +
                defaultDistPDM[4] * (time * time - defaultDistPDM[11]) / defaultDistPDM[18] +
                defaultDistPDM[5] * (velocity * velocity - defaultDistPDM[12]) / defaultDistPDM[19] +
                defaultDistPDM[6] * (time * time * velocity * velocity - defaultDistPDM[13]) / defaultDistPDM[20]
        );
    }

    /**
     * Uses the shooter's own model when getPdm returns exactly 21 values. Otherwise it falls back
     * to the coefficient sets chosen by ball size, with height divided by 100, so 180 becomes 1.8.
     */
    float distance(final Shot shot) {
        List<Number> playerPDM = getShooterClassifier().getPdm(shot.shooter);
        if (playerPDM != null && playerPDM.size() == 21) {
            Log.debug(TAG, "Using pdm for " + shot.shooter);
            return distance(shot.len, shot.velocity, shot.interval, playerPDM.stream().mapToDouble(Number::doubleValue).toArray());
        } else {
            Log.debug(TAG, "Using standard model for " + shot.shooter);
        }
        return distance(shot.len, shot.velocity, shot.interval, shot.shooterHeight / 100, delegate.getBallSize(this.address));
    }

    protected float velocity(final Shot shot) {
        // The subclass model reads the 64-sample window in column-major order.
        return velocity(shot.fp.getWindow64DataColumnMajor());
    }

    @Override
    public abstract float velocity(float[] fingerprint);

    /**
     * Returns the value releaseAngle stored. It stays NaN if releaseAngle has not run.
     */
    float entryAngle(final Shot shot) {
        return shot.entryAngle;
    }

    /**
     * Indexed by the training set id that distance passes in from the delegate's ball size.
     */
    public abstract float[] getDistB(int trainingSetId);

    public abstract float[] getDistMU(int trainingSetId);

    public abstract float[] getDistSigma(int trainingSetId);

    public abstract float releaseTime(Shot shot);

    @Override
    public abstract float[] getValueRange(String parameter);

    @Override
    public abstract float getDefaultValue(String parameter);

    @Override
    public abstract void stateChanged(SensorTracker.AppStateListener.AppState state);

    /**
     * Each callback gets a fresh random id, so these events are not tied to a shot's uuid.
     */
    protected void logEvent(EventType type, int shotBegin, float param) {
        for (SensorTracker.EventCallback callback : getCallbacksFor(address, type)) {
            callback.processEvent(address, asBytes(UUID.randomUUID()), type, shotBegin, param);
        }
    }

    /**
     * Joins the values with ';', so {1.0, 2.5} becomes "1.0;2.5". An empty array leaves out
     * VALUE_EXTRA. EQUIPMENT_EXTRA gets the address passed in, while the BLE key always gets the
     * stored address.
     */
    private void logEvent(String address, SensorTracker.SensorCategory type, float[] value, long count) {
        if (logger == null) {
            if (System.currentTimeMillis() - lastPrintTimestamp > 10000) {
                Log.debug(TAG, "Logger not set");
                lastPrintTimestamp = System.currentTimeMillis();
            }
            return;
        }
        Map extras = new HashMap();
        extras.put(EQUIPMENT_EXTRA, address);
        extras.put(EQUIPMENT_BLE_ADDRESS_EXTRA, this.address);
        extras.put(TYPE_EXTRA, type);
        if (value.length > 0) {
            String temp = "" + value[0];
            for (int i = 1; i < value.length; i++) {
                temp += ";" + value[i];

            }
            extras.put(VALUE_EXTRA, temp);
        }
        extras.put(PACKET_RECEIVE_TIME_ACTION, count);
        extras.put(TIME_EXTRA, count);

        logger.log(SESSION_EVENT, ACTION_PREFIX + type.toString(), extras);
    }

    /**
     * The timestamp is begin * interval, so begin 1200 at interval 10 gives 12000. The shooter id
     * is the parameter, and the shot's uuid bytes tie this event to the shot's other events.
     */
    protected void logEvent(EventType type, Shot shot, String shooter) {
        for (SensorTracker.EventCallback callback : getCallbacksFor(address, type)) {
            callback.processEvent(address, asBytes(shot.uuid), type, shot.begin * shot.interval, shooter);
        }
    }

    protected void logEvent(EventType type, Shot shot, float param) {
        logEvent(type, shot, param, shot.begin * shot.interval);
    }

    protected void logEvent(EventType type, Shot shot, float param, long timestamp) {
        for (SensorTracker.EventCallback callback : getCallbacksFor(address, type)) {
            callback.processEvent(address, asBytes(shot.uuid), type, timestamp, param);
        }
    }

    /**
     * All events share the shot's uuid. Flight time is len * interval / 1000, so len 100 gives
     * 1.0. LOCATION events go out only when x was set. MAKE goes last and uses the end bin for its
     * time, with -1 when the shot was not classified as make or miss.
     */
    protected void logEvent(final Shot shot) {
        Log.debug(TAG, "LogEvent shot");
        logEvent(EventType.VELOCITY, shot, shot.velocity);
        logEvent(EventType.SWISH, shot, shot.swish);
        logEvent(EventType.BANK_SHOT, shot, shot.bankShot);
        logEvent(EventType.FLIGHT_TIME, shot, shot.len * shot.interval / 1000f);
        logEvent(EventType.SHOT, shot, shot.distance);
        logEvent(EventType.RELEASE_TIME, shot, shot.releaseTime);
        logEvent(EventType.DRIBBLE_TIME, shot, shot.dribbleTime);
        logEvent(EventType.RELEASE_ANGLE, shot, shot.angle);
        logEvent(EventType.ENTRY_ANGLE, shot, shot.entryAngle);
        logEvent(EventType.SHOT_TYPE, shot, shot.type);
        if (shot.x != Double.MIN_VALUE) {
            logEvent(EventType.LOCATION_X, shot, (float) shot.x);
            logEvent(EventType.LOCATION_Y, shot, (float) shot.y);

        }

        logEvent(EventType.MAKE, shot, shot.make, shot.end * shot.interval);
    }

    /**
     * Replaces the address that the receive methods would otherwise fix on first use.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns the live map itself, so changes by the caller affect lookups and removals here.
     */
    public Map<Integer, Shot> getShots() {
        return shots;
    }

    public Map<String, Number> getStats() {
        return stats;
    }

    /**
     * Math.sin takes radians, so this factor is the sine of 45 radians, about 0.851. Height 180
     * gives 1.53 + 0.05 + 0.613, about 2.19.
     */
    public static double getReleaseHeight(double height) {
        return 0.85 * height / 100 + 0.05 + Math.sin(45) * (height * 0.4 / 100);
    }

    /**
     * A mutable per-shot record. make -1 means not yet make or miss, entryAngle and dribbleTime
     * start as NaN, and x and y start at Double.MIN_VALUE until a location is known.
     */
    public static class Shot {
        public UUID uuid = UUID.randomUUID();
        public float velocity = 0;
        public float distance = 0;
        float angle = 0;

        float entryAngle = Float.NaN;
        int make = -1;
        float swish = 0;
        int bankShot = 0;
        public int type = 0;
        public float releaseTime = 0f;
        public float dribbleTime = Float.NaN;
        double x = Double.MIN_VALUE;
        double y = Double.MIN_VALUE;

        String shooter;
        public double shooterHeight;
        public int interval = SAMPLE_INTERVAL;
        /**
         * Lowered by getSensorDataDuringShot and getSensorDataDuringFlight respectively.
         * removeShot waits until both reach zero.
         */
        int fetchCount = 3;
        int flightDataFetchCount = 3;

        int begin;
        public SensorDataBuffer fp;
        int end;
        public int len;

        /**
         * fp must be assigned before setEnd, which writes to it.
         */
        public Shot(int begin) {
            this.begin = begin;
        }

        /**
         * Also raises the buffer's upper bin, so later reads see samples up to index.
         */
        protected void setEnd(int index) {
            fp.setMaxBin(index);
            end = index;
            len = end - begin + 1;
        }


        /**
         * Takes its bin range from the buffer, so the buffer's bins must be set first.
         */
        public Shot(SensorDataBuffer fingerprint) {
            this.fp = fingerprint;
            begin = fingerprint.minBin;
            end = fingerprint.maxBin;
            len = end - begin + 1;

        }
    }

    /**
     * For one begin bin, SHOT_FOUND must come before FLAT and SHOT_COMPLETE, since those look the
     * shot up by begin. DRIBBLE needs no shot.
     */
    public enum PrefilterEvent {
        SHOT_FOUND,
        FLAT,
        SHOT_COMPLETE,
        DRIBBLE
    }

    /**
     * info carries the address under a path-specific key. didReceiveData also passes the begin
     * bin.
     */
    protected abstract String shooter(final Shot shot, final Map<String, Object> info);

    public abstract ShotKind swish(Shot shot);

    /**
     * Called with the begin bin from both input paths. Samples are added to the returned buffer.
     */
    protected abstract SensorDataBuffer getFingerprint(final int centerBin);

    protected abstract ReleaseAngle getReleaseAngle();

    @Override
    public abstract String getVelocityModelVersion();

    /**
     * Diagonal 1/2048 with zero offsets, so raw 2048 reads as 1.0. Used when no accelerometer
     * calibration has been set.
     */
    private static final List<Number> DUMMY_ACC_CALIBRATION;

    static {
        DUMMY_ACC_CALIBRATION = Arrays.asList(
                1 / 2048.0,
                0,
                0,

                0,
                1 / 2048.0,
                0,

                0,
                0,
                1 / 2048.0,

                0,
                0,
                0
        );
    }

    private static final List<Number> DUMMY_MAG_CALIBRATION;

    static {
        DUMMY_MAG_CALIBRATION = Arrays.asList(
                1 / 66.0,
                0,
                0,

                0,
                1 / 66.0,
                0,

                0,
                0,
                1 / 66.0,

                0,
                0,
                0
        );
    }

    /**
     * Static and shared by every instance. distance reads the ball size from it, so an app
     * replaces it to supply its own answers.
     */
    public static Delegate delegate = new Delegate() {
        @Override
        public int getBallSize(String address) {
            return 1;
        }

    };
}
