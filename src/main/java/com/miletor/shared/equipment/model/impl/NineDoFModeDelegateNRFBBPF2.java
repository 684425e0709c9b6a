/*
 * Drives a BLE ball's connection setup, then turns its notification packets into sensor data.
 * Setup is a chain of GATT callbacks: find the service, discover six characteristics, discover the
 * notify descriptor on the fingerprint characteristic, read the parameter version, read the
 * calibration CRC, optionally write a mode byte, and finally enable notifications. Each step is
 * started from the previous step's callback, and either read can trigger a chunked upload through
 * the nested Uploader, which owns the byte source, the write offset and any MTU switch. Once
 * notifications flow, packets are grouped per shot, and a completed shot goes to the recognizer
 * and optionally out as events. Calibration data, parameters, mode and several switches are
 * static, so all instances share them.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattDescriptor;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;
import com.miletor.shared.equipment.model.SensorDataTransformer;
import com.miletor.shared.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import recognition.SensorTracker;

/**
 * Implements the Calibratable hook, so calibration arrays passed in from outside are stored and,
 * for acceleration, checked against the ball at once.
 */
public class NineDoFModeDelegateNRFBBPF2 extends AbstractBallModeDelegate implements AbstractBallModeDelegate.Calibratable {
    private static final String TAG = NineDoFModeDelegateNRFBBPF2.class.getSimpleName();
    public static final UUID SPORTIQ_9AXIS_SERVICE = UUID.fromString("0000aa80-0000-1000-8000-00805f9b34fb");
    public static final UUID SPORTIQ_9AXIS_FORMAT = UUID.fromString("0000aa83-0000-1000-8000-00805f9b34fb");
    public static final UUID SPORTIQ_NOTIFICATION_SERVICE = UUID.fromString("eb57caca-4247-c091-3c01-75136a0dcc6a");
    public static final UUID SPORTIQ_FINGERPRINT = UUID.fromString("eb57cacb-4247-c091-3c01-75136a0dcc6a");
    public static final UUID SPORTIQ_PRMS = UUID.fromString("eb57cacc-4247-c091-3c01-75136a0dcc6a");
    public static final UUID SPORTIQ_PRMS_VER = UUID.fromString("eb57cacd-4247-c091-3c01-75136a0dcc6a");
    public static final UUID SPORTIQ_CAL = UUID.fromString("eb57cace-4247-c091-3c01-75136a0dcc6a");
    public static final UUID SPORTIQ_CAL_CRC = UUID.fromString("eb57cacf-4247-c091-3c01-75136a0dcc6a");
    public static final UUID SPORTIQ_DOZE = UUID.fromString("eb57cad0-4247-c091-3c01-75136a0dcc6a");
    private static final List<UUID> CHARACTERISTICS = Arrays.asList(
            SPORTIQ_PRMS_VER,
            SPORTIQ_PRMS,
            SPORTIQ_CAL,
            SPORTIQ_CAL_CRC,
            SPORTIQ_DOZE,
            SPORTIQ_FINGERPRINT);

    protected BluetoothGattService bleService;
    public BluetoothGattCharacteristic calCrcHandle;
    public BluetoothGattCharacteristic calHandle;
    public BluetoothGattCharacteristic prmsVerHandle;
    public BluetoothGattCharacteristic prmsHandle;
    public BluetoothGattCharacteristic modeHandle;
    public BluetoothGattDescriptor fingerprintDesc;
    public BluetoothGattCharacteristic fingerprintHandle;

    /**
     * Static, so every instance shares it; values are the raw arrays given to calibrate. The
     * acceleration entry is packed as floats into a 48-byte block, so it must hold at most 12
     * values; fewer leave zero bytes at the end.
     */
    private static Map<SensorTracker.SensorType, List<Number>> calibration = new HashMap<>();

    private Uploader uploader;
    /**
     * Parsers for shots still being assembled, keyed by the shot id read from each notification;
     * an entry is removed once its shot completes.
     */
    protected Map<Integer, DataParser> shots = new HashMap<>();
    private byte channel = Channel.PROPRIETARY_2401.asByte;
    private byte frequency = 0x13;
    private boolean isLogging = false;
    /**
     * When non-null, this byte is written to the mode characteristic before notifications are
     * enabled; null skips that write. Being static, the value set by the latest constructor
     * applies to all instances.
     */
    public static Byte defaultMode = null;
    /**
     * Parameter block to upload; bytes 4 to 7 hold its version as a little-endian int, which is
     * compared with the version read from the ball. Null means no parameter upload happens.
     */
    public static byte[] sdParams;
    /**
     * Instantiated by reflection, so the class must declare an accessible constructor taking (int,
     * SensorDataTransformer).
     */
    public static Class<? extends AbstractPFv2Parser> parserClass = PFv2Parser.class;
    /**
     * Ball's calibration CRC as an unsigned 32-bit value, or -1 while unknown or about to be
     * replaced.
     */
    private long calCrc = -1;
    /**
     * When true, uploads first shrink the MTU to DEFAULT_MTU and restore it afterwards. When false
     * the MTU is left alone, and connection priority is raised to high for the upload and set back
     * to balanced once it finishes.
     */
    public static boolean useDefaultMtu = false;
    /**
     * Forces a parameter upload whatever version the ball reports, provided sdParams is set.
     */
    public static boolean forceParamsUpdate = false;
    public static int connectionTimeout = 240000;

