/*
 * Base for per-mode BLE handlers of a ball: a subclass decodes notifications in
 * `onCharacteristicChanged`, while the completion callbacks here pass each GATT status to `retry`.
 * `retry` re-invokes the failed operation reflectively with the same arguments and gives up by
 * disconnecting after the third consecutive failure. Connection-state changes, RSSI readings and
 * negotiation progress are published as SESSION events. `ball` and `eventService` must be set
 * before any callback that publishes or logs the device. `currentMtu` is shared state written by
 * `onMtuChanged` and reported in every progress event.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothDevice;
import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattDescriptor;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;
import com.miletor.shared.equipment.hw.ble.L2CAPChannel;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventService;
import com.miletor.shared.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import recognition.SensorTracker;

public abstract class AbstractBallModeDelegate {
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor UUID (0x2902);
     * descriptor discovery is retried for this UUID only.
     */
    public static final UUID NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The default ATT MTU in BLE, for subclasses to use before any MTU change is accepted.
     */
    protected static final int DEFAULT_MTU = 23;
    /**
     * Resolved once in the static block. `getDeclaredMethod` finds only methods declared on
     * `BluetoothGatt` itself, and any missing one makes class initialization fail with the wrapped
     * `RuntimeException`.
     */
    static Method GATT_DISCOVER_SERVICES;
    static Method GATT_DISCOVER_CHARACTERISTICS;
    static Method GATT_READ_CHARACTERISTIC;
    static Method GATT_READ_DESCRIPTOR;
    static Method GATT_WRITE_CHARACTERISTICS;
    static Method GATT_DISCOVER_DESCRIPTORS;
    static Method GATT_WRITE_DESCRIPTOR;

    private static final String TAG = AbstractBallModeDelegate.class.getSimpleName();
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    // GATT operations are looked up reflectively so that failed calls can be re-invoked by retry()
    static {
        try {
            GATT_DISCOVER_SERVICES = BluetoothGatt.class.getDeclaredMethod("discoverServices");
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("could not find method discoverServices", e);
        }

        try {
            GATT_DISCOVER_CHARACTERISTICS = BluetoothGatt.class.getDeclaredMethod("discoverCharacteristics", new Class<?>[] {BluetoothGattService.class, List.class});
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("could not find method discoverCharacteristics", e);
        }

        try {
            GATT_READ_CHARACTERISTIC = BluetoothGatt.class.getDeclaredMethod("readCharacteristic", new Class<?>[] {BluetoothGattCharacteristic.class});
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("could not find method readCharacteristic", e);
        }

        try {
            GATT_READ_DESCRIPTOR = BluetoothGatt.class.getDeclaredMethod("readDescriptor", new Class<?>[] {BluetoothGattDescriptor.class});
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("could not find method readDescriptor", e);
        }

        try {
            GATT_WRITE_CHARACTERISTICS = BluetoothGatt.class.getDeclaredMethod("writeCharacteristic", new Class<?>[] {BluetoothGattCharacteristic.class});
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("could not find method writeCharacteristic", e);
        }

        try {
            GATT_DISCOVER_DESCRIPTORS = BluetoothGatt.class.getDeclaredMethod("discoverDescriptors", BluetoothGattCharacteristic.class, UUID.class);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("could not find method discoverDescriptors", e);
        }

        try {
            GATT_WRITE_DESCRIPTOR = BluetoothGatt.class.getDeclaredMethod("writeDescriptor", new Class<?>[] {BluetoothGattDescriptor.class});
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("could not find method writeDescriptor", e);
        }

    }

    /**
     * Capability interfaces a mode delegate may implement; `Streamable` declares nothing and only
     * marks the type.
     */
    public interface Streamable {}
    /**
     * The battery level comes back asynchronously through `Callback` rather than as a return
     * value.
     */
    public interface BatteryStatusQueryable {
        void getBatteryStatus(BluetoothGatt gatt, Callback callback);
        interface Callback {
            void onBatteryStatusFetched(int value);
        }
    }

    public interface Calibratable {
        void calibrate(SensorTracker.SensorType type, List<Number> value);
    }

    /**
     * Stays -1 until `onMtuChanged` accepts a value, so progress events sent earlier report -1.
     */
    protected int currentMtu = -1;

    protected AbstractBall ball;
    protected BluetoothGattService service;
    protected SensorTracker recognizer;
    protected EventService eventService;
    /**
     * Last connection state seen; `setState` compares against it to drop repeated notifications.
     */
    protected int state = 0;
    protected int mode;

    public AbstractBallModeDelegate(int mode) {
        this.mode = mode;
    }

    public AbstractBallModeDelegate(AbstractBall ball, int mode) {
        this.ball = ball;
        this.mode = mode;
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first. `& 0xFF` keeps negative
     * bytes from sign-extending, so `(byte)-1` gives `"FF"` and `{0x0A, 0x3C}` gives `"0A3C"`; an
     * empty array gives `""`.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2 ] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public abstract void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * The read and write callbacks drop `retry`'s result, so callers cannot tell whether a
     * re-issue is pending.
     */
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        retry(gatt, status, GATT_READ_CHARACTERISTIC, characteristic);
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        retry(gatt, status, GATT_WRITE_CHARACTERISTICS, characteristic);
    }

    /**
     * `true` means discovery was re-issued and another callback will follow; `false` means the
     * chain ended through success, an accepted status, giving up or an invoke error.
     */
    public boolean onCharacteristicsDiscovered(BluetoothGatt gatt, BluetoothGattService service,int status) {
        return retry(gatt, status, GATT_DISCOVER_CHARACTERISTICS, service);
    }

    /**
     * Returns the status unchanged; deduplication and the state event happen in `setState`.
     */
    public int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.debug(TAG, "onConnectionStateChange changed from " + state + " to " + newState + " status: " + status);
        setState(newState);
        return status;
    }

    public boolean onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        return retry(gatt, status, GATT_READ_DESCRIPTOR, descriptor);
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        retry(gatt, status, GATT_WRITE_DESCRIPTOR, descriptor);
    }

    public boolean onDescriptorsDiscovered(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        return retry(gatt, status, GATT_DISCOVER_DESCRIPTORS, characteristic, NOTIFICATION_DESCRIPTOR_UUID);
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.info(getTag(), "MTU changed to " +  mtu + ", status: " + status);
        // Status 4 is accepted alongside success. Any other status leaves the previous MTU in
        // place.
        if(status == BluetoothGatt.GATT_SUCCESS || status == 4) {
            Log.debug(TAG, "Current mtu is " + mtu + ", prev: " + currentMtu);
            currentMtu = mtu;
        }
    }

    public void onReadRemoteRssi(BluetoothGatt gatt, int RSSI, int status) {

        // Fires regardless of `status`, so a failed RSSI read still publishes the reported value.
        Map<String, Object> params = new HashMap<>();
        params.put("com.miletor.shared.equipment.extra.EQUIPMENT", ball.getId());
        params.put("com.miletor.shared.equipment.extra.VALUE", RSSI);
        params.put("com.miletor.shared.equipment.extra.TIME", System.currentTimeMillis());
        Event e = eventService.createEvent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action.RSSI", params);
        eventService.fireEvent(e);
    }

    /**
     * The device hands over its channel even when the connect failed, so the status (0 when
     * open) decides.
     */
    public boolean onOpenL2CAPChannel(BluetoothDevice device, L2CAPChannel channel, int status) {
        return channel != null && status == 0;
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        retry(gatt, status, GATT_DISCOVER_SERVICES);
    }

    /**
     * One `retryCounter` field serves every operation, so failures of different GATT calls add up
     * toward the limit until any terminal outcome resets it.
     */
    protected boolean retry(BluetoothGatt gatt, int status, Method method, Object... args) {
        Log.warn(TAG, method.getName() + " received: " + status);

        // status 0 and statuses 384..415 end the chain without retrying
        if (status == BluetoothGatt.GATT_SUCCESS || (status >= 384 && status <= 415)) {
            retryCounter = 0;
            return false;
        } else if (status == 2) {
            Log.warn(TAG, method.getName() + " no permission, proceeding anyway...");
            retryCounter = 0;   // se non abbiamo i permessi esco dalla catena di chiamate
            return false;
        }
        else if (++retryCounter == 3) {
            Log.warn(TAG, method.getName() + " max retry attempts(" + retryCounter + ") reached");
            retryCounter = 0;
            gatt.disconnect();
            return false;
        }

        try {
            Log.warn(TAG, method.getName() + " attempt " + retryCounter + " of 3");
            // Any reflection failure, including an exception thrown by the GATT call itself and
            // wrapped in `InvocationTargetException`, lands in the catch block, which resets the
            // counter and reports no retry.
            method.invoke(gatt, args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            retryCounter = 0;
            return false;
        }
    }

    public AbstractBall getBall() {
        return ball;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        // The log runs before the equality check and calls `getBall()`, so a null ball throws even
        // when the state does not change.
        Log.debug(TAG, "state changed from " + this.state + " to " + state + ", device: " + getBall().getDevice());
        if (this.state == state) return;
        this.state = state;
        // states 0 and 2 fire no event
        if (Arrays.asList(0, 2).contains(state)) return;
        // Every other new state publishes `EQUIPMENT_CONNECTING` with that state as `VALUE`.
        Map<String, Object> p = new HashMap<>();
        p.put("com.miletor.shared.equipment.extra.EQUIPMENT", ball.getId());
        p.put("com.miletor.shared.equipment.extra.BLE", ball.getAddress());
        p.put("com.miletor.shared.equipment.extra.TYPE", ball.getType());
        p.put("com.miletor.shared.equipment.extra.TIME", System.currentTimeMillis());
        p.put("com.miletor.shared.equipment.extra.VALUE", state);
        eventService.fireEvent(eventService.createEvent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTING", p));
    }

    public void setBall(AbstractBall ball) {
        this.ball = ball;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    public void setRecognizer(SensorTracker classifier) {
        recognizer = classifier;
    }

    protected String getTag() {return TAG;}

    /**
     * Shorthand for publishing progress under the `EQUIPMENT_NEGOTIATING` action.
     */
    protected void updateProgress(float pct, int state) {
        updateProgress(pct, state, "com.miletor.shared.equipment.action.EQUIPMENT_NEGOTIATING");
    }

    public int getTimeoutLimit() {return -1;}

    /**
     * Carries the negotiation state under a key separate from the equipment `VALUE` extra, which
     * holds the percentage.
     */
    private static final String NEGOTIATING_EXTRA_VALUE = "com.miletor.shared.services.extra.VALUE";

    /**
     * Each call publishes the percentage, the caller's state and the current MTU together. `ball`
     * and `eventService` must be non-null.
     */
    protected void updateProgress(float pct, int state, String action) {
        Map<String, Object> params = new HashMap<>();
        params.put("com.miletor.shared.equipment.extra.EQUIPMENT", ball.getId());
        params.put("com.miletor.shared.equipment.extra.BLE", ball.getAddress());
        params.put("com.miletor.shared.equipment.extra.TYPE", ball.getType());
        params.put("com.miletor.shared.equipment.extra.TIME", System.currentTimeMillis());
        params.put(NEGOTIATING_EXTRA_VALUE, state);
        params.put("com.miletor.shared.equipment.extra.VALUE", pct);
        params.put("com.miletor.shared.equipment.extra.MTU", currentMtu);
        Event e = eventService.createEvent("com.miletor.shared.equipment.category.SESSION", action, params);
        eventService.fireEvent(e);
    }

    /**
     * Reset to 0 on every terminal outcome of `retry`, so a later failure starts a fresh count.
     */
    private int retryCounter = 0;
}
