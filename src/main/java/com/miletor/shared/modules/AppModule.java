/*
 * Lazily builds one shared instance bound to the application context and runs its init while the
 * view-change notifier is detached.
 */
package com.miletor.shared.modules;

import android.content.Context;

public final class AppModule extends ObservableViewModel {
    private static AppModule instance;

    private Context context;

    private AppModule(Context context) {
        this.context = context;
    }

    public static AppModule getInstance(Context context) {
        if (instance == null) {
            // The current notifier is replaced with null for construction and init, then restored,
            // so init runs with no notifier active.
            org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            instance = new AppModule(context.getApplicationContext());
            instance.initialize();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        return instance;
    }

    private void initialize() {
        init();
    }
}
