/*
 * Wraps an Android sensor reading as SensorService.SensorEvent and gives its first three values in
 * units of standard gravity.
 */
package com.miletor.shared.services;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class AndroidSensorEvent implements SensorService.SensorEvent {
    SensorEvent event;

    public AndroidSensorEvent(SensorEvent event) {
        this.event = event;
    }

    @Override
    public long timestamp() {
        // Nanoseconds, as the sensor framework reports them.
        return event.timestamp;
    }

    @Override
    public float x() {
        // Dividing by GRAVITY_EARTH, 9.80665 m/s², turns a reading of 9.80665 into 1.0. values
        // must hold at least three entries.
        return (event.values[0] / SensorManager.GRAVITY_EARTH);
    }

    @Override
    public float y() {
        return (event.values[1] / SensorManager.GRAVITY_EARTH);
    }

    @Override
    public float z() {
        return (event.values[2] / SensorManager.GRAVITY_EARTH);
    }
}
