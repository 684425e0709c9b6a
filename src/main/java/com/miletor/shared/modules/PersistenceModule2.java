/*
 * Gives one shared persistence module per process. On the first getInstance call it is built with
 * the application context, wired to the generated Firestore persistence and event service
 * singletons, and its init runs; later calls return the same object.
 */
package com.miletor.shared.modules;

import android.content.Context;

import com.miletor.shared.services.AndroidEventService_;
import com.miletor.shared.services.AndroidFirestorePersistenceService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PersistenceModule2 extends BasePersistenceModule {
    /**
     * Null until the first getInstance call.
     */
    private static PersistenceModule2 instance = null;

    private Context context;

    private PersistenceModule2(Context context) {
        this.context = context;
    }

    public static PersistenceModule2 getInstance(Context context) {
        if (instance == null) {
            // no notifier is kept while the singleton is built
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Stores the application context so the singleton outlives no activity it was given.
            instance = new PersistenceModule2(context.getApplicationContext());
            instance.initServices();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void initServices() {
        androidPersistenceService = AndroidFirestorePersistenceService_.getInstance_(context);
        eventService = AndroidEventService_.getInstance_(context);
        // Runs after both fields are assigned because init passes them to the superclass.
        init();
    }
}
