/*
 * Supplies one shared AndroidFirestorePersistenceService per process, created lazily from the
 * application context. Before the base init() runs, init_ fills in the event service singleton and
 * the context, so init() can already use both. The event service comes from its own getInstance_,
 * which creates it first if it does not exist yet.
 */
package com.miletor.shared.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidFirestorePersistenceService_
        extends AndroidFirestorePersistenceService
{

    private Context context_;
    private Object rootFragment_;
    private static AndroidFirestorePersistenceService_ instance_;

    private AndroidFirestorePersistenceService_(Context context) {
        context_ = context;
    }

    private AndroidFirestorePersistenceService_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static AndroidFirestorePersistenceService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AndroidFirestorePersistenceService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // These assignments must precede init(), which runs with whatever these fields hold at
        // that moment.
        androidEventService = AndroidEventService_.getInstance_(context_);
        ctx = context_;
        init();
    }

}
