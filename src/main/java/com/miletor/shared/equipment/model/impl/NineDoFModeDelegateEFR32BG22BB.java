/*
 * Drives a BLE ball-sensor connection from link-up to shot streaming. After connecting it requests
 * a 512-byte MTU, and the MTU callback starts service discovery. Discovery then walks the battery,
 * parameter and shot-notification services in that fixed order, issuing one characteristic
 * discovery per callback. Once the fingerprint descriptor is found it reads the parameter-table
 * version and compares it with the app's table in sdParams. It then either uploads that table in
 * acknowledged chunks through the nested Uploader, or goes straight to enabling shot
 * notifications, whose descriptor write completes setup. Notifications are gathered per shot by a
 * reflectively created parser and handed to the recognizer when complete, while static fields hold
 * configuration shared by every instance.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattDescriptor;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;
import com.miletor.shared.equipment.model.SensorDataTransformer;
import com.miletor.shared.services.Event;
import com.miletor.shared.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import recognition.SensorTracker;

/**
 * Each instance handles one ball connection. The GATT callbacks must arrive in the order the setup
 * chain issues its requests, because each stage uses handles stored by the previous one; for
 * example, fingerprintDesc is only set in onDescriptorsDiscovered.
 */
public class NineDoFModeDelegateEFR32BG22BB extends AbstractBallModeDelegate implements AbstractBallModeDelegate.Calibratable, AbstractBallModeDelegate.BatteryStatusQueryable {
    private static final String TAG = NineDoFModeDelegateEFR32BG22BB.class.getSimpleName();
    public static final UUID BLUETOOTH_SIG_BATTERY_STATUS_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BLUETOOTH_SIG_BATTERY_LEVEL_CHARACTERISTICS = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /** Shot data notification service */
    public static final UUID SPORTIQ_NOTIFICATION_SERVICE = UUID.fromString("eb57caca-4247-c091-3c01-75136a0dcc6a");
    /** Shot data fingerprint characteristics */
    public static final UUID SPORTIQ_FINGERPRINT = UUID.fromString("eb57cacb-4247-c091-3c01-75136a0dcc6a");
    /** Parameter service */
    public static final UUID SPORTIQ_PARAMETER_SERVICE = UUID.fromString("bef427b0-6421-4504-9d85-68c217f703b4");
    /** Parameter data characteristics uuid */
    public static final UUID SPORTIQ_PRMS = UUID.fromString("8c51b5f3-2bef-489c-9853-f52f370db93d");
    /** Parameter version characteristics uuid */
    public static final UUID SPORTIQ_PRMS_VER = UUID.fromString("8deadb66-8ef7-4d1c-85e1-58733baeb607");
    /** Parameter control characteristics uuid - used to confirm update finished */
    public static final UUID SPORTIQ_PRMS_CTRL = UUID.fromString("de20417b-1f90-4efd-a662-aea8fbad8d8b");
    /** Calibration values per sensor type */
    private static Map<SensorTracker.SensorType, List<Number>> calibration = new HashMap<>();
    public static Byte defaultMode = null;
    /** Set to true to request default mtu from gatt instead */
    public static boolean useDefaultMtu = false;
    /** If set to true, params update always occurs */
    public static boolean forceParamsUpdate = false;
    /** The content of the app's parameter table */
    public static byte[] sdParams;
    /** Connection timeout */
    public static int connectionTimeout = (int) 240e3;
    /** Transforms how to read data from the sensor raw data */
    public static SensorDataTransformer magDataTransformer = null;
    /**
     * Set only by the constructor that takes a ball, from the equipmentConfig.logging entry. When
     * true, parseBytes also publishes each complete shot's accelerometer and magnetometer samples
     * as events.
     */
    private boolean isLogging = false;
    /** Parser class instantiated for each shot */
    public static Class<? extends NewAbstractPFv2Parser> parserClass = NewPFv2ParserFELACS.class;

    /** Parsers for individual shot */
    protected Map<Integer, NewAbstractPFv2Parser> shots = new HashMap<>();
    /** Whether we already uploaded, useful for marking end of upload */
    private boolean uploaded = false;
    /** The uploader */
    private Uploader uploader;

    // Handles
    private BluetoothGattService prmsService;
    /**
     * Looked up in onServicesDiscovered; if it is missing, a successful discovery is turned into
     * GATT_FAILURE.
     */
    private BluetoothGattService batteryService;
    /**
     * The shot-notification service; the parameter-service step of the discovery chain uses it to
     * request the fingerprint characteristic.
     */
    protected BluetoothGattService bleService;
    /** Shot receiver handle */
    public BluetoothGattCharacteristic fingerprintHandle;
    /**
     * Notification descriptor of the fingerprint characteristic, fetched in
     * onDescriptorsDiscovered and written by enableNotif to turn on shot notifications.
     */
    public BluetoothGattDescriptor fingerprintDesc;
    /**
     * Read by readParamsVersion; its value decides whether the parameter table is uploaded.
     */
    public BluetoothGattCharacteristic prmsVerHandle;
    /**
     * Target of the chunked parameter writes that Uploader performs.
     */
    public BluetoothGattCharacteristic prmsHandle;
    /**
     * Uploader writes 1 here before the first chunk and 0 after the last, and each write's
     * acknowledgement drives onCharacteristicWrite.
     */
    public BluetoothGattCharacteristic prmsCtrlHandle;
    /**
     * Stored during the battery-service step; while it is still null, getBatteryStatus issues no
     * read.
     */
    public BluetoothGattCharacteristic batteryHandle;

