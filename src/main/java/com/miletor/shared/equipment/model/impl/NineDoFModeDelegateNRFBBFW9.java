/*
 * Adds the calibratable entry point to the non-calibrating NRF delegate. calibrate stores the
 * given values in the inherited calibration map, but only for acceleration and magnetometer; any
 * other sensor type just logs a warning and stores nothing.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.util.Log;

import java.util.List;

import recognition.SensorTracker;

public class NineDoFModeDelegateNRFBBFW9 extends NineDoFModeDelegateNRFBBFW9NonCalib implements AbstractBallModeDelegate.Calibratable {

    private static final String TAG = NineDoFModeDelegateNRFBBFW9.class.getSimpleName();

    public NineDoFModeDelegateNRFBBFW9(AbstractBall ball) {
        super(ball);
    }


    @Override
    public void calibrate(SensorTracker.SensorType type, List<Number> calvalues) {
        switch (type) {
            case ACCELERATION:
            case MAGNETOMETER:
                Log.debug(TAG, "Set calibration for " + type);
                calibration.put(type, calvalues);
                break;
            default:
                Log.warn(TAG, "Trying to calibrate non-supported type " + type);
        }
    }

}
