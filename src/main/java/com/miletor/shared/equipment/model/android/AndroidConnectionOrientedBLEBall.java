package com.miletor.shared.equipment.model.android;

import android.content.Context;

import com.miletor.shared.equipment.hw.ble.BluetoothDevice;
import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.model.ConnectionOrientedBLE;
import com.miletor.shared.equipment.model.impl.AbstractBall;
import com.miletor.shared.equipment.model.impl.AbstractBallModeDelegate;
import com.miletor.shared.equipment.model.impl.ConnectionOrientedBLEBall;
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateEFR32BG22BB;
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateEFR32BG22BBL2CAP;
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateEFR32BG22BBL2CAPStream;
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateEFR32BG22BBStream;
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateNRFBBL2CAP;
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateNRFBBPF2;
import com.miletor.shared.services.EventService;
import com.miletor.shared.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The ball on Android. It opens the GATT connection with its AndroidBallMode as the platform
 * callback; the mode hands every callback to the mode delegate, which discovers the services,
 * enables the notifications or opens the L2CAP channel, and calls didConnect when data can flow.
 */
public class AndroidConnectionOrientedBLEBall extends ConnectionOrientedBLEBall implements ConnectionOrientedBLE {

    private static final String TAG = AndroidConnectionOrientedBLEBall.class.getSimpleName();

    /**
     * How the sensor data reaches the app: GATT notifications or an L2CAP channel. The names are
     * the values of the "bleMode" setting.
     */
    public enum ConnectionMethod {
        GATT,
        L2CAP
    }

    /**
     * Delegates that exist in both forms; the key is the GATT form, the value the L2CAP one.
     */
    private static final Map<Class<? extends AbstractBallModeDelegate>, Class<? extends AbstractBallModeDelegate>> L2CAP_VARIANTS = new HashMap<>();

    static {
        L2CAP_VARIANTS.put(NineDoFModeDelegateNRFBBPF2.class, NineDoFModeDelegateNRFBBL2CAP.class);
        L2CAP_VARIANTS.put(NineDoFModeDelegateEFR32BG22BB.class, NineDoFModeDelegateEFR32BG22BBL2CAP.class);
        L2CAP_VARIANTS.put(NineDoFModeDelegateEFR32BG22BBStream.class, NineDoFModeDelegateEFR32BG22BBL2CAPStream.class);
    }

    /**
     * No initializer on purpose: the parent constructor installs the delegate through
     * getCurrentBallMode before this class's fields are assigned, and an initializer would drop
     * the mode made then.
     */
    private AndroidBallMode ballMode;

    /**
     * The argument order is BallFactory.newConnectionOrientedBLEBall's: the id is the ball's own
     * address from its advertisement, the device the one the scanner saw.
     */
    public AndroidConnectionOrientedBLEBall(BluetoothDevice device,
                                            Context ctx,
                                            Class<? extends AbstractBallModeDelegate> delegateClass,
                                            int hardwareVersion,
                                            int firmwareVersion,
                                            String id,
                                            int selfTest,
                                            int batteryLevel,
                                            int rssi,
                                            EventService eventService) {
        super(id, delegateClass, hardwareVersion, firmwareVersion,
                device.getAddress(), selfTest, batteryLevel, rssi, eventService);
        ballMode.ctx = ctx;
        setDevice(device);
    }

    /**
     * Made on first use, inside the parent constructor; this constructor then gives it the context.
     */
    @Override
    public AndroidBallMode getCurrentBallMode() {
        if (ballMode == null) {
            ballMode = new AndroidBallMode(null);
        }
        return ballMode;
    }

    @Override
    protected BluetoothGatt getGatt() {
        return getCurrentBallMode().getBluetoothGatt();
    }

    /**
     * The device answers the delegate's openL2CAPChannel; the mode must hear the outcome, so each
     * device the manager hands in gets it.
     */
    @Override
    public void setDevice(BluetoothDevice device) {
        if (device instanceof AndroidBluetoothDevice) {
            ((AndroidBluetoothDevice) device).setDelegate(getCurrentBallMode());
        }
        super.setDevice(device);
    }

    /**
     * Starts the GATT connection; the rest runs in the callbacks. A GATT left from an earlier
     * connection is closed first, since Android keeps a client slot for each one.
     */
    @Override
    public boolean connect() {
        if (!super.connect()) {
            return false;
        }
        android.bluetooth.BluetoothDevice platformDevice = device instanceof AndroidBluetoothDevice
                ? ((AndroidBluetoothDevice) device).getDevice() : null;
        if (platformDevice == null) {
            Log.warn(TAG, "No bluetooth device for " + getId() + ", can't connect");
            ballMode.setState(0);
            return false;
        }
        BluetoothGatt previous = getGatt();
        if (previous != null) {
            previous.close();
            ballMode.setBluetoothGatt(null);
        }
        ballMode.setDevice(platformDevice);
        Log.debug(TAG, "Connecting " + getId() + " at " + getAddress());
        android.bluetooth.BluetoothGatt gatt = platformDevice.connectGatt(ballMode.ctx, false, ballMode,
                android.bluetooth.BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            Log.warn(TAG, "connectGatt gave no GATT for " + getId());
            ballMode.setState(0);
            return false;
        }
        ballMode.setBluetoothGatt(new AndroidBluetoothGatt(gatt, ballMode, ballMode.ctx));
        return true;
    }

    /**
     * Asks the GATT to disconnect; AndroidBallMode closes it and reports didDisconnect when the
     * platform confirms.
     */
    @Override
    public boolean disconnect() {
        if (!super.disconnect()) {
            return false;
        }
        BluetoothGatt gatt = getGatt();
        if (gatt != null) {
            gatt.disconnect();
        }
        return true;
    }

    /**
     * L2CAP moves a delegate that also has an L2CAP form to that form, GATT moves it back. A
     * delegate with one form only is kept. Set before connecting, as the factory does.
     */
    public void setConnectionMethod(ConnectionMethod connectionMethod) {
        AbstractBallModeDelegate current = getCurrentBallMode().getDelegate();
        if (current == null) {
            return;
        }
        Class<? extends AbstractBallModeDelegate> target = null;
        if (connectionMethod == ConnectionMethod.L2CAP) {
            target = L2CAP_VARIANTS.get(current.getClass());
        } else {
            for (Map.Entry<Class<? extends AbstractBallModeDelegate>, Class<? extends AbstractBallModeDelegate>> e : L2CAP_VARIANTS.entrySet()) {
                if (e.getValue() == current.getClass()) {
                    target = e.getKey();
                }
            }
        }
        if (target == null) {
            return;
        }
        try {
            AbstractBallModeDelegate delegate = target.getConstructor(AbstractBall.class).newInstance(this);
            delegate.setEventService(eventService);
            setModeDelegate(delegate);
            Log.debug(TAG, "Using " + target.getSimpleName() + " for " + connectionMethod);
        } catch (ReflectiveOperationException e) {
            Log.error(TAG, "Can't switch to " + target.getSimpleName() + ": " + e.getMessage());
        }
    }
}
