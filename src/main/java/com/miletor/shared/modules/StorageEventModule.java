package com.miletor.shared.modules;

import com.miletor.shared.services.AndroidEventService;
import com.miletor.shared.services.AndroidStorageService;

public abstract class StorageEventModule extends SessionUploadModule {
    AndroidEventService eventService3;
    AndroidStorageService storageService3;

    /**
     * eventService3 and storageService3 must be assigned before this is called.
     */
    public void init() {
        setStorageService(this.storageService3);
        attachEventService(this.eventService3);
    }
}
