/*
 * Bridges the shared ball-management logic to the Android Bluetooth stack. init() registers the
 * discovery and session event intents, obtains the Bluetooth adapter and listens for adapter state
 * changes, which it forwards as EQUIPMENT_BLUETOOTH_STATUS events. Scanning runs through the inner
 * scanner: scan() either starts a low-latency BLE scan or enables the adapter and lets
 * btStatusListener report STATE_ON to the shared callback. Each scan result becomes a
 * BluetoothScanRecord whose payload begins with the manufacturer key, and it is queued on that
 * same callback. ctx and the services must be set before init() runs, because init() reads them at
 * once.
 */
package com.miletor.shared.equipment.model.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;
import android.widget.BaseAdapter;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miletor.shared.equipment.BallConnectIntent;
import com.miletor.shared.equipment.BallDisconnectIntent;
import com.miletor.shared.equipment.BallFoundIntent;
import com.miletor.shared.equipment.BallLostIntent;
import com.miletor.shared.equipment.BallManager;
import com.miletor.shared.equipment.hw.ble.BLEScanner;
import com.miletor.shared.equipment.hw.ble.BluetoothScanRecord;
import com.miletor.shared.equipment.model.Equipment;
import com.miletor.shared.services.AndroidEventService;
import com.miletor.shared.services.AndroidPermittedService;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventService;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.services.ShakeService;
import com.miletor.shared.util.ActivityAwareApplication;

import recognition.SensorTracker;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps track of bluetooth discovery and the bluetooth broadcast receivers, independent of any activity.
 */

public class AndroidBallManager extends BallManager implements AndroidPermittedService {

    /**
     * Must be set before init(), which uses it for the Bluetooth service and receivers;
     * getMissingPermissions also casts it to ActivityAwareApplication.
     */
    protected Context ctx;

    /**
     * Builds dotted keys from package, kind and name, e.g. PACKAGE_NAME + "extra" + "VALUE" gives
     * "com.miletor.shared.equipment.extra.VALUE".
     */
    private static final String FORMAT = "%s.%s.%s";
    private static final String TAG = AndroidBallManager.class.getSimpleName();

    private static final String PACKAGE_NAME = BallManager.class.getPackage().getName();

    /**
     * Keys for event value maps; since PACKAGE_NAME is com.miletor.shared.equipment, EXTRA_VALUE
     * equals the literal key read in onEvent.
     */
    private static final String EXTRA_BALL = String.format(FORMAT, PACKAGE_NAME, "extra", "BALL");
    private static final String EXTRA_UUID = String.format(FORMAT, PACKAGE_NAME, "extra", "UUID");
    private static final String EXTRA_VALUE = String.format(FORMAT, PACKAGE_NAME, "extra", "VALUE");
    private static final String EXTRA_TIME = String.format(FORMAT, PACKAGE_NAME, "extra", "TIME");

