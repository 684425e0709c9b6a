/*
 * Shares the device accelerometer among any number of SensorListener objects. The service
 * registers itself with the SensorManager when the first listener arrives and unregisters when the
 * last one leaves, so the sensor runs only while someone listens. Each reading is wrapped once,
 * and the same wrapper goes to every listener.
 */
package com.miletor.shared.services;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public class AndroidSensorService implements SensorService, SensorEventListener {
    protected Context ctx;
    protected SensorManager sensorManager;
    /**
     * Holds each listener once. Whether the list is empty decides whether the service is
     * registered with the SensorManager.
     */
    protected List<SensorListener> listeners;

    protected AndroidSensorService() {
        listeners = new ArrayList<>();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(android.hardware.SensorEvent event) {
        // Skips readings that arrive after the last listener has left.
        if (listeners.isEmpty()) {
            return;
        }
        SensorService.SensorEvent sensorEvent = new AndroidSensorEvent(event);
        for (SensorListener listener : listeners) {
            listener.onAccelerationChanged(sensorEvent);
        }
    }

    @Override
    public void registerListener(SensorListener listener) {
        // Duplicates are ignored, so a single removeListener call always undoes a registration.
        if (listeners.contains(listener)) {
            return;
        }
        if (listeners.isEmpty()) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // SENSOR_DELAY_NORMAL is the one rate requested for all listeners together.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        listeners.add(listener);
    }

    @Override
    public void removeListener(SensorListener listener) {
        if (!listeners.contains(listener)) {
            return;
        }
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            sensorManager.unregisterListener(this);
        }
    }
}