    /**
     * Holds the listener from the latest getBatteryStatus call, so a new call replaces it;
     * onCharacteristicRead passes it the first byte of the battery level value.
     */
    protected AbstractBallModeDelegate.BatteryStatusQueryable.Callback batteryCallback;

    /**
     * Builds a delegate with no ball attached; logging stays off and no config is read.
     */
    public NineDoFModeDelegateEFR32BG22BB() {
        super(-1);
    }

    /**
     * Logging is enabled only when the config holds equipmentConfig.logging and that value
     * compares equal to the boxed integer 1; a missing config or key leaves it false.
     */
    public NineDoFModeDelegateEFR32BG22BB(AbstractBall ball) {
        super(ball, -1);

        if(ball.config != null){
            if(ball.config.get("equipmentConfig.logging") != null){
                Log.debug(TAG, "Found logging config");
                isLogging = ball.config.get("equipmentConfig.logging").equals(1);
            } else
                Log.debug(TAG, "Did not Find logging config");
        } else
            Log.debug(TAG, "Did not find ball config");

        Log.debug(TAG, "is logging: " + isLogging);
    }

    /**
     * Publishes one sample as a SESSION event whose action ends with the category name. One to
     * three values become a single float or a semicolon-joined string, e.g. {1.0, 0.5, 0.0} gives
     * "1.0;0.5;0.0"; any other length leaves the VALUE key out. The time is stored under both the
     * receive-time and time keys.
     */
    private void fireEvent(String uuid, SensorTracker.SensorCategory type, float[] values, long time){
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("com.miletor.shared.equipment.extra.EQUIPMENT", uuid);
        eventData.put("com.miletor.shared.equipment.extra.BLE", getBall().getAddress());
        eventData.put("com.miletor.shared.equipment.extra.TYPE", type);
        switch (values.length) {
            case 1: {
                eventData.put("com.miletor.shared.equipment.extra.VALUE", values[0]);
            } break;
            case 2:
                eventData.put("com.miletor.shared.equipment.extra.VALUE", values[0] + ";" + values[1]);
                break;
            case 3:
                eventData.put("com.miletor.shared.equipment.extra.VALUE", values[0] + ";" + values[1] + ";" + values[2]);
                break;
        }
        eventData.put("com.miletor.shared.equipment.action.PACKET_RECEIVE_TIME", time);
        eventData.put("com.miletor.shared.equipment.extra.TIME", time);
        Event event = eventService.createEvent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action." + type.toString(), eventData);
        eventService.fireEvent(event);
    }

    /**
     * Stores calibration lists only for acceleration and magnetometer, keyed by type in the static
     * map. A later call for the same type replaces the earlier list, and every instance shares it;
     * other types are only logged.
     */
    @Override
    public void calibrate(SensorTracker.SensorType sensorType, List<Number> calibrationData) {
        switch (sensorType) {
            case ACCELERATION: {
                Log.debug(TAG, "Set calibration for " + sensorType);
                calibration.put(sensorType, calibrationData);
            }
            case MAGNETOMETER: {
                Log.debug(TAG, "Set calibration for " + sensorType);
                calibration.put(sensorType, calibrationData);
                break;
            }
            default:
                Log.warn(TAG, "Trying to calibrate non-supported type " + sensorType);
        }
    }

