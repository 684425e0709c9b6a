/*
 * Holds an event service and a storage service; init passes the storage service to
 * setStorageService and then the event service to attachEventService.
 */
package com.miletor.shared.modules;

import com.miletor.shared.services.AndroidEventService;
import com.miletor.shared.services.AndroidStorageService;

public abstract class StorageEventModule extends SessionUploadModule {
    AndroidEventService androidEventService;
    AndroidStorageService androidStorageService;

    /**
     * androidEventService and androidStorageService must be assigned before this is called.
     */
    public void init() {
        setStorageService(this.androidStorageService);
        attachEventService(this.androidEventService);
    }
}
