/*
 * Sets up session persistence on Android: init passes the Firestore persistence service and event
 * service to the superclass, and each new session is stamped with the device's maker and model.
 */
package com.miletor.shared.modules;

import android.os.Build;

import com.miletor.shared.model.Session;
import com.miletor.shared.services.AndroidEventService;
import com.miletor.shared.services.AndroidFirestorePersistenceService;

public abstract class BasePersistenceModule extends SessionDataPersisterModule {
    AndroidFirestorePersistenceService androidPersistenceService;
    AndroidEventService eventService;

    public void init() {
        setPersistenceService(androidPersistenceService);
        setEventService(eventService);
    }

    @Override
    void initSession(Session s) {
        // Build values come from the running device, so sessions record the hardware that produced
        // them.
        s.setDeviceManufacturer(Build.MANUFACTURER);
        s.setDeviceModel(Build.MODEL);
    }
}