    /**
     * Used as the mapping function for shots.computeIfAbsent. It instantiates parserClass through
     * its (int, SensorDataTransformer) constructor and falls back to the no-op transform when
     * magDataTransformer is unset. Any reflection failure, such as a parser class lacking that
     * constructor, is logged and yields null.
     */
    public NewAbstractPFv2Parser createDataParser(int shotNum) {
        // create transformer
        SensorDataTransformer transformer = magDataTransformer == null ? SensorDataTransformer::noTransform : magDataTransformer;

        // instantiate parser
        try {
            return parserClass.getDeclaredConstructor(int.class, SensorDataTransformer.class).newInstance(shotNum, transformer);
        } catch (Exception ex) {
            Log.error(TAG, "Can't instantiate " + parserClass.getName() + ", err: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Discover the descriptors.
     * @param gatt the gatt
     * @return true if operation was successful
     */
    protected boolean discoverFingerprintDescriptors(BluetoothGatt gatt) {
        // 0x10: notify property
        if((fingerprintHandle.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            // Only a characteristic that advertises notify is asked for its notification
            // descriptor; without that property setup stops here with false.
            return  gatt.discoverDescriptors(fingerprintHandle, NOTIFICATION_DESCRIPTOR_UUID);
        }
        return false;
    }

    /**
     * Final setup step, reached from onDescriptorWrite for the fingerprint descriptor. It marks
     * progress complete (7/7 = 1.0) and reports the connection to the ball, passing the
     * recognizer's primary shooter height when it provides one and 0 otherwise.
     */
    protected void done(){
        updateProgress(Progress.DONE);
        if(recognizer instanceof SensorTracker.ShooterSource) {
            ball.didConnect(((SensorTracker.ShooterSource)recognizer).getPrimaryShooterHeight());
        } else
            ball.didConnect(0L);
    }

    /**
     * Enables notification for specified characteristics.
     * @param gatt the gatt.
     * @param ch the characteristics.
     * @param desc the descriptor associated with the characteristics.
     */
    protected void enableNotif(BluetoothGatt gatt, BluetoothGattCharacteristic ch, BluetoothGattDescriptor desc) {
        // Notifications need both the local subscription and the descriptor write. The write's
        // acknowledgement arrives in onDescriptorWrite, which then calls done().
        gatt.setCharacteristicNotification(ch, true);
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(desc);
    }


    /**
     * Requests a battery read whose reply arrives later in onCharacteristicRead. The listener is
     * stored even when the read cannot be issued (no gatt, no handle, or a refused read), and in
     * that case it is never called.
     */
    @Override
    public void getBatteryStatus(BluetoothGatt gatt, AbstractBallModeDelegate.BatteryStatusQueryable.Callback listener) {
        batteryCallback = listener;
        boolean ok = gatt != null && batteryHandle!=null && gatt.readCharacteristic(batteryHandle);
        Log.debug(getTag(), "Successfully requested battery status " + ok);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        if(ch == null) {
            Log.debug(TAG, "Characteristic is null, ignoring");
            return;
        }
        // Fingerprint values start with a little-endian header: bytes 0-3 hold the shot number and
        // bytes 4-5 the packet number, so a value shorter than six bytes makes these reads throw.
        // The whole value, header included, goes to parseBytes.
        if(ch.getUuid().equals(SPORTIQ_FINGERPRINT)) {
            byte[] v = ch.getValueAsByteArray();
            ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
            int shot = b.getInt(); // bytes 0-3 = shot
            // getShort is sign-extended, so packet number 0x8000 arrives as -32768.
            int pkt = b.getShort(); // bytes 4-5 = packet no.
            parseBytes(v, shot, pkt); // call out to parser

        } else {
            Log.debug(TAG, "Notification from characteristic " + ch.getUuid().toString() + " ignoring");
        }
    }

    /**
     * Handles two reads, the battery level and the parameter version. The version read ends setup
     * in one of two ways: it starts an upload or it enables notifications.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // A failed read stops here, so neither the battery callback nor the setup chain continues.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicRead: disconnected: " + status);
            return;
        }
        if(characteristic.getUuid().equals(BLUETOOTH_SIG_BATTERY_LEVEL_CHARACTERISTICS)) {
            byte[] data = characteristic.getValueAsByteArray();
            if(data != null && data.length > 0) {
                if(batteryCallback != null) {
                    batteryCallback.onBatteryStatusFetched(data[0]);
                }
            }
        }
        if(characteristic.getUuid().equals(SPORTIQ_PRMS_VER)) {
            updateProgress(Progress.PRMS_VER_READ);
            // parse the param version contents
            boolean doUpdate = false; // by default don't update
            byte[] content = characteristic.getValueAsByteArray();
            // The first four bytes form a little-endian header; if the value is shorter,
            // copyOfRange pads it with zeros.
            int ballHeader = ByteBuffer.wrap(Arrays.copyOfRange(content, 0, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // forceParamsUpdate skips the version comparison altogether.
            if (ballHeader == -1 || forceParamsUpdate) {
                // Header is -1 when the ball's prms are invalid
                Log.error(TAG, "Ball prms invalid, update...");
                doUpdate = true; // update if version from ball is broken
            } else {

                // Without an app table there is nothing to compare or upload, so the check below
                // falls through to enabling notifications.
                if(sdParams != null) {
                    // parse the ball's param file
                    int ballVersionSpec = (ballHeader >> 24) & 0xf;
                    int ballVersionEnd = (int) Math.min((long) (ballHeader & 0xffffff) + 4, content.length);
                    int ballVersionStart = Math.min(ballVersionSpec + 4, ballVersionEnd);
                    String ballVersion = new String(Arrays.copyOfRange(content, ballVersionStart, ballVersionEnd), StandardCharsets.UTF_8);
                    Version ballVer = new Version(ballVersion);
                    // parse the app's param file
                    int appHeader = ByteBuffer.wrap(Arrays.copyOfRange(sdParams, 8, 12)).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    int appVersionSpec = (appHeader >> 24) & 0xf;
                    String appVersion = new String(Arrays.copyOfRange(sdParams,appVersionSpec + 12, (appHeader & 0xffffff) + 12), StandardCharsets.UTF_8);
                    Version appVer = new Version(appVersion);
                    // compare version contents
                    if (ballVer.compareTo(appVer) >= 0) {
                        Log.debug(TAG, "Ball prms ver (" + ballVer.get() + ") >= app prms ver (" + appVer.get() + "), skip update.");
                    } else {
                        Log.debug(TAG, "Ball prms ver: " + ballVer.get() + ", app prms ver: " + appVer.get() + ", update...");
                        doUpdate = true;
                    }
                }
            }
            // A required update with no app table goes to the else branch and continues as if no
            // update were needed.
            if(doUpdate && sdParams != null) {
                // Creating the Uploader already writes 1 to the control characteristic. That
                // write's acknowledgement in onCharacteristicWrite sends the first chunk, so
                // notifications are enabled only after the upload completes.
                uploader = new Uploader(gatt, prmsHandle, prmsCtrlHandle, this, sdParams, currentMtu, Progress.PRMS_VER_READ);
                // Every upload path returns here without enabling notifications. With
                // useDefaultMtu, the link first asks for the default MTU, which caps chunks at 20
                // bytes.
                if(useDefaultMtu) {
                    if(gatt.requestMtu(DEFAULT_MTU)) {
                        Log.debug(TAG, "Successfully requested new mtu 23");
                        return; // skip enabling notification
                    } else if(useDefaultMtu) {
                        Log.debug(TAG, "Failed to request new mtu 23, current mtu: " + currentMtu);
                        return;
                    }
                } else { // upload directly
                    return;
                }
            } else {
                // With no upload, this is the direct path to enableNotif, whose descriptor write
                // later completes setup.
                updateProgress(Progress.PRMS_VER_CHECK_DONE);
                enableNotif(gatt, fingerprintHandle, fingerprintDesc);
                Log.debug(TAG, "prms update not needed, check calibration");
            }
        }
    }

    /**
     * Drives the upload sequence. The first control write (value 1) sends the first chunk. Each
     * acknowledged data write confirms its chunk and sends the next until prmsReady writes 0 to
     * the control characteristic. That second control acknowledgement enables notifications and
     * restores the MTU.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
        super.onCharacteristicWrite(gatt, ch, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicWrite: disconnected: " + status);
            return;
        }
        if (ch.getUuid().equals(SPORTIQ_PRMS_CTRL)) {
            // uploaded tells the starting write from the finishing one. Nothing in this class
            // resets it, so only the first control acknowledgement of an instance starts chunking.
            if (!uploaded) {
                uploaded = true;
                uploader.sendChunk();
            } else {
                Log.debug(TAG, "Prms update complete.");
                updateProgress(Progress.PRMS_VER_CHECK_DONE);
                enableNotif(gatt, fingerprintHandle, fingerprintDesc);
                // The empty callback means nothing further waits for the MTU to be restored.
                uploader.reverseMtu(gatt, g -> {});
            }
        }
        if (ch.getUuid().equals(SPORTIQ_PRMS)) {
            // Confirming first lets prmsReady see the bytes just acknowledged; a chunk counts as
            // delivered only after its write succeeds.
            uploader.confirmChunk();
            if(uploader.prmsReady() != true) {
                uploader.sendChunk();
            }
        }
    }

    /**
     * Runs once per service in the chain battery, then parameters, then notification. Each step
     * stores its handles and requests discovery of the next service, so the order started in
     * onServicesDiscovered must be kept. It returns true only when descriptor discovery for the
     * fingerprint was started.
     */
    @Override
    public boolean onCharacteristicsDiscovered(BluetoothGatt gatt, BluetoothGattService service, int status) {
        super.onCharacteristicsDiscovered(gatt, service, status);

        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onCharacteristicsDiscovered: disconnected: " + status);
            return false;
        }
        Log.debug(TAG, "iterating thru service " + service + " characteristics");
        if(service == null){
            Log.warn(TAG, "Service is null, closing connection, status: " + status);
            gatt.disconnect();
            return false;
        }
        if(BLUETOOTH_SIG_BATTERY_STATUS_SERVICE.equals(service.getUUID())) {
            Log.debug(TAG, "Found battery service characteristics");
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                Log.debug(TAG, "Found characteristic " + ch);
                if (ch.getUuid().equals(BLUETOOTH_SIG_BATTERY_LEVEL_CHARACTERISTICS)) {
                    batteryHandle = ch;
                }
            }
            Log.debug(TAG, "Found parameters service, discovering characteristics");
            gatt.discoverCharacteristics(prmsService, Arrays.asList(SPORTIQ_PRMS, SPORTIQ_PRMS_VER, SPORTIQ_PRMS_CTRL));
        }
        if(SPORTIQ_PARAMETER_SERVICE.equals(service.getUUID())) {
            Log.debug(TAG, "Found parameter configuration characteristics");
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                Log.debug(TAG, "Found characteristic " + ch);
                if(ch.getUuid().equals(SPORTIQ_PRMS_VER)) {
                    Log.debug(TAG, "onCharacteristicsDiscovered: params ver characteristic");
                    prmsVerHandle = ch;
                } else if(ch.getUuid().equals(SPORTIQ_PRMS)) {
                    Log.debug(TAG, "onCharacteristicsDiscovered: params characteristic");
                    prmsHandle = ch;
                } else if(ch.getUuid().equals(SPORTIQ_PRMS_CTRL)) {
                    Log.debug(TAG, "onCharacteristicsDiscovered: params control characteristic");
                    prmsCtrlHandle = ch;
                }
            }
            Log.debug(TAG, "Found shot service, discovering characteristics");
            gatt.discoverCharacteristics(bleService, Collections.singletonList(SPORTIQ_FINGERPRINT));
        }
        if(SPORTIQ_NOTIFICATION_SERVICE.equals(service.getUUID())) {
            updateProgress(Progress.CHAR_DISCOVER_BEGIN);
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                Log.debug(TAG, "Found characteristic " + ch);
                if(ch.getUuid().equals(SPORTIQ_FINGERPRINT)) {
                    Log.debug(TAG, "onCharacteristicsDiscovered: fingerprint characteristics");
                    fingerprintHandle = ch;
                }
            }

            // Descriptor discovery starts only when the fingerprint, parameter, parameter-version
            // and battery handles are all present; otherwise setup stops here with false.
            if (fingerprintHandle != null && prmsHandle != null && prmsVerHandle != null && batteryHandle != null) {
                updateProgress(Progress.CHAR_DISCOVER_END);
                return discoverFingerprintDescriptors(gatt);
            }
        }
        return false;
    }

