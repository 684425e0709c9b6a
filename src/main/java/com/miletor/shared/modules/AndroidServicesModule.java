/*
 * Keeps one process-wide module backed by the generated Android event and storage services.
 * getInstance creates it on the first call using the application context, so the instance holds no
 * activity context. The current view-change notifier is detached while the services are built and
 * restored afterward. Both services are assigned before init runs.
 */
package com.miletor.shared.modules;

import android.content.Context;

import com.miletor.shared.services.AndroidEventService_;
import com.miletor.shared.services.AndroidStorageService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidServicesModule extends StorageEventModule {

    private static AndroidServicesModule instance = null;
    private Context context;

    private AndroidServicesModule(Context context) {
        this.context = context;
    }

    public static AndroidServicesModule getInstance(Context context) {
        if(instance == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);

            instance = new AndroidServicesModule(context.getApplicationContext());
            instance.initialize();

            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void initialize() {

        androidEventService = AndroidEventService_.getInstance_(context);
        androidStorageService = AndroidStorageService_.getInstance_(context);

        init();
    }
}