    public static SensorDataTransformer magDataTransformer = null;

    /**
     * Builds the parser for a new shot, passing magDataTransformer or, if none is set, a no-op
     * transformer. Any reflection failure is logged and yields null.
     */
    public DataParser createDataParser(int shotId) {
        SensorDataTransformer trfm = magDataTransformer != null ? magDataTransformer : SensorDataTransformer::noTransform;
        try {
            return parserClass.getDeclaredConstructor(Integer.TYPE, SensorDataTransformer.class).newInstance(shotId, trfm);
        } catch (Exception e) {
            Log.error(TAG, "Can't instantiate " + parserClass.getName() + ", err: " + e.getMessage());
            return null;
        }
    }

    public enum Channel {
        PROPRIETARY_2401((byte) 0x01),
        BLE_2402((byte) 0x02),
        PROPRIETARY_2481((byte) 0x51),
        ;

        public byte asByte;

        Channel(final byte asByte) {
            this.asByte = asByte;
        }
    }

    /**
     * Setup stages in the order they are reached. Each stage's fraction is (ordinal + 1) / 11, so
     * SERVICE_DISCOVERED reports about 0.09 and DONE reports 1.0.
     */
    protected enum Progress {
        SERVICE_DISCOVERED,
        CHAR_DISCOVER_BEGIN,
        CHAR_DISCOVER_END,
        DESCS_DISCOVERED,
        PRMS_VER_READ,
        PRMS_VER_CHECK_DONE,
        CAL_CRC_READ,
        CAL_SET,
        CAL_CHECK_DONE,
        DOZE_DONE,
        DONE,
        ;

        float getProgress() {
            return (float) (ordinal() + 1) / stages();
        }

        int stages() {
            return values().length;
        }

        int getStage() {
            return ordinal();
        }
    }

    /**
     * Writes a byte source to one characteristic in chunks, with one write outstanding at a time.
     * prmsPos is the end of the chunk in flight and prmsConfirmedPos the end of the data the ball
     * has acknowledged, so a retry resends from the confirmed position. A new instance is made for
     * each upload target and replaces the previous one.
     */
    private static class Uploader {
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic handle;
        private int prmsPos = 0;
        private int prmsConfirmedPos = prmsPos;
        private byte[] source;
        private Callback callback;
        /**
         * -1 while no MTU is known; otherwise the size to go back to after the upload.
         */
        private int defaultMtu = -1;
        /**
         * MTU used to size chunks; every reported MTU change updates it.
         */
        private int chunkMtu = -1;
        private Progress progress;
        private AbstractBallModeDelegate delegate;

