/*
 * Supplies one shared AndroidSensorService per process, created lazily from the application
 * context. init_ sets the SensorManager and ctx, which registerListener needs before the first
 * listener is added. Later calls return the same instance whatever context they pass.
 */
package com.miletor.shared.services;

import android.content.Context;
import android.hardware.SensorManager;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidSensorService_
    extends AndroidSensorService
{

    private Context context_;
    private Object rootFragment_;
    private static AndroidSensorService_ instance_;

    private AndroidSensorService_(Context context) {
        context_ = context;
    }

    private AndroidSensorService_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static AndroidSensorService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AndroidSensorService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // "sensor" is the value of Context.SENSOR_SERVICE.
        sensorManager = ((SensorManager) context_.getSystemService("sensor"));
        ctx = context_;
    }

}
