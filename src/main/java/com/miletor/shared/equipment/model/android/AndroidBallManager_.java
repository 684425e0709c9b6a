/*
 * Provides a single AndroidBallManager: the first getInstance_ builds it on the application
 * context, fills in the event, shake and persistence services and ctx, then runs init(). Later
 * calls return the same instance and ignore their context argument.
 */
package com.miletor.shared.equipment.model.android;

import android.content.Context;

import com.miletor.shared.services.AndroidEventService_;
import com.miletor.shared.services.AndroidFirestorePersistenceService_;
import com.miletor.shared.services.AndroidShakeService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidBallManager_
    extends AndroidBallManager
{

    private Context context_;
    private Object rootFragment_;
    private static AndroidBallManager_ instance_;

    private AndroidBallManager_(Context context) {
        context_ = context;
    }

    private AndroidBallManager_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    /**
     * The current OnViewChangedNotifier is set aside while the instance is built and restored
     * afterwards.
     */
    public static AndroidBallManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AndroidBallManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Fields are assigned before init(), which reads ctx and the event service; rootFragment_ is
     * null here because getInstance_ uses the one-argument constructor.
     */
    private void init_() {
        eventService = com.miletor.shared.services.AndroidEventService_.getInstance_(context_);
        shakeService = AndroidShakeService_.getInstance_(context_, rootFragment_);
        persistenceService = AndroidFirestorePersistenceService_.getInstance_(context_);
        ctx = context_;
        init();
    }

}
