/*
 * Base for ball equipment that turns recognizer callbacks into published session events.
 * `connect()` wraps the current config so the `"ballHW"` key answers with this ball's hardware
 * version, and `configureClassifier` hands the recognizer a key lookup over that config.
 * `didConnect` copies `BallManager.events` into `events` and registers this ball as callback for
 * them under the subclass's mode; `didDisconnect` removes the same registration. The recognizer
 * must be set through `setShotRecognizer` before connecting, or no callback is registered. Each
 * `processEvent` overload packs equipment id, BLE address, UUID string, type, value and time into
 * a map and fires one SESSION event.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.BallManager;
import com.miletor.shared.equipment.model.Ball;
import com.miletor.shared.services.Event;
import com.miletor.shared.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import recognition.SensorTracker;
import recognition.SensorTracker.EventCallback;
import recognition.SensorTracker.Event2;
import recognition.SensorTracker.Mode;
import recognition.SensorTracker.ValueStore;

public abstract class AbstractBall extends AbstractEquipment implements Ball, EventCallback {
    private static final String TAG = AbstractBall.class.getSimpleName();

    /**
     * `Ball.class.getSimpleName()` is `"Ball"`, so every subclass reports the same type string in
     * `getType` and in event parameters, while `toString` shows the runtime subclass name.
     */
    private static final String BALL_CLASS_NAME = Ball.class.getSimpleName();

    protected SensorTracker recognizer;
    protected int hardwareVersion;
    protected int firmwareVersion;

    /**
     * Snapshot taken in `didConnect`; `didDisconnect` removes exactly this array, so later changes
     * to `BallManager.events` do not change what gets unregistered.
     */
    protected Event2[] events;

    protected AbstractBall(String id, int hw, int fw, String address) {
        super(id, address);
        this.hardwareVersion = hw;
        this.firmwareVersion = fw;
    }

    /**
     * `ByteBuffer` reads big-endian, so the first 8 bytes become the high half and the next 8 the
     * low half; bytes 00..0F give `"00010203-0405-0607-0809-0a0b0c0d0e0f"`. Fewer than 16 bytes
     * throws `BufferUnderflowException`, and bytes past 16 are ignored.
     */
    private static String getGuidFromByteArray(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        UUID uuid = new UUID(high, low);
        return uuid.toString();
    }

    /**
     * Either guard returns without calling `init`, leaving the recognizer unconfigured.
     */
    @Override
    protected void configureClassifier(final ValueStore config) {
        if (config == null) {
            Log.warn(TAG, "Ball does not have a config.");
            return;
        }
        if (getShotRecognizer() == null) {
            Log.warn(TAG, "Ball does not have a shot recognizer");
            return;
        }
        Log.debug(TAG, "Configuring classifier " + recognizer + " with config " + config);
        getShotRecognizer().init(s -> {
            // The prefix `"equipmentConfig."` is 16 characters long, so `substring(16)` strips it:
            // `"equipmentConfig.ballHW"` looks up `"ballHW"`, and unprefixed keys pass through
            // unchanged.
            if (s.startsWith("equipmentConfig.")) {
                return config.get(s.substring(16));
            } else {
                return config.get(s);
            }
        });
    }

    /**
     * The config is wrapped before `super.connect()` runs. A second `connect` wraps the wrapper,
     * and lookups still fall through the chain to the innermost store.
     */
    @Override
    public boolean connect() {
        config = new BallConfig(config);
        return super.connect();
    }

    @Override
    public void didConnect(long time) {
        super.didConnect(time);
        if (BallManager.events == null) {
            Log.debug(TAG, "didConnect with no events");
            return;
        }
        Log.debug(TAG, "didConnect with events " + BallManager.events);
        // `toArray` builds a new array, so the registration holds a fixed copy of the events at
        // connect time.
        if ((events = BallManager.events.toArray(new Event2[0])) == null) return;
        // Without a recognizer the events are stored but no callback is registered.
        if (recognizer != null && events != null)
            recognizer.addCallback(getId(), getMode(), this, events);
    }

    @Override
    public void didDisconnect(int reason) {
        Log.debug(TAG, "didDisconnect(" + reason + ")");
        super.didDisconnect(reason);
        // Unregisters with the array stored at connect; if `didConnect` returned early, `events`
        // may still hold a previous connection's array or be null.
        if (recognizer != null && events != null)
            recognizer.removeCallback(id, this, events);
    }

    /**
     * Equality is by `id` only, so two instances of different ball subclasses with the same id
     * compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof AbstractBall))
            return false;
        AbstractBall ball = (AbstractBall) obj;
        return id.equals(ball.id);
    }

    /**
     * The mode passed to `addCallback` when the ball connects.
     */
    public abstract Mode getMode();

    @Override
    public SensorTracker getShotRecognizer() {
        return this.recognizer;
    }

    @Override
    public void processEvent(String ballId, byte[] uuid, Event2 event, long time, String value) {
        Map<String, Object> params = new HashMap<>();
        params.put("com.miletor.shared.equipment.extra.EQUIPMENT", ballId);
        params.put("com.miletor.shared.equipment.extra.BLE", getAddress());
        params.put("com.miletor.shared.equipment.extra.UUID", getGuidFromByteArray(uuid));
        params.put("com.miletor.shared.equipment.extra.TYPE", BALL_CLASS_NAME);
        params.put("com.miletor.shared.equipment.extra.VALUE", value);
        params.put("com.miletor.shared.equipment.extra.TIME", time);
        // The action is the fixed prefix plus the enum constant's `name()`, so listeners match on
        // the constant name; the event is created and fired synchronously on the caller's thread.
        Event e = eventService.createEvent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action." + event.name(), params);
        Log.debug(TAG, "Firing event " + event.name() + " for ball classifier:" + ballId + " id: " + getId() + ", address: " + getAddress());
        eventService.fireEvent(e);
    }

    /**
     * Same parameters as the `String` overload, but the value is boxed as a `Float`, so listeners
     * reading `VALUE` see that type.
     */
    @Override
    public void processEvent(String ballId, byte[] uuid, Event2 event, long time, float value) {
        Map<String, Object> params = new HashMap<>();
        params.put("com.miletor.shared.equipment.extra.EQUIPMENT", ballId);
        params.put("com.miletor.shared.equipment.extra.BLE", getAddress());
        params.put("com.miletor.shared.equipment.extra.UUID", getGuidFromByteArray(uuid));
        params.put("com.miletor.shared.equipment.extra.TYPE", BALL_CLASS_NAME);
        params.put("com.miletor.shared.equipment.extra.VALUE", value);
        params.put("com.miletor.shared.equipment.extra.TIME", time);
        Event e = eventService.createEvent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action." + event.name(), params);
        Log.debug(TAG, "Firing event " + event.name() + " for ball classifier:" + ballId + " id: " + getId() + ", address: " + getAddress());
        eventService.fireEvent(e);
    }

    public void processEvent(String ballId, byte[] uuid, Event2 event, long time, double value) {
        Map<String, Object> params = new HashMap<>();
        params.put("com.miletor.shared.equipment.extra.EQUIPMENT", ballId);
        params.put("com.miletor.shared.equipment.extra.BLE", getAddress());
        params.put("com.miletor.shared.equipment.extra.UUID", getGuidFromByteArray(uuid));
        params.put("com.miletor.shared.equipment.extra.TYPE", BALL_CLASS_NAME);
        params.put("com.miletor.shared.equipment.extra.VALUE", value);
        params.put("com.miletor.shared.equipment.extra.TIME", time);
        Event e = eventService.createEvent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action." + event.name(), params);
        Log.debug(TAG, "Firing event " + event.name() + " for ball classifier:" + ballId + " id: " + getId() + ", address: " + getAddress());
        eventService.fireEvent(e);
    }

    /**
     * The int is an index into recognizer.availableEvents(). The recognizer must be set, and an
     * out-of-range index throws ArrayIndexOutOfBoundsException. The call resolves to the
     * Event2/float overload.
     */
    public void processEvent(String ballId, byte[] uuid, int event, long time, float value) {

        processEvent(
                ballId,
                uuid,
                recognizer.availableEvents()[event],
                time,
                value);
    }

    /**
     * Only logs and returns `true`; it neither calls the superclass nor unregisters the recognizer
     * callback, which happens in `didDisconnect`.
     */
    @Override
    public boolean disconnect() {
        Log.debug(TAG, "disconnect()");
        return true;
    }

    /**
     * @return the firmware version
     */
    @Override
    public int getFirmwareVersion() {
        return this.firmwareVersion;
    }

    /**
     * @return the hardware version
     */
    @Override
    public int getHardwareVersion() {
        return this.hardwareVersion;
    }

    @Override
    public String getType() {
        return BALL_CLASS_NAME;
    }

    @Override
    public void setShotRecognizer(SensorTracker recognizer) {
        this.recognizer = recognizer;
    }

    /**
     * For a subclass named X with id 7 this yields `"X: 7"`.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + getId();
    }

    /**
     * Non-static inner class so `get` can read the enclosing ball's hardware version.
     */
    private class BallConfig implements ValueStore {
        private final ValueStore wrappedConfig;

        public BallConfig(ValueStore config) {
            // The assignment inside the log argument is what sets the final field; a null config
            // is allowed and makes every other key resolve to null.
            Log.debug(TAG, "Wrapping config " + (this.wrappedConfig = config));
        }

        @Override
        public Object get(String key) {
            // `"ballHW"` always wins over the wrapped store and comes back as a boxed `Integer`; a
            // null key throws `NullPointerException` here.
            if (key.equals("ballHW")) return getHardwareVersion();
            return wrappedConfig != null
                    ?
                    wrappedConfig.get(key)
                    :
                    null;
        }
    }
}
