/*
 * Declares a shot classifier as a sensor tracker with settings: callbacks registered per key and
 * mode for chosen events, incoming sensor packets or unpacked readings with timestamp and
 * metadata, per-key defaults, value ranges and reset, and sensor data fetched per sensor type and
 * shot UUID. EventType lists the events such a classifier can report, each tied to an action
 * string.
 */
package com.miletor.shared.shotclassifier;

import java.util.EnumSet;
import java.util.UUID;

import recognition.SensorTracker;

public interface ShotClassifier extends SensorTracker, SensorTracker.Settings2 {

    @Override
    boolean addCallback(String key, SensorTracker.Mode mode, SensorTracker.EventCallback callback, SensorTracker.Event2[] events);

    @Override
    Event2[] availableEvents();

    @Override
    void configure(SensorTracker sensorTracker);

    @Override
    void didReceiveData(String key, SensorTracker.SensorPacket[] packet);

    @Override
    void didReceiveSensorDataUnpacked(String key, EnumSet set, float[] readings, long timestamp, int metaData);

    @Override
    float getDefaultValue(String key);

    @Override
    String[] getKeys();

    @Override
    float getSensorDataDelayForShot(SensorTracker.SensorType sensorType, UUID uuid);

    @Override
    float[] getSensorDataDuringFlight(SensorTracker.SensorType sensorType, UUID uuid);

    @Override
    float[] getSensorDataDuringShot(SensorTracker.SensorType sensorType, UUID uuid);

    Flag getStatistics();

    float[] getValueRange(String key);

    @Override
    void init(SensorTracker.ValueStore mStore);

    @Override
    boolean removeCallback(String key, SensorTracker.EventCallback eventCallback, Event2[] events);

    @Override
    void reset(String key);

    /**
     * Each constant carries an action string under a common prefix; toString returns that string
     * rather than the constant name, so converting an EventType to text gives the action string.
     */
    public enum EventType implements Event2 {
        SHOT("com.miletor.shared.equipment.action.SHOT"),
        MAKE("com.miletor.shared.equipment.action.MAKE"),
        SHOT_CANCELLED("com.miletor.shared.equipment.action.SHOT_CANCELLED"),
        SHOT_TAKEN("com.miletor.shared.equipment.action.SHOT_TAKEN"),
        SWISH("com.miletor.shared.equipment.action.SWISH"),
        BANK_SHOT("com.miletor.shared.equipment.action.BANK_SHOT"),
        SHOT_TYPE("com.miletor.shared.equipment.action.SHOT_TYPE"),
        RELEASE_TIME("com.miletor.shared.equipment.action.RELEASE_TIME"),
        DRIBBLE_TIME("com.miletor.shared.equipment.action.DRIBBLE_TIME"),
        DRIBBLE("com.miletor.shared.equipment.action.DRIBBLE"),
        FLIGHT_TIME("com.miletor.shared.equipment.action.FLIGHT_TIME"),
        SHOOTER("com.miletor.shared.equipment.action.SHOOTER"),
        LOCATION_X("com.miletor.shared.equipment.action.LOCATION_X"),
        LOCATION_Y("com.miletor.shared.equipment.action.LOCATION_Y"),
        RELEASE_ANGLE("com.miletor.shared.equipment.action.RELEASE_ANGLE"),
        ENTRY_ANGLE("com.miletor.shared.equipment.action.ENTRY_ANGLE"),
        FLAT_BEGIN("com.miletor.shared.equipment.action.FLAT_BEGIN"),
        FLAT_END("com.miletor.shared.equipment.action.FLAT_END"),
        VELOCITY("com.miletor.shared.equipment.action.VELOCITY"),
        NOT_A_SHOT("com.miletor.shared.equipment.action.NOT_A_SHOT");

        private final String name;

        EventType(String name) {
            this.name = name;
        }

        /**
         * Exact, case-sensitive match against the action string; a null otherName gives false.
         */
        public boolean equalsName(String otherName) {
            return this.name.equals(otherName);
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
