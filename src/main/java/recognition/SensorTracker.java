/*
 * Defines the contract for a sensor tracker together with the nested types that callers exchange
 * with it. Callers register EventCallback instances under a key, a mode and a set of events, pass
 * raw packets to didReceiveData or already unpacked samples to didReceiveSensorDataUnpacked, and
 * read back per-shot sensor arrays by sensor type and shot UUID. Strategy interfaces for velocity,
 * shot classification, shooter lookup and calibration are supplied through the two Aware setter
 * interfaces. Besides SensorPacket's constructor, the only method bodies are two defaults: one
 * builds a fixed-size sample array, the other builds a shooter list.
 */
package recognition;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface SensorTracker {

    interface EventCallback {

        /**
         * The two overloads differ only in the type of value, so the compiler picks the float or
         * String version from the argument's static type, and an implementer must handle both.
         */
        public void processEvent(String address, byte[] uuid, Event2 event, long timestamp, float value);

        public void processEvent(String address, byte[] uuid, Event2 event, long timestamp, String value);
    }

    public interface AppStateListener {
        public enum AppState {
            BACKGROUND, FOREGROUND, LOCKED, UNLOCKED
        }
        public void stateChanged(AppState state);
    }

    public interface Flag {

    }

    /**
     * Declares the same name() and ordinal() signatures that every enum already has, so an enum
     * can implement it without adding methods.
     */
    public interface Event2 {
        public String name();
        public int ordinal();
    }

    /**
     * The trailing numbers do not match the ordinals; for example, CONNECTION_3D_1 has ordinal 6
     * and CONNECTION_TOTAL_6 has ordinal 1.
     */
    public enum EventMode implements Mode {
        RAW,
        CONNECTION_TOTAL_6,         // 6
        RESERVED,
        PLAIN,
        CONNECTION_TOTAL_4,         // 4
        CONNECTION_3D_5,            // 5
        CONNECTION_3D_1,            // 1
        CONNECTION_3D_7,            // 7
        CONNECTION_TOTAL_8,         // 8
        CONNECTION_TOTAL_9,         // 9
    }

    public interface Mode {

    }

    class SensorPacket {
        public final DataType type;
        public final float[] values;
        public final int count;

        /**
         * All three fields are final, but the values array is stored as passed rather than copied,
         * so later writes by the caller show through.
         */
        public SensorPacket(DataType type, float[] values, int count) {
            this.type = type;
            this.values = values;
            this.count = count;
        }
    }

    public enum DataType {
        TOT_RAD, TAN_RAD, TOT, XYZ, MAG, HEADER
    }

    interface ValueStore {
        Object get(String name);
    }

    interface Settings2 {
        String[] getKeys();

        float getDefaultValue(String key);
    }

    boolean addCallback(String key, Mode sensorMode, EventCallback eventCallback, Event2[] eventFlags);

    void configure(SensorTracker tracker);

    boolean removeCallback(String key, EventCallback eventCallback, Event2[] eventFlags);

    void reset(String sensor);

    void didReceiveData(String address, SensorPacket[] data);

    void didReceiveSensorDataUnpacked(String sensor, EnumSet<SensorType> sensorTypes, float[] in_out_fSample, long lFramesSinceVeryBeginning, int in_out_raw_top);

    void init(ValueStore valueStore);

    public static interface SensorCategory {}
    public static interface BallSizeProvider {
        int getBallSize(String address);
    }

    enum SensorType implements SensorCategory {
        RESERVED,
        TOTAL_ACCELERATION,
        ACCELERATION,
        ANGULAR,
        MAGNETOMETER,
        RAW
    }

    interface VelocityModel {
        public String getVelocityModelVersion();
        public float velocity(float fSample[]);

        default float velocity(List<Number> raw) {
            // The size is fixed at 192, so a list longer than that throws
            // ArrayIndexOutOfBoundsException, and any slot past the list's end stays 0.0f rather
            // than NaN.
            float sample[] = new float[192];

            // missing values become NaN
            int idx = 0;
            for (Number n : raw) {
                // For example, [1, null, 2.5] fills the first three slots with 1.0, NaN and 2.5
                // and leaves the other 189 at zero.
                sample[idx++] = n == null ? Float.NaN : n.floatValue();
            }

            return velocity(sample);
        }

    }

    /**
     * Typed by the shot record it reads, so each classifier declares what it takes.
     */
    interface ShotClassifier<S> {
        public static enum ShotResult {
            NOT_A_SHOT, MAKE, MISS
        }

        public ShotResult shot(int windowIndex, S shot);


    }

    interface ShooterSource {
        public String getPrimaryShooter();
        public List getPdm(String shooterId);
        public int getPrimaryShooterHeight();
        public int getHeight(String shooterId);
        public String getGuestId();

        default List<String> getShooters() {
            List<String> shooters = new ArrayList<String>();

            // The primary shooter always comes first, even when it is null, and the guest is
            // appended only when non-null, so the list holds one or two entries.
            shooters.add(getPrimaryShooter());

            String guestID = getGuestId();
            if (guestID != null)
                shooters.add(guestID);

            return shooters;
        }

        public String getShooter(float[] x, Map m_dashboard);
    }

    interface ShotCalibrator {
        public void calibrate(SensorType st, List<Number> calibration);
    }

    public static interface ShotClassifierAware {
        public void setShotClassifier(ShotClassifier classifier);
    }

    public static interface ShooterClassifierAware {
        public void setShooterClassifier(ShooterSource classifier);
    }

    /**
     * Per-shot lookups are keyed by the sensor type plus the shot's UUID.
     */
    float getSensorDataDelayForShot(SensorType sensor,UUID shotMerlinId);
    public float[] getSensorDataDuringShot(SensorType sensor,UUID shotMerlinId);
    public float[] getSensorDataDuringFlight(SensorType sensor, UUID shotMerlinId);

    public Event2[] availableEvents();

}
