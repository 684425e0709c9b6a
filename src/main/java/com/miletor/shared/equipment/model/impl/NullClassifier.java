/*
 * Implements SensorTracker with no behaviour. Incoming data, configuration, init and reset are
 * ignored, and callback registration and removal report success. No events are offered, and sensor
 * queries return 0 or null. It can stand wherever a tracker is required but no recognition should
 * happen.
 */
package com.miletor.shared.equipment.model.impl;

import java.util.EnumSet;
import java.util.UUID;

import recognition.SensorTracker;

public class NullClassifier implements SensorTracker {

    private static float zeroGain(SensorCategory category) {
        return  0;
    }

    /** {@inheritDoc} */
    @Override
    public boolean          addCallback(String event, Mode mode, EventCallback callback, Event2[] events) {
        // Reports success without storing the callback, so it is never invoked.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Event2[]    availableEvents() {
        return new Event2[0];
    }

    @Override
    public void             configure(SensorTracker tracker) {
    }

    @Override
    public void             didReceiveData(String timeID, SensorPacket[] sensorData) {
    }

    @Override
    public void             didReceiveSensorDataUnpacked(String timeID, EnumSet sensorTypes, float[] sensorData, long timestamp0, int hints) {
    }

    @Override
    public float            getSensorDataDelayForShot(SensorTracker.SensorType type, java.util.UUID uuid) {
        return  0.f;
    }

    @Override
    public float[]          getSensorDataDuringFlight(SensorTracker.SensorType type, java.util.UUID uuid) {
        // Null rather than an empty array, so callers must check the result before use.
        return  null;
    }

    @Override
    public float[]          getSensorDataDuringShot(SensorTracker.SensorType type, java.util.UUID uuid) {
        return  null;
    }

    /**
     * returns stats
     */
    public SensorTracker.Flag getStatistics()
    {
        // Returns a new DefaultRecognizerListener on each call.
        return new DefaultRecognizerListener();
    }

    /** {@inheritDoc} */
    @Override
    public void             init(final ValueStore vstore) {
    }

    /** {@inheritDoc} */
    @Override
    public boolean          removeCallback(String event, EventCallback callback, Event2[] events) {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void             reset(String id) {
    }
}
