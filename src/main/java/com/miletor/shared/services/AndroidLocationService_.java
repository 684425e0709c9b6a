/*
 * Supplies one shared AndroidLocationService per process, created lazily from the application
 * context. init_ sets the LocationManager, the event service singleton and ctx, and only then
 * calls registerReceivers, which needs both ctx and the event service. The proximity receiver is
 * therefore registered once, when the instance is first built.
 */
package com.miletor.shared.services;

import android.content.Context;
import android.location.LocationManager;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidLocationService_
        extends AndroidLocationService
{

    private Context context_;
    private Object rootFragment_;
    private static AndroidLocationService_ instance_;

    private AndroidLocationService_(Context context) {
        context_ = context;
    }

    private AndroidLocationService_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static AndroidLocationService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AndroidLocationService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // "location" is the value of Context.LOCATION_SERVICE.
        locationManager = ((LocationManager) context_.getSystemService("location"));
        eventService = AndroidEventService_.getInstance_(context_);
        ctx = context_;
        registerReceivers();
    }

}
