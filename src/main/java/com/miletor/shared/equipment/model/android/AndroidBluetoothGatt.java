/*
 * Adapts a platform BluetoothGatt to the shared BluetoothGatt interface for one ball mode. Most
 * read, write, discovery, notification, RSSI and close or disconnect calls either go to the
 * platform gatt directly and return its result, or, when useLooper is set, are posted to the main
 * looper and return true before the operation runs. Characteristic and descriptor discovery and
 * descriptor reads never reach the device: they report GATT_SUCCESS to the ball mode's delegate at
 * once and return its answer. Connection state is taken from BluetoothManager rather than from the
 * gatt object.
 */
package com.miletor.shared.equipment.model.android;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miletor.shared.equipment.hw.ble.BluetoothDevice;
import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattDescriptor;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;
import com.miletor.shared.equipment.model.BallMode;
import com.miletor.shared.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class AndroidBluetoothGatt implements BluetoothGatt {
    private static final String TAG = AndroidBluetoothGatt.class.getSimpleName();
    private android.bluetooth.BluetoothGatt gatt;
    private boolean useLooper = false; // when set, GATT operations are posted to the main looper
    /**
     * Milliseconds to wait before a posted operation runs; readCharacteristic also posts whenever
     * it is positive, even without useLooper.
     */
    private int delay = 0;
    /**
     * Supplies the delegate for the discovery and descriptor-read shortcuts, and is cast to
     * AndroidBallMode in getDevice.
     */
    private BallMode ballMode;
    private Context ctx;
    private BluetoothManager bluetoothManager;

    public AndroidBluetoothGatt(android.bluetooth.BluetoothGatt gatt, BallMode ballMode, Context ctx) {
        this.gatt = gatt;
        this.ballMode = ballMode;
        this.ctx = ctx;
        // ctx must not be null, since the system service needed by getState is fetched from it
        // here.
        this.bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    @Override
    public void close() {
        if (useLooper) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> gatt.close(), delay);
        } else {
            gatt.close();
        }
    }

    @Override
    public void disconnect() {
        if (useLooper) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> gatt.disconnect(), delay);
        } else {
            gatt.disconnect();
        }
    }

    @Override
    public boolean discoverCharacteristics(BluetoothGattService service, UUID uuid) {
        // Neither the service's characteristics nor uuid are queried; the delegate is told
        // discovery succeeded, and its return value is passed back.
        return ballMode.getDelegate().onCharacteristicsDiscovered(this, service, android.bluetooth.BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public List<BluetoothGattService> getServices() {
        // Always empty; callers have to use getService by UUID.
        return Collections.emptyList();
    }

    @Override
    public boolean discoverCharacteristics(BluetoothGattService service, List<UUID> requiredCharacteristicUUIDs) {
        return ballMode.getDelegate().onCharacteristicsDiscovered(this, service, android.bluetooth.BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public boolean discoverDescriptors(BluetoothGattCharacteristic characteristic, UUID characteristicUUID) {
        // Like characteristic discovery, reports success to the delegate at once without touching
        // the device.
        return ballMode.getDelegate().onDescriptorsDiscovered(this, characteristic, android.bluetooth.BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public boolean discoverServices() {
        if (useLooper) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> gatt.discoverServices(), delay);
            // Returns true because the call has only been queued, so a discovery that the platform
            // later refuses is not reported here.
            return true;
        } else {
            return (gatt.discoverServices());
        }
    }

    @Override
    public com.miletor.shared.equipment.hw.ble.BluetoothDevice getDevice() {
        android.bluetooth.BluetoothDevice hwDevice = this.gatt.getDevice();
        if (hwDevice == null) {
            return null;
        }
        // A new wrapper on each call, tied to this gatt's ball mode so L2CAP results reach it;
        // ballMode must be an AndroidBallMode or the cast fails.
        return new AndroidBluetoothDevice(hwDevice, (AndroidBallMode) ballMode);
    }

    @Override
    public BluetoothGattService getService(UUID gattServiceUID) {
        android.bluetooth.BluetoothGattService s = gatt.getService(gattServiceUID);
        if (s == null) {
            return null;
        }
        // Returns null rather than an empty wrapper when the platform lacks the service.
        return new AndroidBluetoothGattService(s);
    }

    @Override
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Only AndroidBluetoothGattCharacteristic instances are accepted; any other implementation
        // makes the cast throw.
        final AndroidBluetoothGattCharacteristic aChar = (AndroidBluetoothGattCharacteristic) characteristic;
        // Unlike the other operations, a positive delay alone is enough to defer the read.
        if (useLooper || delay > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                Log.d(TAG, "read characteristics after " + delay + " ms");
                gatt.readCharacteristic(aChar.getCharacteristic());
            }, delay);
            return true;
        } else {
            return gatt.readCharacteristic(aChar.getCharacteristic());
        }
    }

    @Override
    public boolean readDescriptor(BluetoothGattDescriptor descriptor) {
        // Reports the descriptor as read without querying the device
        return ballMode.getDelegate().onDescriptorRead(this, descriptor, android.bluetooth.BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public boolean readRemoteRssi() {
        if (useLooper) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> gatt.readRemoteRssi(), delay);
            return true;
        } else {
            return gatt.readRemoteRssi();
        }
    }

    @Override
    public boolean requestConnectionPriority(int connectionPriority) {
        return gatt.requestConnectionPriority(connectionPriority);
    }

    @Override
    public boolean requestMtu(int mtu) {
        return gatt.requestMtu(mtu);
    }

    @Override
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, final boolean b) {
        final AndroidBluetoothGattCharacteristic aChar = (AndroidBluetoothGattCharacteristic) characteristic;
        if (useLooper) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> gatt.setCharacteristicNotification(aChar.getCharacteristic(), b), delay);
            return true;
        } else {
            return gatt.setCharacteristicNotification(aChar.getCharacteristic(), b);
        }
    }

    @Override
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        final AndroidBluetoothGattCharacteristic aChar = (AndroidBluetoothGattCharacteristic) characteristic;
        if (useLooper) {
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted without delay, unlike the other deferred operations.
            handler.post(() -> gatt.writeCharacteristic(aChar.getCharacteristic()));
            return true;
        } else {
            return gatt.writeCharacteristic(aChar.getCharacteristic());
        }
    }

    @Override
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        final android.bluetooth.BluetoothGattDescriptor ads =
                ((AndroidBluetoothGattDescriptor) descriptor).getDescriptor();

        byte[] value = ads.getValue();
        // Each byte is appended as a signed decimal with no separator, so a value of {1, 0} logs
        // as [10] with length 2.
        StringBuffer sb = new StringBuffer(value.length);
        for (byte b : value) {
            sb.append(b);
        }
        Log.d(TAG, "Descriptor uuid: " + ads.getUuid() + " value: [" + sb + "] length: " + value.length);

        if (useLooper) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> gatt.writeDescriptor(ads), delay);
            return true;
        } else {
            return gatt.writeDescriptor(ads);
        }
    }

    @Override
    public int getState() {
        // Queries the system for the device's GATT profile state instead of tracking connect and
        // disconnect events in this object.
        return bluetoothManager.getConnectionState(
                gatt.getDevice(),
                BluetoothProfile.GATT);
    }
}
