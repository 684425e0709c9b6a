/*
 * Stands in for a physical ball with no hardware behind it. Connect and disconnect switch state
 * directly through didConnect and didDisconnect. sendSimulatedShot feeds a burst of shot events
 * into processEvent as if a sensor had reported them. All events of one shot share a fresh session
 * id and one timestamp measured from when this object was created. Identity comes from the fixed
 * ID rather than the constructor argument.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.util.Log;

import java.util.Date;
import java.util.UUID;

import recognition.SensorTracker;

public class SimulationBall extends AbstractBall {

    /**
     * Event kinds passed to processEvent; sendSimulatedShot emits only some of them.
     */
    enum Type implements SensorTracker.Event2 {
        SHOT_TAKEN,
        VELOCITY,
        SWISH,
        BANK_SHOT,
        FLIGHT_TIME,
        SHOT,
        RELEASE_TIME,
        DRIBBLE_TIME,
        RELEASE_ANGLE,
        ENTRY_ANGLE,
        SHOT_TYPE,
        MAKE,
        SPIN_RATE,
    }

    private static final String TAG = SimulationBall.class.getSimpleName();
    public static final String ID = "FC:FF:AA:E9:9E:1A";

    /**
     * Creation time in epoch milliseconds, the origin for simulated event timestamps.
     */
    private final long startTime = new Date().getTime();

    public SimulationBall(String name, int color, int type, String id) {
        super(id, color, type, name);
    }

    @Override
    public boolean connect() {
        Log.debug(TAG, "Connection with state: " + getState());
        // Returns false without calling didConnect when the state is already 2, so repeated calls
        // do not report a second connection.
        if (getState() == 2) {
            Log.debug(TAG, "Ball already connected");
            return false;
        }
        didConnect(0L);
        return true;
    }

    @Override
    public boolean disconnect() {
        Log.debug(TAG, "Connection with state: " + getState());
        if (getState() == 0) {
            Log.debug(TAG,  "Ball already disconnected");
            return false;
        }
        didDisconnect(0);
        return true;
    }

    @Override
    public String getId() {
        // Always the constant ID, whatever id the constructor passed to the base class.
        return ID;
    }

    @Override
    public SensorTracker.Mode getMode() {
        return SensorTracker.EventMode.PLAIN;
    }

    @Override
    public String getName() {
        return null;
    }

    public void sendSimulatedShot(
            String shotTaken,
            float shot,
            float make,
            float swish,
            float releaseTime,
            float releaseAngle,
            float entryAngle,
            float flightTime,
            float velocity,
            double spinRate,
            long pause
    ) {
        final UUID sessionID = UUID.randomUUID();
        // A shot sent 5000 ms after construction is stamped 5000 on every event, including the
        // delayed spin rate.
        final long timestamp = new Date().getTime() - this.startTime;

        didReceiveData();

        // Each event carries the 36-character string form of the session UUID as bytes, which ties
        // the events together as one shot.
        processEvent(getId(), sessionID.toString().getBytes(), Type.SHOT_TAKEN, timestamp, shotTaken);
        processEvent(getId(), sessionID.toString().getBytes(), Type.VELOCITY, timestamp, velocity);
        processEvent(getId(), sessionID.toString().getBytes(), Type.SWISH, timestamp, swish);
        processEvent(getId(), sessionID.toString().getBytes(), Type.FLIGHT_TIME, timestamp, flightTime);
        processEvent(getId(), sessionID.toString().getBytes(), Type.SHOT, timestamp, shot);
        processEvent(getId(), sessionID.toString().getBytes(), Type.RELEASE_TIME, timestamp, releaseTime);
        processEvent(getId(), sessionID.toString().getBytes(), Type.RELEASE_ANGLE, timestamp, releaseAngle);
        processEvent(getId(), sessionID.toString().getBytes(), Type.ENTRY_ANGLE, timestamp, entryAngle);
        processEvent(getId(), sessionID.toString().getBytes(), Type.MAKE, timestamp, make);

        try {
            // Spin rate is sent only after the pause; an interrupt during the pause is rethrown
            // unchecked and the spin-rate event is skipped.
            Thread.sleep(pause);
            processEvent(getId(), sessionID.toString().getBytes(), Type.SPIN_RATE, timestamp, spinRate);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
