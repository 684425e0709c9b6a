/*
 * Supplies one shared AndroidSettingsService per process, created lazily from the application
 * context. init_ sets the event service and the context first, because assignEventService uses the
 * context to subscribe to the preferences file. That subscription happens once, when the instance
 * is first built.
 */
package com.miletor.shared.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidSettingsService_
        extends AndroidSettingsService
{

    private Context context_;
    private Object rootFragment_;
    private static AndroidSettingsService_ instance_;

    private AndroidSettingsService_(Context context) {
        context_ = context;
    }

    private AndroidSettingsService_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static AndroidSettingsService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AndroidSettingsService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        eventService = AndroidEventService_.getInstance_(context_);
        context = context_;
        assignEventService();
    }

}
