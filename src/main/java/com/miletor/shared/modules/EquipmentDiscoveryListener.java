/*
 * Handles discovery events that carry an equipment id and, optionally, a battery level. When a
 * battery value is present, it loads the stored equipment with that id and writes the new level
 * back. If `persistenceService` has not been assigned, nothing is stored. Handling runs at
 * background priority.
 */
package com.miletor.shared.modules;

import com.miletor.shared.model.Equipment;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventListener;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.util.Log;

import java.util.Arrays;
import java.util.List;

public abstract class EquipmentDiscoveryListener extends EventListenerModule {
    private static String TAG = "i3";

    protected PersistenceService persistenceService;

    @Override
    public List getActions(String unused) {
        return  Arrays.asList(new String[]{"com.miletor.shared.equipment.action.EQUIPMENT_FOUND"});
    }

    @Override
    public List getEventTypes() {
        return Arrays.asList(new String[]{"com.miletor.shared.equipment.category.DISCOVERY"});
    }

    @Override
    protected void onDiscoveryEvent(Event event) {
        // The event is expected to carry the equipment extra, because its value is converted with
        // `toString()` without a null check.
        final String equipmentId = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT").toString();
        // Events without a battery extra are ignored entirely, so no lookup or store happens.
        if (event.getValue("com.miletor.shared.equipment.extra.BATTERY") != null) {
            // The extra is read through `toString()` and parsed as a decimal int, so a value such
            // as "87" or the integer 87 both give 87.
            final int batteryLevel = Integer.parseInt(event.getValue("com.miletor.shared.equipment.extra.BATTERY").toString());
            Log.debug(TAG, "equipment: " + equipmentId + ", batteryLevel: " + batteryLevel);
            if (persistenceService != null) {
                // The lookup is asynchronous, so the battery level is applied inside the callback
                // and not on this thread.
                persistenceService.get(equipmentId, Equipment.class, new PersistenceService.Callback() {
                    @Override
                    public void onCompleted(List list) {
                        // A missing or empty result only logs a warning and leaves storage
                        // unchanged.
                        if (list == null || list.isEmpty()) {
                            Log.warn(TAG, "Could not find equipment " + equipmentId);
                            return;
                        }
                        // Only the first match is updated. It is then stored again in full with
                        // the new battery level.
                        final Equipment equipment = (Equipment) list.get(0);
                        equipment.setBatteryLevel(batteryLevel);
                        persistenceService.store(equipment);
                    }
                });
            }
        }
    }

    @Override
    public EventListener.Priority getPriority() {
        return EventListener.Priority.BACKGROUND;
    }

}
