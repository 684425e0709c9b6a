/*
 * Creates a single process-wide instance on first request. It fills the inherited event, settings
 * and functions service fields from the application context, then calls `init()` once those fields
 * are set.
 */
package com.miletor.shared.modules;

import android.content.Context;

import com.miletor.shared.services.AndroidEventService_;
import com.miletor.shared.services.AndroidFirebaseFunctionsService_;
import com.miletor.shared.services.AndroidSettingsService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton container that holds the Android service instances.
 */
public final class ServiceHub extends WeeklyChallengeLoader {
    private static ServiceHub instance;

    private Context context;

    private ServiceHub(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates and initialises the instance, with the view-change notifier
     * cleared during setup and restored after. Later calls ignore their context argument.
     */
    public static ServiceHub getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            (instance = new ServiceHub(context.getApplicationContext())).initServices();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void initServices() {
        // Create services with Context where needed
        this.eventService = AndroidEventService_.getInstance_(context);
        this.androidSettingsService = AndroidSettingsService_.getInstance_(context);
        this.functionsService = AndroidFirebaseFunctionsService_.getInstance_(context);

        // Must stay after the three assignments, because `init()` runs on the inherited fields
        // just filled in.
        init();
    }
}
