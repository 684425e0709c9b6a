package com.miletor.shared.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import recognition.SensorTracker;

/**
 * This class stores event callbacks for use in the sensor data tracker
 */
public abstract class AbstractCallbackRegistry implements
        SensorTracker.ShooterClassifierAware,
        SensorTracker,
        SensorTracker.Settings2 {


    /**
     * Keyed by ball id, then by Event2 ordinal. Only this outer map is concurrent; the
     * per-ball maps and sets are plain collections.
     */
    private Map<String, Map<Integer, Set<EventCallback>>> callbacks = new ConcurrentHashMap<>();
    private ShooterSource shooterClassifier;

    @Override
    public boolean addCallback(String ballId, Mode mode, EventCallback callback,
                               Event2[] events) {
        // create an organized store for the callbacks if needed
        if (!callbacks.containsKey(ballId)) {
            callbacks.put(ballId, new HashMap<>());
        }
        Map<Integer, Set<EventCallback>> ballCallbacks = callbacks.get(ballId);

        boolean foundCallback = false;

        for (Event2 event : events) {
            int idx = event.ordinal();
            // create storage for this type of event if necessary
            if (!ballCallbacks.containsKey(idx)) {
                ballCallbacks.put(idx, new HashSet<>());
            }

            // assign the callback to this event type for the ball
            Set<EventCallback> callbackSet = ballCallbacks.get(idx);
            callbackSet.add(callback);
            foundCallback = true;
        }

        // True whenever events has at least one entry, even if the callback was already
        // registered. An empty array returns false but still leaves the ball entry created.
        return foundCallback;
    }

    /**
     * Returns the stored set itself when present, so callers see later changes to it. Otherwise
     * returns a new empty set that the registry does not hold.
     */
    protected Set<EventCallback> getCallbacksFor(String ballId, Event2 event) {
        // the returned callbacks
        Set<EventCallback> callbackSet = new HashSet<>();

        if (callbacks.containsKey(ballId)) {
            int idx = event.ordinal();
            Map<Integer, Set<EventCallback>> callbacksByEvent = callbacks.get(ballId);
            if (callbacksByEvent.containsKey(idx)) {
                callbackSet = callbacksByEvent.get(idx);
            }
        }
        return callbackSet;
    }

    @Override
    public boolean removeCallback(String ballId, EventCallback callback,
                                  Event2[] events) {
        // True only if the callback was present under at least one of the given events. Emptied
        // sets and ball entries are kept.
        boolean removedCallback = false;

        if (callbacks.containsKey(ballId)) {
            Map<Integer, Set<EventCallback>> ballCallbacks = callbacks.get(ballId);

            for (Event2 event : events) {
                int idx = event.ordinal();
                if (ballCallbacks.containsKey(idx)) {
                    Set<EventCallback> callbackSet = ballCallbacks.get(idx);
                    if (callbackSet.contains(callback)) {
                        callbackSet.remove(callback);
                        removedCallback = true;
                    }
                }
            }
        }
        return removedCallback;
    }

    @Override
    public String[] getKeys() {
        // Always empty at this level.
        return new String[0];
    }

    @Override
    public void setShooterClassifier(ShooterSource shooterClassifier) {
        this.shooterClassifier = shooterClassifier;
    }

    public ShooterSource getShooterClassifier() {
        return shooterClassifier;
    }

    @Override
    public void reset(String ballId) {
        // No implementation at this level of abstraction.
    }

    public Flag getStatistics() {
        return null;
    }
}
