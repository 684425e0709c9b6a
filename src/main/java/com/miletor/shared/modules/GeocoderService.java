/*
 * Keeps one lazily created instance of the geocoder lookup for the process, bound to the
 * application context.
 */
package com.miletor.shared.modules;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GeocoderService extends GeocoderReverseLookup {
    private static GeocoderService instance;

    private Context context;

    private GeocoderService(Context context) {
        this.context = context;
    }

    /**
     * Only the first call builds the instance. It swaps out the view-change notifier during
     * construction and restores it afterwards. Later calls return that instance and ignore their
     * context argument.
     */
    public static GeocoderService getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            (instance = new GeocoderService(context.getApplicationContext())).initialize();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void initialize() {

    }
}
