/*
 * Builds Android BLE ball objects and keeps a registry of which mode-delegate class each lookup
 * should return. New balls get the Android Context given at construction and the event service
 * inherited from the base factory. Delegate lookups fall back in steps: the (maxRSSI,
 * swingDuration) table, then the single-key table, then the global default. Registrations only
 * affect lookups made after them.
 */
package com.miletor.shared.equipment.model.android;

import android.content.Context;

import com.miletor.shared.equipment.BallFactory;
import com.miletor.shared.equipment.hw.ble.BluetoothDevice;
import com.miletor.shared.equipment.model.impl.AbstractBallModeDelegate;
import com.miletor.shared.equipment.model.impl.ConnectionOrientedBLEBall;
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateNRFBBFW9;

import java.util.HashMap;
import java.util.Map;

public abstract class AndroidBallFactory extends BallFactory {

    private static final String TAG = "AndroidBallFactory";

    Context ctx;
    /**
     * Returned by every lookup that finds no specific entry, until a setter replaces it.
     */
    private Class<? extends AbstractBallModeDelegate> defaultBallModeDelegate=NineDoFModeDelegateNRFBBFW9.class;
    private final Map<Integer, Class<? extends AbstractBallModeDelegate>> defaultBallModeDelegates = new HashMap<>();
    /**
     * Outer key is maxRSSI and inner key is swingDuration.
     */
    private final Map<Integer,Map<Integer, Class<? extends AbstractBallModeDelegate>>> defaultBallModeDelegatess = new HashMap<>();

    public AndroidBallFactory(Context ctx) {

        super();
        this.ctx=ctx;
    }

    protected Class<? extends AbstractBallModeDelegate> getDefaultBallModeDelegate() {
        return defaultBallModeDelegate;
    }

    @Override
    protected ConnectionOrientedBLEBall newConnectionOrientedBLEBall(BluetoothDevice bluetoothDevice, Class<? extends AbstractBallModeDelegate> defaultBallModeDelegateClass, int rssi, int gyroType, String deviceModel, int majorVersion, int minorVersion, int patch) {
        new StringBuilder().append("Creating ConnectionOrientedBLEBall with rssi ").append(rssi).append(":").append(gyroType);

        // Uses the delegate class the caller passes, not this factory's stored default.
        return new AndroidConnectionOrientedBLEBall(bluetoothDevice, ctx, defaultBallModeDelegateClass, rssi, gyroType, deviceModel, majorVersion, minorVersion, patch, getEventService());
    }


    public void setDefaultBallModeDelegate(Class<? extends AbstractBallModeDelegate> defaultBallModeDelegate) {
        this.defaultBallModeDelegate = defaultBallModeDelegate;
    }


    protected Class<? extends AbstractBallModeDelegate> getDefaultBallModeDelegate( Integer distance)
    {
        // A key with no entry, or one registered with a null class, yields the global default.
        return defaultBallModeDelegates.get(distance) == null ? defaultBallModeDelegate : defaultBallModeDelegates.get(distance);
    }

    public void setDefaultBallModeDelegate(Integer distance,  Class<? extends AbstractBallModeDelegate> delegate)
    {
        defaultBallModeDelegates.put(distance, delegate);
    }

    public void setDefaultBallModeDelegate(Integer maxRSSI, Integer swingDuration,  Class<? extends AbstractBallModeDelegate> delegate)
    {
        // Creates the inner map on the first registration for a maxRSSI; later calls add to it or
        // overwrite the same swingDuration.
        if(defaultBallModeDelegatess.get(maxRSSI)== null)
        {
            Map<Integer, Class<? extends AbstractBallModeDelegate>> m = new HashMap<>();
            m.put(swingDuration,delegate);
            defaultBallModeDelegatess.put(maxRSSI,m);
        }
        else {
            defaultBallModeDelegatess.get(maxRSSI).put(swingDuration,delegate);
        }

    }
    protected Class<? extends AbstractBallModeDelegate> getDefaultBallModeDelegate(Integer maxRSSI, Integer swingDuration)
    {
        if(defaultBallModeDelegatess.get(maxRSSI) == null)
        {
            // With no table for this maxRSSI, swingDuration becomes the key into the single-key
            // table; e.g. an unregistered maxRSSI -70 with swingDuration 300 returns whatever was
            // registered under 300.
            return  getDefaultBallModeDelegate(swingDuration);
        }
        else
        {
            // Once a maxRSSI table exists, a missing swingDuration goes straight to the global
            // default, skipping the single-key table.
            return defaultBallModeDelegatess.get(maxRSSI).get(swingDuration)==null?defaultBallModeDelegate:defaultBallModeDelegatess.get(maxRSSI).get(swingDuration);
        }
    }
}
