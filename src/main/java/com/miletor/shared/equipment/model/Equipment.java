/*
 * Common contract for connectable equipment: connecting, optionally with a SensorTracker value
 * store, disconnecting, identity and state getters, last contact time, and didReceiveData hooks
 * for timestamped sensor values.
 */
package com.miletor.shared.equipment.model;

import recognition.SensorTracker;

public interface Equipment {

    boolean connect();

    boolean connect(SensorTracker.ValueStore valueStore);

    boolean disconnect();

    String getId();

    String getName();

    String getType();

    int getState();

    long getLastContactTimeInMillis();

    void didReceiveData();

    void didReceiveData(SensorTracker.SensorType sensorType, Object value, long timestamp);

    boolean isSimulationEquipment();

    String getAddress();
}
