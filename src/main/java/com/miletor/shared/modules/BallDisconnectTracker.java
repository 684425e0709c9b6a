/*
 * Counts ball disconnects per piece of equipment during a session and fires a too-many-disconnects
 * event each time one count reaches a multiple of the threshold. A session-started event clears
 * the counts and stores the session id. Each equipment-disconnected event goes first to the
 * subclass's recordDisconnect with that id, and is then counted only when its duration is
 * positive.
 */
package com.miletor.shared.modules;

import com.miletor.shared.services.Event;
import com.miletor.shared.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BallDisconnectTracker extends EventListenerModule {

    private final String logTag = this.getClass().getSimpleName();

    protected String sessionUuid;

    /**
     * Maps equipment id to the number of positive-duration disconnects since the last session
     * start; it is a raw Map, so reads are cast back to int.
     */
    protected Map disconnectCounts = new HashMap<String, Integer>();

    abstract void recordDisconnect(String sessionUuid, String equipmentId, long timestamp, long duration);

    /**
     * Used as the modulo divisor below, so it must be non-zero; with 10 an event fires at the
     * 10th, 20th and 30th disconnect, not at every one after the 10th.
     */
    protected int disconnectThreshold=10;

    /**
     * Without an event service only a warning is logged; the event's VALUE carries the threshold
     * rather than the actual count, and TIME is the sending moment.
     */
    protected void notifyTooManyDisconnects(String equipmentId, String bleId) {
        if (eventService != null) {
            Map map = new HashMap();
            map.put("com.miletor.shared.equipment.extra.EQUIPMENT", equipmentId);
            map.put("com.miletor.shared.equipment.extra.BLE", bleId);
            map.put("com.miletor.shared.equipment.extra.TYPE", "Ball");
            map.put("com.miletor.shared.equipment.extra.TIME", System.currentTimeMillis());
            map.put("com.miletor.shared.equipment.extra.VALUE", disconnectThreshold);
            Event event = eventService.createEvent("com.miletor.shared.equipment.category.SESSION",
                    "com.miletor.shared.equipment.action.EQUIPMENT_TOO_MANY_DISCONNECTS", map);
            eventService.fireEvent(event);
        } else {
            Log.warn (logTag, "Event service not set, can't send ball issue notification");
        }
    }

    /**
     * Subscribes to disconnects in the equipment session category and to session starts; any other
     * type gets null.
     */
    @Override
    public List getActions(String eventType) {
        switch (eventType){
            case "com.miletor.shared.equipment.category.SESSION":
                return Arrays.asList("com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED");
            case "com.miletor.basketball.category.SESSION_EVENT":
                return Arrays.asList("com.miletor.basketball.action.SESSION_STARTED");
            default:
                return null;
        }
    }

    @Override
    public List getEventTypes() {
        return Arrays.asList("com.miletor.shared.equipment.category.SESSION", "com.miletor.basketball.category.SESSION_EVENT");
    }

    @Override
    protected void onEquipmentSessionEvent(Event event) {
        switch (event.getAction()){
            case "com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED":
                String equipment = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT").toString();
                String bleId = event.getValue("com.miletor.shared.equipment.extra.BLE").toString();
                // The casts assume TIME holds a Long and VALUE an Integer; any other boxed type
                // throws ClassCastException.
                long start = (long) event.getValue ("com.miletor.shared.equipment.extra.TIME");
                int duration = (int) event.getValue("com.miletor.shared.equipment.extra.VALUE");
                // Every disconnect is recorded, zero-length ones included, before the duration
                // filter.
                recordDisconnect( sessionUuid, equipment, start, duration);
                if (duration > 0) {
                    disconnectCounts.putIfAbsent(equipment, 0);
                    int totalDisconnects = (int) disconnectCounts.get(equipment) + 1;
                    disconnectCounts.put(equipment, totalDisconnects);
                    // Example: the 9th counted disconnect gives 9 % 10 = 9, so no event; the 10th
                    // gives 0 and notifies.
                    if (totalDisconnects % disconnectThreshold == 0) {
                        notifyTooManyDisconnects(equipment, bleId);
                    }
                }
                break;
        }
    }

    @Override
    protected void onSessionEvent(Event event) {
        switch (event.getAction()){
            case "com.miletor.basketball.action.SESSION_STARTED":
                // Counts are cleared before the new id is stored, so they never carry over between
                // sessions.
                disconnectCounts.clear();
                sessionUuid=event.getValue("com.miletor.basketball.extra.SESSION_UUID").toString();
                break;
        }
    }
}