    /**
     * Returns the base class's state unchanged. On connect (state 2) it asks for a 512-byte MTU,
     * and service discovery starts only from the resulting onMtuChanged.
     */
    @Override
    public int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        int state = super.onConnectionStateChange(gatt, status, newState);
        // 2: connected
        if(newState == 2) {
            if (gatt.requestMtu(512)) {
                Log.debug(TAG, "Requested MTU successfully");
            } else{
                Log.debug(TAG, "Failed to request MTU");
            }
        }
        return state;
    }

    /**
     * Only the fingerprint descriptor write counts, because it is the last request of setup and
     * triggers done(). Failed writes and incomplete descriptors are logged and ignored.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor desc, int status) {
        super.onDescriptorWrite(g, desc, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onDescriptorWrite: disconnected: " + status);
            return;
        }
        if(desc == null){
            Log.warn(TAG, "Got null descriptor");
            return;
        }
        if(desc.getCharacteristic() == null){
            Log.warn(TAG, "Could not find characteristics for descriptor");
            return;
        }
        if(desc.getCharacteristic().getUuid() == null) {
            Log.warn(TAG, "Could not find UUID for characteristics " + desc.getCharacteristic());
            return;
        }

        if(desc.getCharacteristic().getUuid().equals(SPORTIQ_FINGERPRINT)) {
            done();
        }
    }

    /**
     * Reached after discoverFingerprintDescriptors. It stores the notification descriptor for
     * enableNotif, then reads the parameter version, whose result arrives in onCharacteristicRead.
     */
    @Override
    public boolean onDescriptorsDiscovered(BluetoothGatt gatt, BluetoothGattCharacteristic characteristics, int status) {
        super.onDescriptorsDiscovered(gatt, characteristics, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onDescriptorsDiscovered: disconnected: " + status);
            return false;
        }
        if(characteristics.equals(fingerprintHandle)) {
            Log.debug(TAG, "onDescriptorsDiscovered: fingerprint handle");
            updateProgress(Progress.DESCS_DISCOVERED);
            fingerprintDesc = fingerprintHandle.getDescriptor(NOTIFICATION_DESCRIPTOR_UUID);
            return readParamsVersion(gatt);
        }
        return false;
    }

    /**
     * Serves two purposes. During an upload it forwards successful MTU changes to the Uploader.
     * While no Uploader exists it starts service discovery, whatever the MTU status.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        if(status == BluetoothGatt.GATT_SUCCESS) {
            if(uploader != null) {
                uploader.onMtuChanged(gatt, mtu);
            }
        }

        if (gatt != null && uploader == null) {
            // Service discovery is started from here, after the MTU request made on connect. It
            // does not run again for the MTU switches made around a parameter upload.
            if (gatt.discoverServices()) {
                Log.debug(TAG, "Started discovering services");
            } else {
                Log.debug(TAG, "Failed to start discovering services");
            }
        }

    }

    /**
     * Checks that all three required services exist before passing the status on, then starts the
     * characteristic chain with the battery service.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            bleService = gatt.getService(SPORTIQ_NOTIFICATION_SERVICE);
            batteryService = gatt.getService(BLUETOOTH_SIG_BATTERY_STATUS_SERVICE);
            prmsService = gatt.getService(SPORTIQ_PARAMETER_SERVICE);
            // GATT_FAILURE marks the discovery as failed so that it is retried
            if(bleService == null) {
                Log.warn(TAG, "Could not find service " + SPORTIQ_NOTIFICATION_SERVICE 	+ " retrying");
                status = BluetoothGatt.GATT_FAILURE;
            }
            if(batteryService == null) {
                Log.warn(TAG, "Could not find service " + BLUETOOTH_SIG_BATTERY_STATUS_SERVICE + " retrying");
                status = BluetoothGatt.GATT_FAILURE;
            }
            if(prmsService == null) {
                Log.warn(TAG, "Could not find service " + SPORTIQ_PARAMETER_SERVICE + " retrying");
                status = BluetoothGatt.GATT_FAILURE;
            }
        }
        // The base class sees the possibly downgraded status, so this call must stay after the
        // lookups above.
        super.onServicesDiscovered(gatt, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.error(TAG, "onServicesDiscovered: disconnected: " + status);
            return;
        }
        updateProgress(Progress.SERVICES_DISCOVERED);
        Log.debug(TAG, "Found battery service, discovering characteristics");
        gatt.discoverCharacteristics(batteryService, Collections.singletonList(BLUETOOTH_SIG_BATTERY_LEVEL_CHARACTERISTICS));
    }

    /**
     * Parse the shot data.
     * @param b the bytes
     * @param shot the shot no.
     * @param pktNum the packet no.
     */
    protected void parseBytes(byte[] b, int shot, int pktNum) {
        // Every packet counts as data received for the ball, even one that leaves its shot
        // incomplete.
        if(ball != null){
            ball.didReceiveData();
        }

        Log.info(TAG, "deal with shot, b=" + shot + ", pkt=" + pktNum);
        // create or add data to parser, depending on whether this is the first pkt
        NewAbstractPFv2Parser parser = shots.computeIfAbsent(shot, this::createDataParser);
        // Packets are appended in arrival order to the parser kept for their shot number. A shot
        // number that arrives again after its shot was removed starts a fresh parser.
        parser.appendPacket(b);

        if(parser.isComplete()) {
            // Found complete shot
            List<SensorTracker.SensorPacket> data = parser.getData();
            // A complete shot must contain a HEADER packet, or get() throws. The log shows header
            // values[1] as e, and values[3] as mb when present.
            SensorTracker.SensorPacket header = parser.getData().stream().filter(p->p.type.equals(SensorTracker.DataType.HEADER)).findFirst().get();
            Log.info(TAG, "shot complete, b=" + shot
                         + ", e=" + (int)header.values[1]
                         + ", mb=" + (header.values.length>3?(int)header.values[3]:-1)
                         + ", magl=" + data.stream().filter(p->mag(p)).count()
            );
            // Acceleration covers TOT, TAN_RAD, TOT_RAD and XYZ. Packets of any type other than
            // these, HEADER and MAG are not passed on.
            List<SensorTracker.SensorPacket> accPackets = data.stream().filter(p->acc(p)).collect(Collectors.toList());
            List<SensorTracker.SensorPacket> magPackets = data.stream().filter(p->mag(p)).collect(Collectors.toList());
            if(isLogging) {
                magPackets.forEach( (pkt) -> {
                    // Event time is the packet count times ten, e.g. count 25 gives 250.
                    int val = pkt.count*10;
                    // uncalibrated data
                    fireEvent(ball.getId(), SensorTracker.SensorType.MAGNETOMETER, new float[] {pkt.values[0], pkt.values[1], pkt.values[2]}, val);
                    fireEvent(ball.getId(), SensorTracker.SensorType.RAW, Arrays.copyOfRange(pkt.values, 0, 3), val);
                });
                accPackets.forEach((pkt)->{
                    int val = pkt.count * 10;

                    // TOT_RAD has no case here, so those packets fire no events but still reach
                    // the recognizer.
                    switch(pkt.type) {
                        case TAN_RAD: {
                            // The tangential reading is split evenly over two axes. A raw 4096
                            // gives tangential = 2, so each of the two axes gets 2/√2 ≈ 1.414, and the
                            // total stays √(tangential² + radial²).
                            float tangential = pkt.values[0] / 2048f;
                            float tangentialPerAxis = (float) (Math.sqrt(((tangential * tangential) / 2)));
                            float radial = pkt.values[1] / 2048f;
                            fireEvent(ball.getId(), SensorTracker.SensorType.ACCELERATION, new float[]{tangentialPerAxis, radial, tangentialPerAxis}, val);
                            fireEvent(ball.getId(), SensorTracker.SensorType.RAW, Arrays.copyOfRange(pkt.values, 0, 2), val);
                            fireEvent(ball.getId(), SensorTracker.SensorType.TOTAL_ACCELERATION, new float[]{(float) Math.sqrt((tangential * tangential) + (radial * radial))}, val);
                            break;
                        }
                        case TOT: {
                            // Total acceleration is spread evenly over three axes. A raw 4096
                            // gives total 2 and 2/√3 ≈ 1.155 on the x and z slots, while the y
                            // slot carries the full total.
                            float total = pkt.values[0] / 2048f;
                            float totalPerAxis = (float) (Math.sqrt(((total * total) / 3)));
                            fireEvent(ball.getId(), SensorTracker.SensorType.ACCELERATION, new float[]{totalPerAxis, pkt.values[0] / 2048f, totalPerAxis}, val);
                            fireEvent(ball.getId(), SensorTracker.SensorType.RAW, Arrays.copyOfRange(pkt.values, 0, 1), val);
                            fireEvent(ball.getId(), SensorTracker.SensorType.TOTAL_ACCELERATION, new float[]{total}, val);
                            break;
                        }
                        case XYZ: {
                            // Each axis is scaled at 2048 per unit, e.g. raw (2048, 0, 0) gives
                            // (1, 0, 0) and a total of 1.
                            float x = pkt.values[0] / 2048f, y = pkt.values[1] / 2048f, z = pkt.values[2] / 2048f;
                            fireEvent(ball.getId(), SensorTracker.SensorType.ACCELERATION, new float[]{x, y, z}, val);
                            fireEvent(ball.getId(), SensorTracker.SensorType.RAW, Arrays.copyOfRange(pkt.values, 0, 3), val);
                            fireEvent(ball.getId(), SensorTracker.SensorType.TOTAL_ACCELERATION, new float[]{(float) Math.sqrt((x * x) + (y * y) + (z * z))}, val);
                            break;
                        }
                    }
                });
            }
            // The recognizer receives the header first, then the acceleration packets, then the
            // magnetometer packets.
            accPackets.addAll(magPackets);
            accPackets.add(0, header);
            if(recognizer != null) {
                recognizer.didReceiveData(this.ball.getId(), accPackets.toArray(new SensorTracker.SensorPacket[0]));
            } else {
                Log.warn(TAG, "Recognizer not set");
            }
            // shot is processed and no longer required, forget it
            shots.remove(shot);
            Log.info(TAG, "shot removed, b=" + shot);
        } else {
            Log.info(TAG, "shot incomplete, b=" + shot + ", curPkt=" + pktNum);
        }
    }

    /**
     * Read the param version.
     * @param gatt the gatt
     * @return true if the operation was successful
     */
    protected boolean readParamsVersion(BluetoothGatt gatt) {
        // The result reaches onCharacteristicRead, where the upload decision is made; a false
        // return means setup goes no further.
        boolean readOk = gatt.readCharacteristic(prmsVerHandle);
        Log.debug(TAG, "onDescriptorsDiscovered: reading prms version: " + readOk);
        return readOk;
    }

    /**
     * Turns a stage into the fraction (ordinal+1)/7, e.g. PRMS_VER_READ reports 5/7 ≈ 0.714, and
     * passes its ordinal as the stage index.
     */
    protected void updateProgress(Progress prog) {
        float progress = prog.getProgress();
        Log.debug(TAG, "prog: " + progress);
        super.updateProgress(progress, prog.getStage());
    }

    /**
     * Return true if we have acceleration data
     * @param pkt the shot packet
     * @return true if we have acceleration data
     */
    private static boolean acc(SensorTracker.SensorPacket pkt) {
        // Used both by the logging pass and to build the recognizer input, so adding a type here
        // also sends it to the recognizer.
        return pkt.type.equals(SensorTracker.DataType.TOT) || pkt.type.equals(SensorTracker.DataType.TAN_RAD) || pkt.type.equals(SensorTracker.DataType.TOT_RAD) || pkt.type.equals(SensorTracker.DataType.XYZ);
    }

    /**
     * Return true if we have magnetometer data
     * @param pkt the shot packet
     * @return true if we have magnetometer data
     */
    private static boolean mag(SensorTracker.SensorPacket pkt) {
        return pkt.type.equals(SensorTracker.DataType.MAG);
    }

    @Override
    public int getTimeoutLimit() {
        // Returns the static connectionTimeout, 240000 unless changed, so one value applies to
        // every instance.
        return connectionTimeout;
    }

    /**
     * Progress of the initialization process.
     */
    protected enum Progress {
        /**
         * Declaration order defines progress: each constant's fraction is its position plus one
         * over the count, so reordering or adding constants changes every reported value.
         */
        SERVICES_DISCOVERED, CHAR_DISCOVER_BEGIN, CHAR_DISCOVER_END, DESCS_DISCOVERED, PRMS_VER_READ, PRMS_VER_CHECK_DONE, DONE;
        float getProgress() {
            return (ordinal() + 1) / (float)stages();
        }
        int getStage() {
            return ordinal();
        }
        int stages() {
            return Progress.values().length;
        }
    }

    /**
     * Uploads the parameter table to the ball in chunks.
     */
    private static class Uploader {
        /**
         * Called once the mtu has been reversed.
         */
        interface Callback {
            /**
             * reverseMtu invokes this at once when no MTU change is requested; otherwise
             * onMtuChanged invokes it once the whole table is confirmed.
             */
            void reversed(BluetoothGatt gatt);
        };
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic handle;
        private BluetoothGattCharacteristic ctrlHandle;
        private byte[] source;
        /**
         * -1 means unknown. The constructor sets it from the current MTU, and onMtuChanged adopts
         * the next reported value while it is still -1. It caps the chunk size.
         */
        private int defaultMtu = -1;
        /**
         * prmsPos marks the end of the chunk in flight and prmsConfirmedPos the end of the
         * acknowledged bytes; every send starts from prmsConfirmedPos.
         */
        private int prmsPos = 0, prmsConfirmedPos = 0;
        private Progress progress;
        private AbstractBallModeDelegate delegate;
        private Callback callback;

        /**
         * Starts the update by writing 1 to the control characteristic before storing the rest of
         * its state. With useDefaultMtu off it also raises connection priority for the transfer,
         * and prmsReady lowers it again.
         */
        public Uploader(BluetoothGatt gatt, BluetoothGattCharacteristic handle, BluetoothGattCharacteristic ctrlHandle, AbstractBallModeDelegate del, byte[] src, int mtu, Progress prog) {
            this.gatt = gatt;
            this.handle = handle;
            this.ctrlHandle = ctrlHandle;
            this.ctrlHandle.setValue(new byte[]{1});
            gatt.writeCharacteristic(this.ctrlHandle);
            source = src;
            progress = prog;
            delegate = del;
            Log.debug(TAG, "Setting default mtu for uploader to " + mtu);
            defaultMtu = mtu;
            if(!useDefaultMtu) {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
        }

        /**
         * Maps the upload fraction into the span after the given stage. With PRMS_VER_READ at 5/7
         * and 7 stages, half uploaded gives 5/7 + 0.5/7 ≈ 0.786, which stays below the next
         * stage's 6/7.
         */
        private void uploadProgress(float progress) {
            float total = this.progress.getProgress() + progress / this.progress.stages();
            Log.debug(TAG, "tot prog: " + this.progress.getProgress() + " + " + progress + "/" + this.progress.stages() + "=" + total);
            delegate.updateProgress(total, this.progress.getStage());
            // For the parameter characteristic, the raw fraction is also reported with an
            // updating-params action.
            if(handle.getUuid().equals(SPORTIQ_PRMS)) {
                delegate.updateProgress(progress, this.progress.getStage(), "com.miletor.shared.equipment.action.EQUIPMENT_UPDATING_PARAMS");
            }
        }

        /**
         * Called after a data write is acknowledged; moves the confirmed position to the chunk
         * end, e.g. 244 of 500 bytes reports 0.488.
         */
        protected void confirmChunk() {
            prmsConfirmedPos = prmsPos;
            float progress = prmsConfirmedPos / (float)source.length;
            Log.debug(TAG, "upl prog: " + prmsConfirmedPos + "/" + source.length + "=" + progress);
            uploadProgress(progress);
        }

        /**
         * Sends a chunk when the link reaches the default MTU with bytes still pending. Once
         * everything is confirmed it fires the stored reverse callback and sets defaultMtu back to
         * -1.
         */
        protected void onMtuChanged(BluetoothGatt gatt, int mtu) {
            Log.debug(TAG, "on mtu changed, old: "+ defaultMtu + ", new: " + mtu);
            if(defaultMtu == -1) {
                Log.debug(TAG, "Default mtu switched to " + mtu);
                defaultMtu = mtu;
            }
            if(mtu == DEFAULT_MTU && prmsConfirmedPos < source.length) {
                Log.debug(TAG, "Mtu switched to 23, sending first chunk");
                sendChunk();
            }
            if(prmsConfirmedPos >= source.length) {
                if(callback != null) callback.reversed(gatt);
                defaultMtu = -1;
            }
        }

        protected boolean prmsReady() {
            // This is not a pure query. Each call made after the last chunk is confirmed writes 0
            // to the control characteristic (and with useDefaultMtu false lowers the connection
            // priority again), which triggers the completion branch in onCharacteristicWrite.
            boolean ready = prmsConfirmedPos >= source.length;
            if(ready) {
                if(!useDefaultMtu) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                }
                ctrlHandle.setValue(new byte[]{0});
                gatt.writeCharacteristic(ctrlHandle);
            }
            return ready;
        }

        /**
         * Only with useDefaultMtu is the MTU raised again, to the recorded value when it exceeds
         * the default and to 512 otherwise; the callback then waits for onMtuChanged. Without
         * useDefaultMtu, or if the request fails, the callback runs at once.
         */
        protected void reverseMtu(BluetoothGatt gatt, Callback cb) {
            if(useDefaultMtu && gatt.requestMtu( defaultMtu > DEFAULT_MTU?defaultMtu:512)) {
                Log.debug(TAG, "Requested default mtu " + ( defaultMtu > DEFAULT_MTU? defaultMtu :512 ));
                callback = cb;
            } else {
                if(useDefaultMtu)
                    Log.debug(TAG, "Failed to request switch to "+ ( defaultMtu > DEFAULT_MTU? defaultMtu :512 ) + " mtu");
                Log.debug(TAG, "Calling back mtu changed, due to no mtu change necessary.");
                cb.reversed(gatt);
            }
        }

        protected void sendChunk() {
            // chunk size is capped at 244 bytes and by the mtu minus 3 (20 bytes with the default mtu)
            int n = 244;
            // With an MTU of 185, n becomes 182; an MTU of 247 or more leaves n at 244.
            if(defaultMtu >= 0) {
                n = Math.min(defaultMtu-3, n);
            }
            if(useDefaultMtu) {
                n = Math.min(DEFAULT_MTU - 3, n);
            }

            // The last chunk takes whatever remains: for a 500-byte table and n = 244 the writes
            // cover 0-244, 244-488, then 488-500.
            int incr = source.length - prmsConfirmedPos < n? source.length - prmsConfirmedPos: n;
            prmsPos = prmsConfirmedPos + incr;
            handle.setValue(Arrays.copyOfRange(source, prmsConfirmedPos, prmsPos));
            // The result arrives in onCharacteristicWrite, which confirms this chunk and asks for
            // the next.
            boolean ok = gatt.writeCharacteristic(handle);
            Log.debug(TAG, "send chunk at " + prmsConfirmedPos +
                    " of " + (prmsPos - prmsConfirmedPos) +
                    " bytes, n: " + n +
                    ", current mtu: " + defaultMtu  +
                    ", ok: " + ok);
        }
    }
}
