/*
 * Base equipment model that keeps an id, BLE address, name, connection state and last-contact
 * time, and turns lifecycle callbacks into events on an injected EventService. didConnect,
 * didDisconnect and didDisappear each build a map of extras holding the id, address and type and
 * fire it under a session or discovery category, while didReceiveData fires one session event per
 * sensor reading. setEventService must be called before any of these callbacks, because each one
 * dereferences eventService. connect(config) stores the config so that a later didConnect can hand
 * it to configureClassifier. Equality and hashing depend on the id alone.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.BallManager;
import com.miletor.shared.equipment.hw.ble.BluetoothDevice;
import com.miletor.shared.equipment.model.Equipment;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventService;
import com.miletor.shared.util.Log;

import java.util.HashMap;
import java.util.Map;

import lombok.Setter;
import recognition.SensorTracker;

public abstract class AbstractEquipment implements Equipment {

    private static final String TAG = AbstractEquipment.class.getSimpleName();

    protected EventService eventService;
    protected SensorTracker.ValueStore config;

    private String address;

    protected final String id;

    /**
     * Set at construction and refreshed by didConnect and by every didReceiveData call;
     * getLastContactTimeInMillis reports it.
     */
    protected long lastDataReceivedInMillis;

    protected String name;

    /**
     * This class only ever writes 2 (in didConnect) and 0 (in didDisconnect).
     */
    protected int state = 0;

    protected BluetoothDevice device;
    @Setter
    protected BallManager ballManager;

    protected AbstractEquipment(String id, String address) {
        this.id = id;
        this.address = address;
        lastDataReceivedInMillis = System.currentTimeMillis();
    }

    @Override
    public boolean connect() {
        // The default does no work and reports success.
        return true;
    }

    @Override
    public boolean connect(SensorTracker.ValueStore config) {
        this.config = config;
        return connect();
    }

    /**
     * Empty hook; didConnect calls it with whatever connect(config) stored, which is null if only
     * connect() was used.
     */
    protected void configureClassifier(SensorTracker.ValueStore config) {
    }

    public void didConnect(long session) {
        // Runs before state changes and before the connected event fires, so listeners see
        // equipment that is already configured.
        configureClassifier(config);

        state = 2;
        lastDataReceivedInMillis = System.currentTimeMillis();

        final Map<String, Object> data = new HashMap<>();
        data.put("com.miletor.shared.equipment.extra.EQUIPMENT", getId());
        data.put("com.miletor.shared.equipment.extra.BLE", getAddress());
        data.put("com.miletor.shared.equipment.extra.TYPE", getType());
        data.put("com.miletor.shared.equipment.extra.TIME", System.currentTimeMillis());
        // VALUE carries the session number passed in by the caller.
        data.put("com.miletor.shared.equipment.extra.VALUE", session);

        Event event = eventService.createEvent("com.miletor.shared.equipment.category.SESSION",
                "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED", data);
        eventService.fireEvent(event);

    }

    public void didDisappear() {
        Log.debug(TAG, "didDisappear()");

        final Map<String, Object> data = new HashMap<>();
        data.put("com.miletor.shared.equipment.extra.EQUIPMENT", getId());
        data.put("com.miletor.shared.equipment.extra.BLE", getAddress());
        data.put("com.miletor.shared.equipment.extra.TYPE", getType());


        final Event event = eventService.createEvent("com.miletor.shared.equipment.category.DISCOVERY",
                "com.miletor.shared.equipment.action.EQUIPMENT_LOST", data);
        eventService.fireEvent(event);
    }

    public void didDisconnect(int disconnectionCause) {
        Log.debug(TAG, "[id: " + getId() + ", addr: " + getAddress()  + "] didDisconnect(" + disconnectionCause + ")");
        state = 0;

        final Map<String, Object> data = new HashMap<>();
        data.put("com.miletor.shared.equipment.extra.EQUIPMENT", getId());
        data.put("com.miletor.shared.equipment.extra.BLE", getAddress());
        data.put("com.miletor.shared.equipment.extra.TYPE", getType());
        data.put("com.miletor.shared.equipment.extra.TIME", System.currentTimeMillis());
        // VALUE carries the caller's disconnection cause, so listeners can tell disconnects apart.
        data.put("com.miletor.shared.equipment.extra.VALUE", disconnectionCause);

        Event event = eventService.createEvent("com.miletor.shared.equipment.category.SESSION",
                "com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED", data);
        eventService.fireEvent(event);
    }

    @Override
    public void didReceiveData() {
        lastDataReceivedInMillis = System.currentTimeMillis();
    }

    @Override
    public void didReceiveData(SensorTracker.SensorType category, Object value, long ms) {
        // Refreshes the last-contact time before publishing, so every reading also counts as
        // contact.
        didReceiveData();
        Map<String, Object> data = new HashMap<>();
        data.put("com.miletor.shared.equipment.extra.EQUIPMENT", getId());
        data.put("com.miletor.shared.equipment.extra.BLE", getAddress());
        // TIME here is the reading's own timestamp rather than the wall clock, and unlike the
        // connect and disconnect events no TYPE extra is added.
        data.put("com.miletor.shared.equipment.extra.TIME", ms);
        data.put("com.miletor.shared.equipment.extra.VALUE", value);

        Event event = eventService.createEvent("com.miletor.shared.equipment.category.SESSION",
                "com.miletor.shared.equipment.action." + category.name(), data);
        eventService.fireEvent(event);
    }


    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getLastContactTimeInMillis() {
        return lastDataReceivedInMillis;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        // Any Equipment can match, not only subclasses of this class, so two implementations with
        // the same id compare equal; this matches hashCode, which also uses only the id.
        if (!(other instanceof Equipment)) {
            return false;
        }

        Equipment that = (Equipment) other;

        return id.equals(that.getId());
    }

    @Override
    public boolean isSimulationEquipment() {
        return false;
    }

    protected void setAddress(String address) {
        this.address = address;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

}