    /**
     * Returned by getRequestCode to identify this service's permission request.
     */
    public static final int PERMISSION_REQUEST_CODE = 13945;
    @Override
    public int getRequestCode() {
        return PERMISSION_REQUEST_CODE;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Delay in milliseconds before the stop that scan() posts on mHandler; stop() cancels it by
     * clearing every pending post.
     */
    private static final long SCAN_PERIOD = 30000000;

    /**
     * Starts as a NullAdapter so the notify methods can post notifyDataSetChanged before
     * setAdapter is ever called.
     */
    private BaseAdapter adapter = new NullAdapter();

    protected PersistenceService persistenceService;

    protected EventService eventService;

    protected ShakeService shakeService;

    /**
     * Set in init(); new Handler() binds to the calling thread's Looper, so init() must run on a
     * thread that has one.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;

    @Override
    protected void init() {
        super.init();
        // The cast requires the event service to be an AndroidEventService; each action/category
        // pair is mapped to its intent class.
        AndroidEventService eventService = (AndroidEventService) getEventService();
        eventService.registerIntent("com.miletor.shared.equipment.category.DISCOVERY", "com.miletor.shared.equipment.action.EQUIPMENT_FOUND", BallFoundIntent.class);
        eventService.registerIntent("com.miletor.shared.equipment.category.DISCOVERY", "com.miletor.shared.equipment.action.EQUIPMENT_LOST", BallLostIntent.class);
        eventService.registerIntent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED", BallConnectIntent.class);
        eventService.registerIntent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED", BallDisconnectIntent.class);

        bluetoothManager = (BluetoothManager)ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on devices without Bluetooth; scan() and startWakeup() check for
        // that case.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mHandler = new Handler();

        setBallFactory(this.ballFactory);

        // listen on bluetooth changes
        ctx.registerReceiver(globalBluetoothStatusListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Registered in init() and hears each adapter state change, whether or not this class caused
     * it.
     */
    protected BroadcastReceiver globalBluetoothStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as ERROR and counts as off; e.g. STATE_TURNING_ON gives false
            // just as STATE_OFF does.
            final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            boolean value = bluetoothState == BluetoothAdapter.STATE_ON;
            Log.d(TAG, "Bluetooth status is " + bluetoothState);

            // The status goes out twice: through sendBluetoothStatusEvent and as an
            // EQUIPMENT_BLUETOOTH_STATUS event with the boolean under EXTRA_VALUE.
            sendBluetoothStatusEvent(value);

            Map<String, Object> values = new HashMap<>();
            values.put(EXTRA_VALUE, value);
            Event notification = getEventService().createEvent("com.miletor.shared.equipment.category.DISCOVERY", "com.miletor.shared.equipment.action.EQUIPMENT_BLUETOOTH_STATUS", values);
            getEventService().fireEvent(notification);
        }
    };

    public boolean is2MbpsPHYSupported() {
        // isLe2MPhySupported exists only from API 26 (O), so older devices get false without
        // touching the adapter.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return check2MPhySupport();
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private boolean check2MPhySupport() {
        return mBluetoothAdapter.isLe2MPhySupported();
    }

    /**
     * State moves from IDLE to START_SCANNING (requested, not yet running) to SCANNING, and back
     * to IDLE on stop() or when the scan period ends.
     */
    protected class AndroidBLEScannerImpl implements AndroidBLEScanner {

        private State state = State.IDLE;

        @Override
        public State state() {
            return state;
        }

        /**
         * Lets btStatusListener move a SCANNING scanner back to START_SCANNING while the adapter
         * restarts.
         */
        @Override
        public void setState(State state) {
            this.state = state;
        }

        /**
         * The filters are ignored; every scan runs with an empty filter list.
         */
        @Override
        public void scan(Callback callback, String... filters) {
            scan(callback);
        }

        /**
         * Returns null when permission is missing; the device class is only logged, and the
         * wrapper is built from a second getRemoteDevice call.
         */
        @Override
        public com.miletor.shared.equipment.hw.ble.BluetoothDevice getByAddress(String address) {
            if (!checkBluetoothPermission()) {
                return null;
            }
            BluetoothClass deviceClass = mBluetoothAdapter.getRemoteDevice(address).getBluetoothClass();
            Log.d(TAG, "Device class: " + deviceClass);

            return new AndroidBluetoothDevice(mBluetoothAdapter.getRemoteDevice(address));
        }

        @Override
        public void scan(final Callback callback) {
            // Only SCANNING blocks a new call; a call while in START_SCANNING goes ahead and posts
            // another timed stop.
            if (state == State.SCANNING) return;
            Log.d(TAG, "Start scanning: " + state);
            // The state changes before the permission and adapter checks, so if either check
            // returns early the scanner stays in START_SCANNING.
            state = State.START_SCANNING;

            if (!checkBluetoothPermission()) return;

            // Stored in the shared blecallback field, so results, ready and off notifications all
            // go to the most recent scan() caller.
            blecallback = callback;
            if (mBluetoothAdapter == null) {
                Log.e(TAG, "Can't get BluetoothAdapter");
                return;
            }
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(() -> {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback21);
                state = State.IDLE;
                Log.i(TAG, "Stopped scanning");
            }, SCAN_PERIOD);

            // With the adapter off, no scan starts here: btStatusListener reports STATE_ON through
            // blecallback.ready and unregisters itself, and a later scan() call finds the adapter
            // enabled.
            if (!mBluetoothAdapter.isEnabled()) {
                ctx.registerReceiver(btStatusListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                mBluetoothAdapter.enable();
            } else {
                state = State.SCANNING;
                startScan21(this, mBluetoothAdapter);
            }
        }

        @Override
        public void stop() {
            Log.d(TAG, "Stop scanning");

            if (state != State.IDLE) {
                state = State.IDLE;
                // The null checks let stop() run before any startScan21 has created
                // scanCallback21.
                if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null && scanCallback21 != null) {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback21);
                }
            }

            // Clears every pending post on mHandler, including the timed stop from scan(), even
            // when the scanner was already idle.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean checkBluetoothPermission() {
        return checkPermission();
    }

    @Override
    public boolean requestBluetoothPermission() {
        return requestPermission();
    }

    ////
    // broadcast receiver
    ////
    @SuppressLint("NewApi")
    protected BroadcastReceiver btStatusListener = new BroadcastReceiver() {
        // Registered only while scan() or onScanFailed is bringing the adapter up; STATE_ON
        // unregisters it, while STATE_OFF leaves it registered so the next STATE_ON is still seen.
        @Override
        public void onReceive(Context context, Intent intent) {
            final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (bluetoothState)
            {
                case BluetoothAdapter.STATE_ON:
                    // Relies on blecallback having been set by scan() before the adapter was
                    // enabled.
                    blecallback.ready(getBLEScanner());
                    ctx.unregisterReceiver(this);
                    break;
                case BluetoothAdapter.STATE_OFF:
                    blecallback.off(getBLEScanner());

                    // An idle scanner leaves the adapter off; otherwise the adapter is switched
                    // back on after 500 ms, and SCANNING drops to START_SCANNING because no scan
                    // runs while the adapter is off.
                    if (getBLEScanner().state() == BLEScanner.State.IDLE) {
                        return;
                    } else if (getBLEScanner().state() == BLEScanner.State.SCANNING) {
                        bleScanner.setState(BLEScanner.State.START_SCANNING);
                    }
                    // Cycle bluetooth right after turning off
                    new android.os.Handler(ctx.getMainLooper()).postDelayed(() -> {
                        Log.d(TAG, "Turning on bluetooth..");
                        BluetoothAdapter.getDefaultAdapter().enable();
                    }, 500);

                    break;
                default:
                    Log.d(TAG, "Bluetooth adapter state is " + bluetoothState);
                    break;
            }
        }
    };

    @Override
    protected void configureClassifier(SensorTracker bag, SensorTracker winner) {
        // Copies the public assetManager field from winner into bag by reflection before the
        // shared configuration; getField sees only public fields, and a missing or inaccessible
        // field is just logged.
        if (winner != null) {
            try {
                Field field = bag.getClass().getField("assetManager");
                field.set(bag, field.get(winner));
            } catch (NoSuchFieldException e) {
                Log.d(TAG, "No field assetManager found on " + bag.getClass());
            } catch (IllegalAccessException e) {
                Log.d(TAG, "Can't read field assetManager on " + winner.getClass());
            }
        }
        super.configureClassifier(bag, winner);
    }

    @Override
    public BLEScanner getBLEScanner() {
        // Returns whatever setBleScanner last stored, by default an AndroidBLEScannerImpl.
        return bleScanner;
    }

    @Override
    protected PersistenceService getPersistenceService() {
        return persistenceService;
    }

    @Override
    public boolean isBluetoothOn() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * The new scanner has its own state but shares scanCallback21 and blecallback with every other
     * scanner.
     */
    public BLEScanner newBLEScanner() {
        return new AndroidBLEScannerImpl();
    }

    @Override
    public EventService getEventService() {
        return eventService;
    }

    @Override
    public ShakeService getShakeService() { return shakeService; }

    /**
     * The resulting STATE_OFF also reaches btStatusListener if it is registered, and that turns
     * the adapter back on unless the scanner is idle.
     */
    public void turnBluetoothOff() { mBluetoothAdapter.disable(); }

    /**
     * With no current activity the list is empty, so nothing counts as missing; otherwise each
     * permission that checkSelfPermission reports denied is listed, and the rationale check is
     * only logged.
     */
    private List<String> getMissingPermissions() {
        String[] permissions = getPermissions();
        Activity currentActivity = ((ActivityAwareApplication) ctx).getCurrentActivity();
        if (currentActivity == null) {
            return Collections.emptyList();
        }
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            Integer result = ContextCompat.checkSelfPermission(ctx, permission);
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission);
            if (showRationale) {
                Log.d(TAG, "Should pop an explanation for " + permission);
            }
            if (result == PackageManager.PERMISSION_DENIED) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions;
    }

    @Override
    public String[] getPermissions() {
        String[] permissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_ADMIN,
        };
        // From API 31 (S) Bluetooth access uses these runtime permissions, and the list is
        // replaced rather than extended, so location and BLUETOOTH_ADMIN are requested only below
        // S.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[] {
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_SCAN,
            };
        }
        return permissions;
    }

    public void authorized() {
        sendBluetoothManagerEvent();
    }

    /**
     * The equipment is only logged; the refresh is posted to the main looper because
     * adapter-backed views must be updated on the UI thread.
     */
    public void addEquipmentAndNotify(final Equipment equipment) {
        new Handler(ctx.getMainLooper()).post(() -> adapter.notifyDataSetChanged());
        Log.d(TAG, "Found ball of type: " + equipment.getClass().getSimpleName() + " with id: " + equipment.getId());
    }

    /**
     * Always returns true; no removal happens here, only the log and a posted adapter refresh.
     */
    public boolean removeEquipmentAndNotify(String identifier) {
        Log.d(TAG, "Removing ball with identifier " + identifier);
        new Handler(ctx.getMainLooper()).post(() -> adapter.notifyDataSetChanged());
        return true;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Replacing the scanner also redirects the state handling in btStatusListener to the new one.
     */
    public void setBleScanner(AndroidBLEScanner bleScanner) {
        this.bleScanner = bleScanner;
    }

    @Override
    public Context getContext() {
        return ctx;
    }

    /**
     * Adds setState so the outer class can change the scanner's state from btStatusListener.
     */
    interface AndroidBLEScanner extends BLEScanner {
        void setState(State state);
    }

    /**
     * Built at construction, before init() sets the adapter; the scanner reads the adapter only
     * when its methods run.
     */
    protected AndroidBLEScanner bleScanner = new AndroidBLEScannerImpl();
    /**
     * Created on the first startScan21 and reused afterwards, so the stopScan calls in stop() and
     * the timed stop match the running scan.
     */
    protected ScanCallback scanCallback21;
    /**
     * Non-null while an advertisement is started or pending; startWakeup treats it as the running
     * flag.
     */
    private AdvertiseCallback advCallback;

    /**
     * Set by each scan() call and read by scanCallback21 and btStatusListener.
     */
    private BLEScanner.Callback blecallback;
    /**
     * The scanner argument is handed to addToQueue with each record; the adapter argument is the
     * one whose LE scanner is started.
     */
    protected void startScan21(BLEScanner scanner, BluetoothAdapter adapter) {
        if (scanCallback21 == null) {

            scanCallback21 = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    Log.e(TAG, "Could not start scan due to " + errorCode);
                    if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ||
                            errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
                        Log.e(TAG, "Restarting bluetooth adapter");
                        ctx.registerReceiver(btStatusListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                        mBluetoothAdapter.disable();
                    }
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    // UUIDs come from the device's cached features, not from this advertisement.
                    List<String> uuids = new ArrayList<>();
                    if (device.getUuids() != null) {
                        for (ParcelUuid uuid : device.getUuids()) {
                            uuids.add(uuid.getUuid().toString());
                        }
                    }
                    if (result.getScanRecord() == null) return;
                    SparseArray<byte[]> data = result.getScanRecord().getManufacturerSpecificData();
                    ByteBuffer bytes;
                    // Without manufacturer data, only devices named OTA are queued, with a fixed
                    // template whose indexes from 6 take the address octets; e.g.
                    // AA:BB:CC:DD:EE:FF fills indexes 6 to 11 with 0xAA to 0xFF.
                    if (data == null || data.size() == 0) {
                        if ("OTA".equals(device.getName())) {
                            // no data, fake it to support OTA devices
                            byte[] bytesToken = new byte[]{0x2b, 0x01, 0x70, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00};
                            String[] tokens = device.getAddress().split(":");
                            for (int i = 0; i < tokens.length; i++) {
                                // Integer.decode reads each hex pair and byteValue keeps the low 8
                                // bits, so 0xAA is stored as the signed byte -86.
                                bytesToken[6 + i] = Integer.decode("0x" + tokens[i]).byteValue();
                            }
                            blecallback.addToQueue(scanner, new BluetoothScanRecord(new AndroidBluetoothDevice(device), result.getRssi(), bytesToken, uuids));
                        }
                        return;
                    } else {
                        // Only the first manufacturer entry is used; the record is the 16-bit key
                        // in little-endian order followed by its data, e.g. key 0x0059 with data
                        // {1,2} gives 59 00 01 02.
                        int key = data.keyAt(0);
                        byte[] odd = result.getScanRecord().getManufacturerSpecificData(key);
                        // If the data lookup returns null, only the two key bytes are sent.
                        ByteBuffer buffer = ByteBuffer.allocate(odd != null ? 2 + odd.length : 2).order(ByteOrder.LITTLE_ENDIAN).putShort((short)key);
                        if (odd != null) buffer.put(odd);
                        bytes = buffer;
                    }
                    blecallback.addToQueue(scanner, new BluetoothScanRecord(new AndroidBluetoothDevice(device), result.getRssi(), bytes.array(), uuids));
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult result : results) {
                        BluetoothDevice device = result.getDevice();
                        List<String> uuids = new ArrayList<>();
                        if (device.getUuids() != null) {
                            for (ParcelUuid uuid : device.getUuids()) {
                                uuids.add(uuid.getUuid().toString());
                            }
                        }
                        if (result.getScanRecord() == null) return;
                        SparseArray<byte[]> data = result.getScanRecord().getManufacturerSpecificData();
                        if (data == null || data.size() == 0) return;
                        int key = data.keyAt(0);
                        byte[] odd = result.getScanRecord().getManufacturerSpecificData(key);
                        ByteBuffer buffer = ByteBuffer.allocate(odd.length + 2).order(ByteOrder.BIG_ENDIAN).putShort((short)key);
                        buffer.put(odd);
                        blecallback.addToQueue(scanner, new BluetoothScanRecord(new AndroidBluetoothDevice(device), result.getRssi(), buffer.array(), uuids));
                    }
                }
            };
        }

        // An empty filter list delivers every advertisement to scanCallback21, with no filtering
        // at the scanner level.
        List<ScanFilter> filters;
        filters = new ArrayList<>();
        ScanSettings settings = getScanSettings23();

        adapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback21);
    }

    @SuppressLint("NewApi")
    private ScanSettings getScanSettings23() {
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();
    }

    /**
     * E.g. Event2 X gives "com.miletor.shared.equipment.action.X".
     */
    public static String getAction(SensorTracker.Event2 action) {
        return String.format(FORMAT, PACKAGE_NAME, "action", action.name());
    }

    /**
     * Values are boxed into the map, so msSinceUpdate reads back as a Long and strength as a
     * Float.
     */
    public static Map<String, Object> getEventDetails(String id, byte[] uuid, long msSinceUpdate, float strength) {
        Map<String, Object> details = new HashMap<>();
        details.put(EXTRA_BALL, id);
        details.put(EXTRA_UUID, uuid);
        details.put(EXTRA_TIME, msSinceUpdate);
        details.put(EXTRA_VALUE, strength);
        return details;
    }

    @Override
    public void onEvent(Event event) {
        super.onEvent(event);
        switch (event.getAction()) {
            case "com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED": {
                int reason = (int) event.getValue("com.miletor.shared.equipment.extra.VALUE");

                if (reason == 133) {
                    Log.w(TAG, "Disconnect code: " + reason + " -> Cycle bluetooth adapter");
                } else {
                    Log.w(TAG, "Disconnect code: " + reason);
                }

                break;
            }
        }
    }

    @Override
    public boolean startWakeup() {
        if (advCallback != null) return false; // already running
        advCallback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                Log.e(TAG, "Failed to start advertising, error: " + errorCode);
                advCallback = null;
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.d(TAG, "Advertising successfully started");
            }
        };
        if (mBluetoothAdapter == null) {
            advCallback = null;
            return false;
        }
        // The advertiser is cached after the first successful lookup.
        if (advertiser == null) {
            Log.i(TAG, "Getting new advertiser from adapter: " + mBluetoothAdapter);
            advertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                advCallback = null;
                return false;
            }
        }
        if (!checkBluetoothPermission()) {
            advCallback = null;
            return false;
        }
        // A fresh random service UUID on each start, so every wakeup advertisement carries a
        // different UUID along with the device name.
        ParcelUuid uuid = new ParcelUuid(UUID.randomUUID());
        // Timeout 0 keeps advertising until stopWakeup; it is non-connectable, high power and low
        // latency.
        AdvertiseSettings advSettings = new AdvertiseSettings.Builder()
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .build();
        AdvertiseData advData = new AdvertiseData.Builder()
                .addServiceUuid(uuid)
                .setIncludeDeviceName(true)
                .build();
        advertiser.startAdvertising(advSettings, advData, advCallback);
        return true;
    }

    @Override
    public boolean stopWakeup() {
        if (advCallback == null) return false;
        advertiser.stopAdvertising(advCallback);
        advCallback = null;
        return true;
    }

    /**
     * Obtained lazily in startWakeup, and set on every path there that returns with advCallback
     * non-null, which stopWakeup depends on.
     */
    private BluetoothLeAdvertiser advertiser;

}