        public Uploader(BluetoothGatt gatt, BluetoothGattCharacteristic handle, AbstractBallModeDelegate delegate, byte[] source, int defaultMtu, Progress progress) {
            this.gatt = gatt;
            this.handle = handle;
            this.source = source;
            this.progress = progress;
            this.delegate = delegate;
            Log.debug(TAG, "Setting default mtu for uploader to " + defaultMtu);
            this.defaultMtu = defaultMtu;
            this.chunkMtu = defaultMtu;
            if (!useDefaultMtu) {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
        }

        /**
         * Maps this upload's fraction into the overall bar: the stage's own fraction plus the
         * upload fraction divided by the stage count. For PRMS_VER_READ (ordinal 4) halfway
         * through, 5/11 + 0.5/11 = 0.5. The raw upload fraction is also sent under a params or a
         * calibration action, depending on the target.
         */
        private void uploadProgress(float newProgress) {
            float prog = progress.getProgress() + newProgress / progress.stages();
            Log.debug(TAG, "tot prog: " + progress.getProgress() + " + " + newProgress + "/" + progress.stages() + "=" + prog);
            delegate.updateProgress(prog, progress.getStage());
            if (handle.getUuid().equals(SPORTIQ_PRMS)) {
                delegate.updateProgress(newProgress, progress.getStage(), "com.miletor.shared.equipment.action.EQUIPMENT_UPDATING_PARAMS");
            }
            if (handle.getUuid().equals(SPORTIQ_CAL)) {
                delegate.updateProgress(newProgress, progress.getStage(), "com.miletor.shared.equipment.action.EQUIPMENT_UPDATING_CALIBRATION");
            }
        }

        /**
         * Called after a successful write: the chunk just sent counts as acknowledged, so the next
         * sendChunk starts after it.
         */
        protected void confirmChunk() {
            prmsConfirmedPos = prmsPos;
            float prog = prmsConfirmedPos / ((float) source.length);
            Log.debug(TAG, "upl prog: " + prmsConfirmedPos + "/" + source.length + "=" + prog);
            uploadProgress(prog);
        }

        /**
         * Reached only through the delegate's onMtuChanged while an uploader exists. Every
         * reported size becomes the chunk size, so later chunks follow the new MTU.
         */
        protected void onMtuChanged(BluetoothGatt gatt, int mtu) {
            Log.debug(TAG, "on mtu changed, old: " + defaultMtu + ", new: " + mtu);
            chunkMtu = mtu;
            // The first MTU reported while none is known is kept as the size to restore after the
            // upload.
            if (defaultMtu == -1) {
                Log.debug(TAG, "Default mtu switched to " + mtu);
                this.defaultMtu = mtu;
            }
            // This answers the requestMtu(DEFAULT_MTU) made before an upload; the first chunk waits for it
            // so it is sized for the small MTU.
            if (mtu == DEFAULT_MTU && !prmsReady()) {
                Log.debug(TAG, "Mtu switched to 23, sending first chunk");
                sendChunk();
            }
            // Once all data is acknowledged, this change is the answer to reverseMtu, so any
            // stored callback continues setup and defaultMtu is cleared for the next upload.
            if (prmsReady()) {
                if (callback != null) {
                    callback.reversed(gatt);
                }
                defaultMtu = -1;
            }
        }

        /**
         * Complete when the acknowledged offset reaches the source length. Each call that finds it
         * complete also sets priority back to balanced when useDefaultMtu is off, so that request
         * may be issued more than once.
         */
        protected boolean prmsReady() {
            boolean b = prmsConfirmedPos >= source.length;
            if (b && !useDefaultMtu) {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            }
            return b;
        }

        /**
         * Restores the MTU after an upload. With useDefaultMtu it asks for the saved size, or 512
         * when no size above DEFAULT_MTU was saved, and waits for onMtuChanged to run the
         * callback. Without useDefaultMtu, or if the request is refused, the callback runs at
         * once.
         */
        protected void reverseMtu(BluetoothGatt gatt, Callback callback) {
            if (useDefaultMtu &&
                    gatt.requestMtu(defaultMtu > DEFAULT_MTU ? defaultMtu : 512)) {
                Log.debug(TAG, "Requested default mtu " + (defaultMtu > DEFAULT_MTU ? defaultMtu : 512));
                this.callback = callback;
            } else {
                if (useDefaultMtu) {
                    Log.debug(TAG, "Failed to request switch to " + (defaultMtu > DEFAULT_MTU ? defaultMtu : 512) + " mtu");
                }
                Log.debug(TAG, "Calling back mtu changed, due to no mtu change necessary.");
                callback.reversed(gatt);
            }
        }

        /**
         * Sends the next chunk from the confirmed offset. The payload is MTU minus 3, capped at
         * 128, or 128 when no MTU is known. Example: a 52-byte calibration block at MTU 23 goes
         * out as 20, 20 and 12 bytes; at MTU 247 it goes in one 52-byte write.
         */
        protected void sendChunk() {
            int maxMsgSize = chunkMtu >= 0 ? Math.min(chunkMtu - 3, 128) : 128;
            int chunk = (source.length - prmsConfirmedPos) < maxMsgSize ? source.length - prmsConfirmedPos : maxMsgSize;
            // prmsPos moves now but prmsConfirmedPos moves only in confirmChunk, so a resend after
            // a not-ready status repeats this same chunk.
            prmsPos = prmsConfirmedPos + chunk;
            handle.setValue(Arrays.copyOfRange(source, prmsConfirmedPos, prmsPos));
            boolean suc = gatt.writeCharacteristic(handle);
            Log.debug(TAG, "send chunk at " + prmsConfirmedPos + " of " + (prmsPos - prmsConfirmedPos) + " bytes, n: " + maxMsgSize + ", current mtu: " + defaultMtu + ", ok: " + suc);
        }

        interface Callback {
            void reversed(BluetoothGatt gatt);
        }
    }

    /**
     * Without a ball, logging stays off and defaultMode is left unchanged.
     */
    public NineDoFModeDelegateNRFBBPF2() {
        super(-1);
    }

    public NineDoFModeDelegateNRFBBPF2(AbstractBall ball) {
        super(ball, -1);

        // Logging is on only when the config value equals the Integer 1; any other value or type
        // leaves it off.
        if (ball.config != null) {
            if (ball.config.get("equipmentConfig.logging") != null) {
                Log.debug(TAG, "Found logging config");
                isLogging = ball.config.get("equipmentConfig.logging").equals(1);
            } else {
                Log.debug(TAG, "Did not Find logging config");
            }
        } else {
            Log.debug(TAG, "Did not find ball config");
        }
        Log.debug(TAG, "is logging: " + isLogging);
        // The self-test result sets the static defaultMode: any value other than 0x8000 makes
        // setup write mode 0xa, which the log calls ACC only mode. Other ball types leave
        // defaultMode as it was.
        if (ball instanceof ConnectionOrientedBLEBall) {
            ConnectionOrientedBLEBall cball = (ConnectionOrientedBLEBall) ball;
            if (cball.selfTest != 0x8000) {
                Log.debug(TAG, "Self test failed: " + cball.selfTest + " switching to ACC only mode");
                defaultMode = 0xa;
            } else {
                Log.debug(TAG, "Self test passed");
                defaultMode = null;
            }
        }
    }

    /**
     * Reports a setup stage's fixed fraction through the base class, with the ordinal as the stage
     * number.
     */
    protected void updateProgress(Progress progress) {
        float p = progress.getProgress();
        Log.debug(TAG, "prog: " + p);
        super.updateProgress(p, progress.getStage());
    }

