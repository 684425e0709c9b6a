/*
 * Defines a source of acceleration readings: listeners register and then receive events carrying
 * x, y, z components and a timestamp until they are removed.
 */
package com.miletor.shared.services;

public interface SensorService {

    /**
     * Standard gravity in metres per second squared.
     */
    public float GRAVITY_EARTH = 9.80665F;

    public interface SensorEvent {

        float x();
        float y();
        float z();

        /**
         * The time at which the event happened
         */
        long timestamp();
    }

    public interface SensorListener {

        void onAccelerationChanged(SensorService.SensorEvent sensorEvent);
    }

    void registerListener(SensorListener listener);

    void removeListener(SensorListener listener);
}
