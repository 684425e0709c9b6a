/*
 * Detects shakes from accelerometer events and reports them to ShakeListeners along with the
 * configured Type. The class subscribes itself to the SensorService only while at least one
 * listener is registered, and unsubscribes when the last one leaves. Each accepted event updates a
 * decaying sum of the changes in acceleration magnitude, and every listener is notified when that
 * sum crosses the threshold.
 */
package com.miletor.shared.services;

import java.util.ArrayList;
import java.util.List;

public abstract class ShakeService implements SensorService.SensorListener {

    private static final String TAG = com.miletor.shared.services.ShakeService.class.getSimpleName();

    public enum Type {
        BASKETBALL,
        GOLF;
    }

    public interface ShakeListener {

        void onShake(Type type);
    }

    /**
     * Expressed in the same units as SensorEvent.timestamp(); closer events are dropped.
     */
    public static final long MINIMUM_TIME_BETWEEN_MEASUREMENTS = 100;

    protected List<ShakeListener> listeners = new ArrayList<>();
    /**
     * Starting at gravity makes a first reading taken at rest produce a change of about zero
     * instead of a spurious spike.
     */
    public float previousAcceleration = SensorService.GRAVITY_EARTH;
    public float currentAcceleration = SensorService.GRAVITY_EARTH;
    public float acceleration = 0.00f;
    public long previousTime = 0;
    public boolean isEnabled = true;
    public Type type = Type.BASKETBALL;

    public abstract SensorService getSensorService();

    @Override
    public void onAccelerationChanged(SensorService.SensorEvent sensorEvent) {

        // With previousTime at 0, the first event passes once its timestamp reaches 100.
        if (sensorEvent.timestamp() - previousTime < ShakeService.MINIMUM_TIME_BETWEEN_MEASUREMENTS) {

            return;
        }

        previousTime = sensorEvent.timestamp();

        float x = sensorEvent.x();
        float y = sensorEvent.y();
        float z = sensorEvent.z();

        previousAcceleration = currentAcceleration;
        currentAcceleration = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));
        float delta = currentAcceleration - previousAcceleration;
        // The sum decays by 10% each step. For example, starting from 0 with a previous magnitude
        // of 9.80665 and a reading of 11.1, it becomes 1.293 and fires. A following reading at
        // rest brings it to 1.293 × 0.9 − 1.293 ≈ −0.13. The sum keeps updating while the service
        // is disabled.
        acceleration = acceleration * 0.9f + delta;

        // Threshold is 12 divided by standard gravity
        if (acceleration > 1.2236594f && isEnabled) {

            for (ShakeListener l : listeners) {

                l.onShake(type);
            }
        }
    }

    /**
     * Duplicate listeners are ignored. The first listener to arrive triggers the subscription to
     * the sensor service.
     */
    public void registerListener(ShakeListener listener) {

        if (listeners.contains(listener)) {

            return;
        }

        if (listeners.isEmpty()) {

            getSensorService().registerListener(this);
        }

        listeners.add(listener);
    }

    /**
     * Unsubscribing from the sensor happens only when this removal leaves the list empty.
     */
    public void removeListener(ShakeListener listener) {

        if (!listeners.contains(listener)) {

            return;
        }

        listeners.remove(listener);

        if (listeners.isEmpty()) {

            getSensorService().removeListener(this);
        }
    }

    public void setEnabled(boolean enabled) {

        isEnabled = enabled;
    }

    public void setType(Type t) {

        this.type = t;
    }
}