    /**
     * Starts the version read, whose result arrives in onCharacteristicRead; the return only tells
     * whether the read was queued.
     */
    protected boolean readParamsVersion(BluetoothGatt gatt) {
        boolean success = gatt.readCharacteristic(prmsVerHandle);
        Log.debug(TAG, "onDescriptorsDiscovered: reading prms version: " + success);
        return success;
    }

    /**
     * The base class sees every change; the uploader sees only those with GATT_SUCCESS or status
     * 4, and only while one exists.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        if (status == BluetoothGatt.GATT_SUCCESS || status == 4) {
            if (uploader != null) {
                uploader.onMtuChanged(gatt, mtu);
            }
        }
    }

    /**
     * Only the fingerprint characteristic moves setup on: its notification descriptor is cached
     * for the final enable step, then the parameter version is read. Any other characteristic
     * returns false.
     */
    @Override
    public boolean onDescriptorsDiscovered(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        boolean success = false;
        super.onDescriptorsDiscovered(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.equals(fingerprintHandle)) {
                Log.debug(TAG, "onDescriptorsDiscovered: fingerprint handle");
                updateProgress(Progress.DESCS_DISCOVERED);
                fingerprintDesc = fingerprintHandle.getDescriptor(NOTIFICATION_DESCRIPTOR_UUID);
                success = readParamsVersion(gatt);
            }
        } else {
            Log.error(TAG, "onDescriptorsDiscovered: disconnected: " + status);
        }
        return success;
    }

