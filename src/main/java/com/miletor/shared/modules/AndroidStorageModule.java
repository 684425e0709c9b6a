/*
 * Builds the process-wide storage module once. It binds the module to the application context and
 * to the event and storage service instances from the generated classes, then runs the base class
 * init.
 */
package com.miletor.shared.modules;

import android.content.Context;

import com.miletor.shared.services.AndroidEventService_;
import com.miletor.shared.services.AndroidStorageService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidStorageModule extends StorageModuleBase {
    private static AndroidStorageModule instance;

    private Context context;

    public static AndroidStorageModule getInstance(Context context) {
        if (instance == null) {
            // The current view-change notifier is set aside while the services are created and put
            // back afterwards. Later calls return the existing instance and ignore their context.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new AndroidStorageModule(context.getApplicationContext());
            instance.initServices();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }


    private AndroidStorageModule(Context context) {
        this.context = context;
    }

    private void initServices() {
        androidEventService = AndroidEventService_.getInstance_(this.context);
        androidStorageService = AndroidStorageService_.getInstance_(this.context);
        init();
    }
}
