/*
 * Connects a session logger to Android storage and events and picks its log directory. Subclasses
 * assign androidStorageService and androidEventService, then call init. init sets the storage
 * service, attaches the event service and points logging at a siqbasketball folder under the
 * public Documents directory.
 */
package com.miletor.shared.modules;

import android.app.Activity;
import android.os.Environment;

import com.miletor.shared.services.AndroidEventService;
import com.miletor.shared.services.AndroidStorageService;
import com.miletor.shared.util.Log;

import java.io.File;

public abstract class StorageModuleBase extends SessionLogger {
    private static String TAG = "p2";
    public static int requestCode = 12947;

    Activity activity;
    AndroidStorageService androidStorageService;
    AndroidEventService androidEventService;

    @Override
    public void registerActions(String eventType, String... actions) {
        // The event service is attached again after each registration, using whatever
        // androidEventService holds at that time.
        super.registerActions(eventType, actions);
        attachEventService(androidEventService);
    }

    public void init() {
        setStorageService(androidStorageService);
        attachEventService(androidEventService);

        File siqRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File directory = new File(siqRoot.getAbsolutePath() + "/siqbasketball");
        // mkdirs returns true only when it created the folders, so the log shows false when the
        // directory already exists.
        Log.debug(TAG, "Created dir (" + directory.getPath() + "): " + directory.mkdirs());
        setLogDirectory(directory.getPath());
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
