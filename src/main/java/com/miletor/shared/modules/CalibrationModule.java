/*
 * Gives one shared calibration module per process. getInstance builds it on first call, takes the
 * event service and ball manager from their generated singletons, then runs init so the superclass
 * receives them.
 */
package com.miletor.shared.modules;

import android.content.Context;

import com.miletor.shared.equipment.model.android.AndroidBallManager_;
import com.miletor.shared.services.AndroidEventService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * This class manage calibration for the sensors of a Ball.
 */
public final class CalibrationModule extends BaseCalibrationModule {
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static CalibrationModule instance = null;

    private Context context;

    private CalibrationModule(Context context) {
        this.context = context;
    }

    public static CalibrationModule getInstance(Context context) {
        if (instance == null) {
            // no notifier is kept while the singleton is built
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context lives as long as the process, so the singleton never holds a
            // shorter-lived context passed in by a caller.
            instance = new CalibrationModule(context.getApplicationContext());
            // Must follow construction, since init reads the fields that initServices assigns.
            instance.initServices();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void initServices() {
        eventService = AndroidEventService_.getInstance_(context);
        androidBallManager = AndroidBallManager_.getInstance_(context);
        init();
    }
}
