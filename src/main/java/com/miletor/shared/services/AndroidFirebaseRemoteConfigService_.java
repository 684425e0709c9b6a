/*
 * Supplies one shared AndroidFirebaseRemoteConfigService per process. getInstance_ creates it on
 * the first call from the application context, so no activity is retained, and runs init() before
 * returning it, so the Remote Config handle is set. Later calls return the same object whatever
 * context they pass.
 */
package com.miletor.shared.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidFirebaseRemoteConfigService_
    extends AndroidFirebaseRemoteConfigService
{

    private Context context_;
    private Object rootFragment_;
    private static AndroidFirebaseRemoteConfigService_ instance_;

    private AndroidFirebaseRemoteConfigService_(Context context) {
        context_ = context;
    }

    private AndroidFirebaseRemoteConfigService_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static AndroidFirebaseRemoteConfigService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is swapped for null while the instance is built and
            // is then restored, which leaves the caller's notifier unchanged.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AndroidFirebaseRemoteConfigService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        init();
    }

}