    /**
     * Stores each handle by UUID. Setup continues to descriptor discovery only when all six are
     * found; otherwise it returns false. A null service on success disconnects.
     */
    @Override
    public boolean onCharacteristicsDiscovered(BluetoothGatt gatt, BluetoothGattService service, int status) {
        boolean callSuccess = false;
        super.onCharacteristicsDiscovered(gatt, service, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.debug(TAG, "iterating thru service " + service + " characteristics");
            if (service == null) {
                Log.warn(TAG, "Service is null, closing connection, status: " + status);
                gatt.disconnect();
                return false;
            }
            if (SPORTIQ_NOTIFICATION_SERVICE.equals(service.getUUID())) {
                updateProgress(Progress.CHAR_DISCOVER_BEGIN);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    Log.debug(TAG, "Found characteristic " + characteristic);
                    if (characteristic.getUuid().equals(SPORTIQ_CAL_CRC)) {
                        Log.debug(TAG, "onCharacteristicsDiscovered: cal crc characteristics");
                        calCrcHandle = characteristic;
                    } else if (characteristic.getUuid().equals(SPORTIQ_CAL)) {
                        calHandle = characteristic;
                    } else if (characteristic.getUuid().equals(SPORTIQ_PRMS_VER)) {
                        Log.debug(TAG, "onCharacteristicsDiscovered: params ver characteristics");
                        prmsVerHandle = characteristic;
                    } else if (characteristic.getUuid().equals(SPORTIQ_PRMS)) {
                        Log.debug(TAG, "onCharacteristicsDiscovered: params characteristics");
                        prmsHandle = characteristic;
                    } else if (characteristic.getUuid().equals(SPORTIQ_FINGERPRINT)) {
                        Log.debug(TAG, "onCharacteristicsDiscovered: fingerprint characteristics");
                        fingerprintHandle = characteristic;
                    } else if (characteristic.getUuid().equals(SPORTIQ_DOZE)) {
                        Log.debug(TAG, "onCharacteristicsDiscovered: mode characteristics");
                        modeHandle = characteristic;
                    }
                }
                if (calCrcHandle != null &&
                        calHandle != null &&
                        prmsVerHandle != null &&
                        prmsHandle != null &&
                        fingerprintHandle != null &&
                        modeHandle != null) {
                    updateProgress(Progress.CHAR_DISCOVER_END);
                    callSuccess = discoverFingerprintDescriptors(gatt);
                } else {
                    Log.debug(TAG, "onCharacteristicsDiscovered: some handle is null");
                }
            }
        } else {
            Log.error(TAG, "onCharacteristicsDiscovered: disconnected: " + status);
        }
        return callSuccess;
    }

    /**
     * The service is looked up before the base class runs, so a missing service can be passed to
     * it as a failure.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if ((bleService = gatt.getService(SPORTIQ_NOTIFICATION_SERVICE)) == null) {
                Log.warn(TAG, "Could not find service " + SPORTIQ_NOTIFICATION_SERVICE.toString() + " retrying");
                status = BluetoothGatt.GATT_FAILURE;//start over from error
            }
        }
        super.onServicesDiscovered(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.debug(TAG, "onServicesDiscovered found services " + service + ", " + bleService);
            updateProgress(Progress.SERVICE_DISCOVERED);
            gatt.discoverCharacteristics(bleService, CHARACTERISTICS);
        } else {
            Log.error(TAG, "onServicesDiscovered: disconnected: " + status);
        }
    }

    /**
     * Last step before notifications. With no default mode it goes straight to enabling them;
     * otherwise it writes the mode byte, and onCharacteristicWrite enables them when that write
     * completes. DOZE_DONE is reported on both paths.
     */
    private void disableDoze(BluetoothGatt gatt) {
        if (defaultMode == null) {
            updateProgress(Progress.DOZE_DONE);
            enableNotif(gatt, fingerprintHandle, fingerprintDesc);
        } else {
            modeHandle.setValue(new byte[]{defaultMode});
            gatt.writeCharacteristic(modeHandle);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Status 0x182 is let through so upload writes can be retried; for the mode characteristic
        // it is handled like success.
        if (status == BluetoothGatt.GATT_SUCCESS || status == 0x182) {
            if (characteristic.getUuid().equals(SPORTIQ_DOZE)) {
                updateProgress(Progress.DOZE_DONE);
                enableNotif(gatt, fingerprintHandle, fingerprintDesc);
            } else if (characteristic.getUuid().equals(SPORTIQ_PRMS) ||
                    characteristic.getUuid().equals(SPORTIQ_CAL)) {
                // The write was not taken, so after a 10 ms pause the same chunk is resent from
                // the confirmed offset. The sleep blocks the callback thread, and an interrupt is
                // ignored.
                if (status == 0x182) {
                    Log.error(TAG, "Tag not ready for prms, retry...");
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    uploader.sendChunk();
                } else {
                    // Each acknowledged chunk advances the offset, and the next chunk is sent only
                    // from this callback, so writes never overlap.
                    uploader.confirmChunk();
                    if (uploader.prmsReady()) {
                        // After parameters, the MTU is restored and then the calibration CRC is
                        // read; after calibration, the MTU is restored and then the mode and
                        // notification steps run.
                        if (characteristic.getUuid().equals(SPORTIQ_PRMS)) {
                            Log.debug(TAG, "Prms update complete, check calibration");
                            uploader.reverseMtu(gatt, new Uploader.Callback() {
                                @Override
                                public void reversed(BluetoothGatt gatt) {
                                    boolean suc = gatt.readCharacteristic(calCrcHandle);
                                    Log.debug(TAG, "Read cal crc handle: " + suc);
                                }
                            });
                        } else if (characteristic.getUuid().equals(SPORTIQ_CAL)) {
                            Log.debug(TAG, "Cal update complete, enable notification");
                            uploader.reverseMtu(gatt, new Uploader.Callback() {
                                @Override
                                public void reversed(BluetoothGatt gatt) {
                                    disableDoze(gatt);
                                }
                            });
                        }
                    } else {
                        uploader.sendChunk();
                    }
                }
            }
        } else {
            Log.error(TAG, "onCharacteristicWrite: disconnected: " + status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(SPORTIQ_PRMS_VER)) {
                updateProgress(Progress.PRMS_VER_READ);
                // The ball reports its version as a 4-byte little-endian int, so bytes {5, 0, 0,
                // 0} read as 5, and -1 is taken to mean no valid parameters.
                byte[] bytes = characteristic.getValueAsByteArray();
                Log.debug(TAG, "Prms ver: " + bytes[0] + ", " + bytes[1] + ", " + bytes[2] + ", " + bytes[3]);
                boolean needsUpdate = false;
                int ballPprmsVer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                // An upload happens when the ball has none, when one is forced, or when sdParams
                // carries a newer version: ball 3 against app 5 updates, while 5 against 5 skips.
                // Without sdParams nothing is uploaded and setup goes on to the calibration check.
                if (ballPprmsVer == -1 || forceParamsUpdate) {
                    Log.error(TAG, "Ball prms invalid, update...");
                    needsUpdate = true;
                } else if (sdParams != null) {
                    int prmsVer = ByteBuffer.wrap(Arrays.copyOfRange(sdParams, 4, 8)).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if (ballPprmsVer >= prmsVer) {
                        Log.debug(TAG, "Ball prms ver (" + ballPprmsVer + ") >= app prms ver (" + prmsVer + "), skip update.");
                    } else {
                        Log.debug(TAG, "Ball prms ver: " + ballPprmsVer + ", app prms ver: " + prmsVer + ", update...");
                        needsUpdate = true;
                    }
                }
                if (needsUpdate && sdParams != null) {
                    // This upload's progress is drawn inside the PRMS_VER_READ stage, and
                    // currentMtu is kept as the size to restore. With useDefaultMtu the first
                    // chunk waits for the MTU change callback; otherwise it goes out now.
                    uploader = new Uploader(gatt, prmsHandle, this, sdParams, currentMtu, Progress.PRMS_VER_READ);
                    if (useDefaultMtu && gatt.requestMtu(DEFAULT_MTU)) {
                        Log.debug(TAG, "Successfully requested new mtu 23");
                    } else {
                        if (useDefaultMtu) {
                            Log.debug(TAG, "Failed to request new mtu 23, current mtu: " + currentMtu);
                        }
                        uploader.sendChunk();
                    }
                } else {
                    updateProgress(Progress.PRMS_VER_CHECK_DONE);
                    Log.debug(TAG, "prms update not needed, check calibration");
                    gatt.readCharacteristic(calCrcHandle);
                }
            } else if (characteristic.getUuid().equals(SPORTIQ_CAL_CRC)) {
                updateProgress(Progress.CAL_CRC_READ);
                byte[] bytes = characteristic.getValueAsByteArray();
                Log.debug(TAG, "Cal crc bytes: " + bytes[0] + ", " + bytes[1] + ", " + bytes[2] + ", " + bytes[3]);
                // Masked to an unsigned 32-bit value so it compares with CRC32.getValue(); bytes
                // {0xFF, 0xFF, 0xFF, 0xFF} give 4294967295 instead of -1, so a real CRC can't
                // match the unknown marker.
                long calValue = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                calCrc = calValue;
                Log.debug(TAG, "Cal crc: " + Long.toHexString(calValue));
                // A calibration uploader with no source yet is created so checkCal has the gatt to
                // use and can fill in the source if an upload is needed.
                uploader = new Uploader(gatt, calHandle, this, null, currentMtu, Progress.CAL_SET);
                checkCal();
            }
        } else {
            Log.error(TAG, "onCharacteristicRead: disconnected: " + status);
        }
    }

    /**
     * Compares the app's acceleration calibration with the ball's by CRC. It needs both a stored
     * array and a known ball CRC; otherwise, if an uploader exists, setup skips calibration and
     * moves on. It is reached from the CRC read and from calibrate().
     */
    private void checkCal() {
        List<Number> cal = calibration.get(SensorTracker.SensorType.ACCELERATION);
        if (cal != null && calCrc != -1) {
            updateProgress(Progress.CAL_SET);
            // Each value becomes a little-endian float; twelve values fill the 48 bytes exactly,
            // and a thirteenth would overflow the buffer.
            ByteBuffer buffer = ByteBuffer.allocate(0x30).order(ByteOrder.LITTLE_ENDIAN);
            for (Number d : cal) {
                buffer.putFloat(d.floatValue());
            }
            byte[] calBytes = buffer.array();
            CRC32 crc32 = new CRC32();
            crc32.reset();
            crc32.update(calBytes);
            long crcval = crc32.getValue();
            Log.debug(TAG, "Cal crc@FB: " + Long.toHexString(crcval) + " vs crc@ball: " + Long.toHexString(calCrc));
            // Setup continues without an upload when the computed CRC equals the ball's or the
            // fixed constant.
            if (crcval == 0x3DBB3C94L || crcval == calCrc) {
                Log.debug(TAG, "calibration up to date, enable notification");
                updateProgress(Progress.CAL_CHECK_DONE);
                disableDoze(uploader.gatt);
            } else {
                // Cleared so a later checkCal call, for example from calibrate(), does not compare
                // against a CRC that this upload is about to replace.
                calCrc = -1;
                Log.debug(TAG, "update cal...");
                // The upload block is 4 + 48 = 52 bytes: the computed CRC as a little-endian int,
                // then the calibration floats.
                int size = 0x34;
                buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
                buffer.putInt((int) crcval);
                buffer.put(calBytes);
                byte[] source = buffer.array();
                uploader.source = source;
                // Sends at once unless useDefaultMtu is on and the MTU request is accepted; in
                // that case onMtuChanged sends the first chunk.
                if (!useDefaultMtu || !uploader.gatt.requestMtu(DEFAULT_MTU)) {
                    uploader.sendChunk();
                } else {
                    Log.debug(TAG, "Successfully requested new mtu 23");
                }
            }
        } else {
            Log.error(TAG, "No ACC calibration found for ball, enable notification");
            if (uploader != null) {
                updateProgress(Progress.CAL_CHECK_DONE);
                disableDoze(uploader.gatt);
            }
        }
    }

    /**
     * Only a successful write to the fingerprint notification descriptor finishes setup; a null
     * descriptor, characteristic or UUID is logged and ignored.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (descriptor == null) {
                Log.warn(TAG, "Got null descriptor");
            } else if (descriptor.getCharacteristic() == null) {
                Log.warn(TAG, "Could not find characteristics for descriptor");
            } else if (descriptor.getCharacteristic().getUuid() == null) {
                Log.warn(TAG, "Could not find UUID for characteristics " + descriptor.getCharacteristic());
            } else if (descriptor.getCharacteristic().getUuid().equals(SPORTIQ_FINGERPRINT)) {
                done();
            }
        } else {
            Log.error(TAG, "onDescriptorWrite: disconnected: " + status);
        }
    }

    /**
     * Marks setup complete and tells the ball it connected, passing the primary shooter height
     * when the recognizer can supply one and 0 otherwise.
     */
    protected void done() {
        updateProgress(Progress.DONE);
        //adjust for shooter height
        if (recognizer instanceof SensorTracker.ShooterSource) {
            ball.didConnect(((SensorTracker.ShooterSource) recognizer).getPrimaryShooterHeight());
        } else {
            ball.didConnect(0);
        }
    }

    /**
     * Notification is enabled locally and on the device; the device part completes in
     * onDescriptorWrite, which calls done.
     */
    protected void enableNotif(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        gatt.setCharacteristicNotification(characteristic, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);//descriptor write, callback
    }

    /**
     * Returns false, and setup goes no further, if the fingerprint characteristic has no notify
     * property or the descriptor discovery isn't queued.
     */
    protected boolean discoverFingerprintDescriptors(BluetoothGatt gatt) {
        boolean discoveringFpDescriptors = false;

        // 0x10: the characteristic supports notifications
        if ((fingerprintHandle.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            discoveringFpDescriptors = gatt.discoverDescriptors(fingerprintHandle, NOTIFICATION_DESCRIPTOR_UUID);
        }

        return discoveringFpDescriptors;
    }

    /**
     * Collects packets for a shot in its parser until the parser reports the shot complete. A
     * completed shot is published as events when logging is on, then passed to the recognizer as
     * one array: the header first, then acceleration packets, then magnetometer packets. Packets
     * of any other type are left out.
     */
    protected void parseBytes(byte[] rawBytes, int shot, int pktId) {
        if (ball != null)
            ball.didReceiveData();
        Log.info(TAG, "deal with shot, b=" + shot + ", pkt=" + pktId);
        DataParser thisShot = shots.computeIfAbsent(shot, i -> createDataParser(i));
        thisShot.appendPacket(rawBytes);
        if (thisShot.isComplete()) {
            List<SensorTracker.SensorPacket> data = thisShot.getData();

            // The first HEADER packet is required; its second value is logged as e and a fourth,
            // when present, as mb.
            Optional<SensorTracker.SensorPacket> header = thisShot.getData().stream().filter(f -> f.type.equals(SensorTracker.DataType.HEADER)).findFirst();
            float[] ev = header.get().values;

            Log.info(TAG, "shot complete, b=" + shot + ", e=" + (int) ev[1] + ", mb=" + (ev.length > 3 ? (int) ev[3] : -1) + ", magl=" + data.stream().filter(f -> mag(f)).count());

            List<SensorTracker.SensorPacket> dac = data.stream().filter(f -> acc(f)).collect(Collectors.toList());
            List<SensorTracker.SensorPacket> dma = data.stream().filter(f -> mag(f)).collect(Collectors.toList());
            if (isLogging) {
                dma.forEach(f -> {
                    // The packet count is scaled by 10 to give the event time.
                    int cnt = f.count * 10;
                    fireEvent(ball.getId(), SensorTracker.SensorType.MAGNETOMETER, new float[]{f.values[0], f.values[1], f.values[2]}, cnt);
                    fireEvent(ball.getId(), SensorTracker.SensorType.RAW, Arrays.copyOfRange(f.values, 0, 3), cnt);
                });

                dac.forEach(f -> {
                    int cnt = f.count * 10;
                    switch (f.type) {
                        case XYZ:
                            // Raw readings are divided by 2048, so 2048 gives 1.0 and 4096 gives
                            // 2.0 in the ACCELERATION event.
                            float x = f.values[0] / 2048;
                            float y = f.values[1] / 2048;
                            float z = f.values[2] / 2048;
                            fireEvent(ball.getId(), SensorTracker.SensorType.ACCELERATION, new float[]{x, y, z}, cnt);
                            fireEvent(ball.getId(), SensorTracker.SensorType.RAW, Arrays.copyOfRange(f.values, 0, 3), cnt);
                            fireEvent(ball.getId(), SensorTracker.SensorType.TOTAL_ACCELERATION, new float[]{(float) Math.sqrt(x * x + y * y + z * z)}, cnt);
                            break;
                        case TAN_RAD:
                            // One tangential value is split evenly into x and z so that x² + z²
                            // equals tan²; tan 2.0 gives x and z of about 1.414. The total
                            // combines the tangential and second values.
                            float tan = f.values[0] / 2048;
                            x = (float) Math.sqrt(tan * tan / 2);
                            y = f.values[1] / 2048;
                            fireEvent(ball.getId(), SensorTracker.SensorType.ACCELERATION, new float[]{x, y, x}, cnt);
                            fireEvent(ball.getId(), SensorTracker.SensorType.RAW, Arrays.copyOfRange(f.values, 0, 2), cnt);
                            fireEvent(ball.getId(), SensorTracker.SensorType.TOTAL_ACCELERATION, new float[]{(float) Math.sqrt(tan * tan + y * y)}, cnt);
                            break;
                        case TOT:
                            // A total-only reading is spread evenly as sqrt(t²/3) into x and z,
                            // with the scaled total itself as y; t = 3.0 gives x = z ≈ 1.732.
                            // TOT_RAD packets count as acceleration but fire no event here.
                            x = f.values[0] / 2048;
                            x = (float) Math.sqrt(x * x / 3);
                            fireEvent(ball.getId(), SensorTracker.SensorType.ACCELERATION, new float[]{x, f.values[0] / 2048, x}, cnt);
                            fireEvent(ball.getId(), SensorTracker.SensorType.RAW, Arrays.copyOfRange(f.values, 0, 1), cnt);
                            fireEvent(ball.getId(), SensorTracker.SensorType.TOTAL_ACCELERATION, new float[]{f.values[0] / 2048}, cnt);
                            break;
                    }
                });
            }

            dac.addAll(dma);
            dac.add(0, header.get());
            if (recognizer != null) {
                recognizer.didReceiveData(ball.getId(), dac.toArray(new SensorTracker.SensorPacket[0]));
            } else {
                Log.warn(TAG, "Recognizer not set");
            }

            // Removing the parser lets a later packet with the same shot id start a new shot.
            shots.remove(shot);
            Log.info(TAG, "shot removed, b=" + shot);
        } else {
            Log.info(TAG, "shot incomplete, b=" + shot + ", curPkt=" + pktId);
        }
    }

    /**
     * Publishes one session event whose action name ends in the sensor type. VALUE is the float
     * for one element and a semicolon-joined string for two or three, so {1.0, 2.0} becomes
     * "1.0;2.0"; other lengths get no VALUE. The count serves as both TIME and receive time.
     */
    private void fireEvent(String id, SensorTracker.SensorType type, float[] arr, int count) {
        long time = (long) count;
        Map<String, Object> props = new HashMap<>();
        props.put("com.miletor.shared.equipment.extra.EQUIPMENT", id);
        props.put("com.miletor.shared.equipment.extra.BLE", getBall().getAddress());
        props.put("com.miletor.shared.equipment.extra.TYPE", type);
        switch (arr.length) {
            case 1:
                props.put("com.miletor.shared.equipment.extra.VALUE", arr[0]);
                break;
            case 2:
                props.put("com.miletor.shared.equipment.extra.VALUE", arr[0] + ";" + arr[1]);
                break;
            case 3:
                props.put("com.miletor.shared.equipment.extra.VALUE", arr[0] + ";" + arr[1] + ";" + arr[2]);
                break;
        }
        props.put("com.miletor.shared.equipment.extra.TIME", time);
        props.put("com.miletor.shared.equipment.action.PACKET_RECEIVE_TIME", time);
        eventService.fireEvent(eventService.createEvent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action." + type.toString(), props));
    }

    /**
     * Any of the four acceleration layouts counts as acceleration.
     */
    private static boolean acc(SensorTracker.SensorPacket sensorPacket) {
        return sensorPacket.type.equals(SensorTracker.DataType.TOT) ||
                sensorPacket.type.equals(SensorTracker.DataType.TAN_RAD) ||
                sensorPacket.type.equals(SensorTracker.DataType.TOT_RAD) ||
                sensorPacket.type.equals(SensorTracker.DataType.XYZ);
    }

    private static boolean mag(SensorTracker.SensorPacket sensorPacket) {
        return sensorPacket.type.equals(SensorTracker.DataType.MAG);
    }

    /**
     * Only fingerprint notifications carry shot data. Each starts with a little-endian 4-byte shot
     * id and a signed 2-byte packet id, so a packet needs at least 6 bytes; the whole packet,
     * header included, goes to the parser.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            Log.debug(TAG, "Characteristic is null, ignoring");
            return;
        }

        UUID uuid = characteristic.getUuid();
        if (characteristic.getUuid().equals(SPORTIQ_FINGERPRINT)) {
            byte[] packet = characteristic.getValueAsByteArray();
            ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
            int shot = buffer.getInt();
            int pktId = buffer.getShort();
            parseBytes(packet, shot, pktId);
        } else {
            Log.debug(TAG, "Notification from characteristic " + uuid.toString() + " ignoring");
        }
    }

    private static float[] magCalibrate(float mag[]) {
        float cal[] = new float[3];
        float data[] = new float[3];
        List<Number> calData = calibration.get(SensorTracker.SensorType.MAGNETOMETER);
        if (calData == null) {
            Log.warn(TAG, "Using dummy calibration");
            calData = Arrays.asList((Number) 1.0, 0, 0, 0, 1.0, 0, 0, 0, 1.0, 0, 0, 0);
        }
        //correct data based on offset vector
        data[0] = mag[0] + calData.get(9).floatValue();
        data[1] = mag[1] + calData.get(10).floatValue();
        data[2] = mag[2] + calData.get(11).floatValue();
        //apply the calibration matrix
        cal[0] = data[0] * calData.get(0).floatValue() + data[1] * calData.get(1).floatValue() + data[2] * calData.get(2).floatValue();
        cal[1] = data[0] * calData.get(3).floatValue() + data[1] * calData.get(4).floatValue() + data[2] * calData.get(5).floatValue();
        cal[2] = data[0] * calData.get(6).floatValue() + data[1] * calData.get(7).floatValue() + data[2] * calData.get(8).floatValue();
        return cal;
    }

    /**
     * ACCELERATION has no break, so after storing and running checkCal it falls into the
     * MAGNETOMETER case and stores the same array again under the acceleration key. Other types
     * are logged and ignored.
     */
    @Override
    public void calibrate(SensorTracker.SensorType type, List<Number> arr) {
        switch (type) {
            case ACCELERATION:
                Log.debug(TAG, "Set calibration for " + type);
                calibration.put(type, arr);
                checkCal();
            case MAGNETOMETER:
                Log.debug(TAG, "Set calibration for " + type);
                calibration.put(type, arr);
                break;
            default:
                Log.warn(TAG, "Trying to calibrate non-supported type " + type);
        }
    }

    public void setChannel(Channel channel) {
        this.channel = channel.asByte;
    }

    public void setFrequency(int frequency) {
        this.frequency = (byte) frequency;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Returns the static connectionTimeout, so one setting covers every instance.
     */
    @Override
    public int getTimeoutLimit() {
        return connectionTimeout;
    }
}
