/*
 * Receives the platform's GATT callbacks for one ball, wraps the raw gatt, characteristics and
 * descriptors in the Android adapter classes, and forwards each event to the
 * AbstractBallModeDelegate, so setDelegate must come before any callback arrives. On connect it
 * schedules service discovery, and on disconnect it closes the stored gatt. onServicesDiscovered
 * resolves the characteristic that polling reads. startPolling runs two self-rescheduling tasks on
 * a background HandlerThread, both through the gatt stored by setBluetoothGatt, and the readable
 * flag ties characteristic reads to onCharacteristicRead.
 */
package com.miletor.shared.equipment.model.android;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.L2CAPChannel;
import com.miletor.shared.equipment.model.BallMode;
import com.miletor.shared.equipment.model.impl.AbstractBallModeDelegate;

import java.util.Locale;
import java.util.UUID;

public class AndroidBallMode extends BluetoothGattCallback implements BallMode {

    /**
     * Looked up inside the service fetched in onServicesDiscovered; the characteristic it resolves
     * to is what characteristicPoller reads.
     */
    public static final UUID RSSI_CHARACTERISTIC_UUID = UUID.fromString("0000fa14-0000-1000-8000-00805f9b34fb");
    /**
     * Set through setDevice and cleared on disconnect or when setBluetoothGatt gets null; service
     * discovery only runs while it is non-null.
     */
    protected BluetoothDevice device;
    protected BluetoothGattCharacteristic rssiCharacteristic;
    protected Context ctx;
    private static final String TAG = AndroidBallMode.class.getSimpleName();
    private AbstractBallModeDelegate delegate;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Starts false, is set by every onCharacteristicRead and is cleared just before each poll
     * read, so characteristicPoller issues a new read only after a read callback has arrived.
     */
    private boolean readable;
    private final Runnable characteristicPoller = new Runnable() {
        @Override
        public void run() {
            // While no read callback has arrived, the task reposts itself with no delay to check
            // again; once one has, it reads and reschedules 20 ms later, so poll reads are at
            // least 20 ms apart.
            if (!readable) {
                pollingHandler.post(this);
                return;
            }
            readable = false;
            mBluetoothGatt.readCharacteristic(new AndroidBluetoothGattCharacteristic(rssiCharacteristic));
            pollingHandler.postDelayed(this, 20);
        }
    };
    private final Runnable rssiPoller = new Runnable() {
        @Override
        public void run() {
            // Reads RSSI every 500 ms without waiting for the previous result; each value reaches
            // the delegate through onReadRemoteRssi.
            mBluetoothGatt.readRemoteRssi();
            pollingHandler.postDelayed(this, 500);
        }
    };
    /**
     * Created only when startPolling first starts pollingThread, so it is null before the first
     * startPolling.
     */
    private Handler pollingHandler;
    /**
     * A Java thread can be started only once, so startPolling starts this thread on first use and
     * later start and stop cycles reuse it.
     */
    private final HandlerThread pollingThread = new HandlerThread("GATT Polling");
    private boolean isPolling = false;

