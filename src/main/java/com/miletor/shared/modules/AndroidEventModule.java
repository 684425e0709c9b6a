/*
 * Keeps one process-wide event module whose event service is the generated Android event service.
 * getInstance builds it once from the application context and detaches the current view-change
 * notifier while it is built, then restores it. initialize must assign eventService before init
 * runs.
 */
package com.miletor.shared.modules;

import android.content.Context;

import com.miletor.shared.services.AndroidEventService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidEventModule extends FirestoreSessionModule {

    private static AndroidEventModule instance = null;
    private Context context;

    private AndroidEventModule(Context context) {
        this.context = context;
    }

    public static AndroidEventModule getInstance(Context context) {
        if(instance == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);

            instance = new AndroidEventModule(context.getApplicationContext());
            instance.initialize();

            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void initialize() {

        eventService = AndroidEventService_.getInstance_(context);

        init();
    }
}