    public AndroidBallMode(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void closeGatt(int status, int newState) {
        // Closes first and notifies the ball before clearing the field, so afterwards getState
        // reports STATE_DISCONNECTED.
        mBluetoothGatt.close();
        delegate.getBall().didDisconnect(newState);
        mBluetoothGatt = null;
    }

    @Override
    public int getState() {
        // Without a stored gatt the ball counts as disconnected, whatever the delegate holds.
        if (mBluetoothGatt == null) {
            if (delegate != null) {
                Log.d(TAG, "No GATT, returning BluetoothProfile.STATE_DISCONNECTED, delegate state is " + delegate.getState());
            }
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        // The stored gatt must be an AndroidBluetoothGatt, whose state comes from
        // BluetoothManager; a mismatch with the delegate's state is only logged, and the gatt
        // state is returned.
        int gattState = ((AndroidBluetoothGatt) mBluetoothGatt).getState();
        if (delegate != null) {
            final int delegateState = delegate.getState();
            if (gattState != delegateState) {
                Log.d(TAG, "Gatt state: " + gattState + " mismatch delegate state: " + delegateState);
            }
        } else {
            Log.d(TAG, "Gatt state: " + gattState + ", no delegate");
        }
        return gattState;
    }

    @Override
    public void onCharacteristicChanged(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic) {
        // Each callback casts the ball to AndroidConnectionOrientedBLEBall and builds new wrappers
        // around the platform objects, so the delegate never gets the same wrapper instance twice.
        AndroidConnectionOrientedBLEBall ball =
                (AndroidConnectionOrientedBLEBall) delegate.getBall();
        delegate.onCharacteristicChanged(
                new AndroidBluetoothGatt(gatt, ball.getCurrentBallMode(), ctx),
                new AndroidBluetoothGattCharacteristic(characteristic));
    }

    @Override
    public void onCharacteristicRead(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic, int status) {
        // Set before forwarding so the next poll read is unblocked whatever the delegate does with
        // this result; a read of any characteristic sets it.
        readable = true;
        AndroidConnectionOrientedBLEBall ball =
                (AndroidConnectionOrientedBLEBall) delegate.getBall();
        delegate.onCharacteristicRead(
                new AndroidBluetoothGatt(gatt, ball.getCurrentBallMode(), ctx),
                new AndroidBluetoothGattCharacteristic(characteristic),
                status);
    }

    @Override
    public void onCharacteristicWrite(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic, int status) {
        AndroidConnectionOrientedBLEBall ball =
                (AndroidConnectionOrientedBLEBall) delegate.getBall();
        delegate.onCharacteristicWrite(
                new AndroidBluetoothGatt(gatt, ball.getCurrentBallMode(), ctx),
                new AndroidBluetoothGattCharacteristic(characteristic),
                status);
    }

    @Override
    public void onConnectionStateChange(final android.bluetooth.BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, "onConnectionStateChange, status: " + status + ", state: " + newState);
        // Any non-success status is treated as a disconnect
        if (status != android.bluetooth.BluetoothGatt.GATT_SUCCESS) {
            newState = BluetoothProfile.STATE_DISCONNECTED;
        }

        AndroidConnectionOrientedBLEBall ball =
                (AndroidConnectionOrientedBLEBall) this.delegate.getBall();
        // The delegate's return value replaces status, and that value is what the disconnect
        // branch logs and hands to closeGatt.
        status = delegate.onConnectionStateChange(
                new AndroidBluetoothGatt(gatt, ball.getCurrentBallMode(), ctx), status, newState);
        // CONNECTED OR DISCONNECTED?
        if (newState == BluetoothProfile.STATE_CONNECTED || newState == BluetoothProfile.STATE_DISCONNECTED) {

            // CONNECTED?
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Without a device from setDevice there is no bond state to check, so no discovery
                // is scheduled.
                if (device == null) {
                    return;
                }

                int bondstate = device.getBondState();
                // On bonded devices running Android 7.0 or older, wait a second before service discovery
                Log.d(TAG, "Connected, bond state: " + bondstate);
                if (bondstate == BluetoothDevice.BOND_NONE || bondstate == BluetoothDevice.BOND_BONDED) {
                    int delayWhenBonded = 0;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                        delayWhenBonded = 1000;
                    }
                    // For example, a bonded device on API 24 waits 1000 ms, a bonded device on API
                    // 26 waits 0 ms, and an unbonded device always waits 0 ms.
                    final int delay = bondstate == BluetoothDevice.BOND_BONDED ? delayWhenBonded : 0;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        // Check if device is still valid
                        if (device == null) {
                            return;
                        }

                        Log.d(TAG, String.format(Locale.ENGLISH, "discovering services of '%s' with delay of %d ms", device.getAddress(), delay));
                        gatt.discoverServices();
                    }, delay);
                }
            } else {
                // DISCONNECTED
                Log.d(TAG, "Disconnected, status=" + status);

                // Cleared before closing so a discovery still waiting on the main looper gives up.
                device = null;
                closeGatt(100, status);

            }
        } else {
            Log.d(TAG, "Unknown onConnectionStateChange status: " + status);
        }
    }

    @Override
    public void onDescriptorWrite(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattDescriptor descriptor, int status) {
        AndroidConnectionOrientedBLEBall ball =
                (AndroidConnectionOrientedBLEBall) delegate.getBall();
        delegate.onDescriptorWrite(
                new AndroidBluetoothGatt(gatt, ball.getCurrentBallMode(), ctx),
                new AndroidBluetoothGattDescriptor(descriptor, new AndroidBluetoothGattCharacteristic(descriptor.getCharacteristic())),
                status);
    }

    @Override
    public void onMtuChanged(android.bluetooth.BluetoothGatt gatt, int mtu, int status) {
        AndroidConnectionOrientedBLEBall ball =
                (AndroidConnectionOrientedBLEBall) delegate.getBall();
        delegate.onMtuChanged(
                new AndroidBluetoothGatt(gatt, ball.getCurrentBallMode(), ctx),
                mtu,
                status);
    }

    @Override
    public void onReadRemoteRssi(android.bluetooth.BluetoothGatt gatt, int rssi, int status) {
        AndroidConnectionOrientedBLEBall ball =
                (AndroidConnectionOrientedBLEBall) delegate.getBall();
        delegate.onReadRemoteRssi(
                new AndroidBluetoothGatt(gatt, ball.getCurrentBallMode(), ctx),
                rssi,
                status);
    }

    @Override
    public void onServicesDiscovered(android.bluetooth.BluetoothGatt gatt, int status) {
        AndroidConnectionOrientedBLEBall ball =
                (AndroidConnectionOrientedBLEBall) delegate.getBall();
        delegate.onServicesDiscovered(
                new AndroidBluetoothGatt(gatt, ball.getCurrentBallMode(), ctx), status);

        // The delegate sees the status before this check, failures included; on failure the link
        // is dropped instead of looking up the polled characteristic.
        if (status != android.bluetooth.BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "onServicesDiscovered: status = " + status);
            gatt.disconnect();
            return;
        }

        BluetoothGattService batteryService = gatt.getService(UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb"));
        // If the service is absent, rssiCharacteristic keeps whatever value it had before.
        if (batteryService == null) {
            return;
        }
        rssiCharacteristic = batteryService.getCharacteristic(RSSI_CHARACTERISTIC_UUID);
    }

    @Override
    public void setBluetoothGatt(BluetoothGatt gatt) {
        mBluetoothGatt = gatt;

        // A null gatt also clears device, so a discovery still pending from
        // onConnectionStateChange gives up.
        if (gatt == null) {
            device = null;
        }
    }

    @Override
    public void setState(int newState) {
        delegate.setState(newState);
    }

    @Override
    public void startPolling(BluetoothGatt gatt) {
        // Repeated calls while polling are ignored; the gatt argument is only used for the log
        // line, as both tasks read through the gatt stored by setBluetoothGatt.
        if (isPolling) return;
        Log.d(TAG, "Starting to poll " + gatt.getDevice().getAddress());

        if (!pollingThread.isAlive()) {
            pollingThread.start();
            pollingHandler = new Handler(pollingThread.getLooper());
        }

        isPolling = true;
        // The first characteristic read is tried after 100 ms and the first RSSI read after 500
        // ms, each then rescheduling itself.
        pollingHandler.postDelayed(characteristicPoller, 100);
        pollingHandler.postDelayed(rssiPoller, 500);
    }

    @Override
    public void stopPolling() {
        // Calling this before any startPolling throws, because the thread is started only there.
        if (!pollingThread.isAlive()) {
            Log.wtf(TAG, "Polling thread is not running");
            throw new IllegalStateException("Polling thread is not running");
        }

        if (!isPolling) return;
        // mBluetoothGatt must still be set here because its device address is logged.
        Log.d(TAG, "About to stop polling " + mBluetoothGatt.getDevice().getAddress());

        isPolling = false;
        // Only the pending tasks are removed; the thread keeps running so a later startPolling can
        // reuse it.
        pollingHandler.removeCallbacks(characteristicPoller);
        pollingHandler.removeCallbacks(rssiPoller);
    }

    /**
     * Null until the ball connects and again after closeGatt.
     */
    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    @Override
    public AbstractBallModeDelegate getDelegate() {
        return delegate;
    }

    /**
     * AndroidBluetoothDevice calls this with hashCode 0 when the channel connected, and with its
     * own hash code when connecting failed.
     */
    protected void onOpenL2CAPChannel(AndroidBluetoothDevice device,
                                      L2CAPChannel channel,
                                      int hashCode) {
        getDelegate().onOpenL2CAPChannel(device, channel, hashCode);
    }

    @Override
    public void setDelegate(AbstractBallModeDelegate abstractBallModeDelegate) {
        delegate = abstractBallModeDelegate;
    }

    /**
     * Must be set before connecting, since discovery after connect is skipped while device is
     * null.
     */
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }
}
