/*
 * Turns Bluetooth LE scan records whose manufacturer bytes match a fixed id into equipment
 * objects. canInstantiate checks those bytes. createEquipment decodes the hardware byte, a signal
 * value, a battery value and a colon-separated id from the first 27 record bytes, runs them
 * through the configured Filter and, on acceptance, asks the BallManager's factory for a ball,
 * first looking up a stored self-test value when a persistence service is set. The nested filters
 * each handle one concern, and CompoundFilter runs them in order until the first one rejects.
 * EventService events and the filter array that CompoundFilter hands to each child let LostFilter
 * read OwnBallFilter's approvals.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.BallManager;
import com.miletor.shared.equipment.hw.ble.BluetoothDevice;
import com.miletor.shared.equipment.hw.ble.BluetoothScanRecord;
import com.miletor.shared.equipment.model.EquipmentResolver;
import com.miletor.shared.model.Equipment;
import com.miletor.shared.model.Player;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventListener;
import com.miletor.shared.services.EventService;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.services.SettingsService;
import com.miletor.shared.util.Log;
import com.miletor.shared.util.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;


public class SportIQTagResolver implements EquipmentResolver {
    /**
     * Every decode step first copies this many bytes from the scan record. Arrays.copyOfRange pads
     * a shorter record with zero bytes, so the fixed offsets below never throw and read 0 past the
     * real data.
     */
    private static final int MAX_PAYLOAD_SIZE = 27;
    private static final String TAG = SportIQTagResolver.class.getSimpleName();
    /**
     * Compared whole with Arrays.equals against the record's manufacturer bytes, so length and
     * order must both match exactly.
     */
    private static final byte[] SPORTIQ_MANUFACTURER_ID = {0x2b, 0x01};
    /**
     * Six pairs of uppercase hex digits with optional colons, followed by anything. Lowercase
     * input does not match.
     */
    private static final Pattern pattern = Pattern.compile("([0-9A-F]{2}):?([0-9A-F]{2}):?([0-9A-F]{2}):?([0-9A-F]{2}):?([0-9A-F]{2}):?([0-9A-F]{2}).*");
    public PersistenceService persistenceService;
    /**
     * Consulted by createEquipment for every decoded record. The no-argument constructor leaves
     * this accepting everything.
     */
    private Filter filter = new NullFilter();

    /**
     * Delegates to the byte-array overload, so the result matches the id that createEquipment
     * derives from the same record.
     */
    public static String getAddress(BluetoothScanRecord btDevice) {
        return getAddress(btDevice.scanRecord);
    }

    /**
     * Builds a 12-digit hex string, msb padded to 4 digits followed by lsb padded to 8, then
     * formats it. Example: lsb 0x44332211 and msb 0x6655 give "665544332211", then
     * "66:55:44:33:22:11". Callers pack the payload bytes little-endian, so the last id byte on
     * air comes first in the text.
     */
    protected static String getMacAddress(int lsb, int msb) {
        StringBuilder mac = new StringBuilder(Integer.toHexString(msb).toUpperCase());
        StringBuilder lsbmsbs = new StringBuilder(Integer.toHexString(lsb).toUpperCase());
        // Padding keeps the leading zeros: msb 0x5 becomes "0005" and not "5", which keeps the
        // total at exactly 12 digits, as the pattern requires.
        for (int i = mac.length(); i < 4; i++) {
            mac.insert(0, "0");
        }
        for (int i = lsbmsbs.length(); i < 8; i++) {
            lsbmsbs.insert(0, "0");
        }
        mac.append(lsbmsbs);
        return getMacAddress(mac.toString());
    }

    /**
     * Only hardware versions 112 and 113 carry a charging byte. For them, payload byte 5 indexes
     * State in declaration order, and indices 1 to 4 (TRICKLE, FAST_VOLTAGE, FAST_CURRENT,
     * CHARGED) count as charging. Every other version, and any index of 8 or more, yields false.
     */
    private static boolean isCharging(BluetoothScanRecord btDevice, int hwVersion) {
        if (Arrays.asList(112, 113).contains(hwVersion)) {
            byte[] payload = Arrays.copyOfRange(btDevice.scanRecord, 0, MAX_PAYLOAD_SIZE);
            BatteryChargingFilter.ChargingStatus.State[] states = BatteryChargingFilter.ChargingStatus.State.values();
            // The index is masked to 0..255, so it can never be negative, and only the upper bound
            // needs checking.
            int statusIndex = payload[5] & 0xff;
            if (statusIndex >= states.length) {
                return false;
            }
            BatteryChargingFilter.ChargingStatus.State status = states[statusIndex];
            switch (status) {
                case FAST_CURRENT:
                case FAST_VOLTAGE:
                case TRICKLE:
                case CHARGED:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * The input must start with six uppercase hex pairs. matches() has to run before group() can
     * be read. Its boolean is not consulted, so a string that does not match makes group() throw
     * IllegalStateException. Extra characters after the twelfth digit are dropped.
     */
    protected static String getMacAddress(String unformatted) {
        Log.debug(TAG, "getMacAddress for " + unformatted);
        Matcher matcher = pattern.matcher(unformatted);
        matcher.matches();
        String mac = matcher.group(1) + ":" + matcher.group(2) + ":" + matcher.group(3) + ":"
                + matcher.group(4) + ":" + matcher.group(5) + ":" + matcher.group(6);
        return mac;
    }

    /**
     * Decides purely on manufacturer bytes. Nothing in the payload is inspected here.
     */
    @Override
    public boolean canInstantiate(BluetoothScanRecord btDevice) {
        byte[] mfg = btDevice.getManufacturer();
        boolean got = Arrays.equals(SPORTIQ_MANUFACTURER_ID, mfg);
        if (got) {
            Log.debug(TAG, "Got: " + AbstractBallModeDelegate.bytesToHex(mfg));
        }
        return got;
    }

    /**
     * Layout depends on payload byte 2 (hardware). For ST010/ST011/ST012 it is signal byte 3, id
     * bytes 4 to 9 and battery byte 11 masked to 7 bits. For other versions it is battery bytes 3
     * to 4 little-endian, id bytes 6 to 11 and signal byte 13. Returns whether the filter
     * accepted. The ball itself may reach ballManager later, from the persistence callback.
     */
    @Override
    public boolean createEquipment(BluetoothScanRecord scanRecord, BallManager ballManager) {
        String id = scanRecord.device.getAddress();
        byte[] payload = Arrays.copyOfRange(scanRecord.scanRecord, 0, MAX_PAYLOAD_SIZE);
        String mac;
        int battery;
        int signal;
        Log.debug(TAG, "processing with id: " + id + " device: " + scanRecord.device + " on thread " + Thread.currentThread().getId() + " manufacturer: " + AbstractBallModeDelegate.bytesToHex(scanRecord.getManufacturer()) + " payload: " + AbstractBallModeDelegate.bytesToHex(payload));
        // The raw unsigned byte, not the HardwareVersion object, is what filters and the ball
        // factory receive.
        int hardware = (int) (payload[2] & 0xff);
        HardwareVersion hardwareVersion = new HardwareVersion(hardware);


        if (hardwareVersion.isST010() || hardwareVersion.isST011() || hardwareVersion.isST012()) {
            signal = (int) (payload[3] & 0xff);
            // Masking with 0x7f drops the top bit, so this battery value is 0 to 127.
            battery = (int) (payload[11] & 0x7f);
            mac = getMacAddress(
                    (payload[7] & 0xff) << 24 | (payload[6] & 0xff) << 16 | (payload[5] & 0xff) << 8 | payload[4] & 0xff,
                    ((payload[9] & 0xff) << 8) | payload[8] & 0xff
            );
        } else {
            // Little-endian 16-bit value: bytes 0x40, 0x00 give 64, and bytes 0x88, 0x00 give 136.
            battery = (int) (payload[3] & 0xff) | (payload[4] & 0xff) << 8;
            // Values up to 100 pass unchanged. Larger ones are scaled: 136 becomes
            // Math.round(99.63), which is 100.
            if (battery > 100) {
                battery = (int) Math.round(battery * 0.7326007326);
            }
            // This layout has no dedicated byte at 3. In this branch, filters that re-read payload
            // byte 3 get the low battery byte.
            signal = (int) (payload[13] & 0xff);
            mac = getMacAddress(
                    (payload[9] & 0xff) << 24 | (payload[8] & 0xff) << 16 | (payload[7] & 0xff) << 8 | payload[6] & 0xff,
                    ((payload[11] & 0xff) << 8) | payload[10] & 0xff
            );
        }
        Log.debug(TAG, "processing with id: " + id + " device: " + scanRecord.device + " on thread " + Thread.currentThread().getId() + " manufacturer: " + AbstractBallModeDelegate.bytesToHex(scanRecord.getManufacturer()) + ", battery: " + battery);

        // The decoded signal goes in the third argument slot. FirmwareFilter names that slot
        // firmwareVersion and compares it against required versions.
        if (filter.filter(scanRecord, hardware, signal, mac, battery)) {
            // Copies for the lambda below. battery is reassigned above, so it is not effectively
            // final and cannot be captured directly.
            int signalStrength = signal;
            String macAddress = mac;
            int batteryLevel = battery;
            if (persistenceService != null) {
                PersistenceService.Callback callback = list -> {
                    // Default self-test value, used when no stored Equipment exists or the stored
                    // one has no self-test value. Only the first result of the lookup is read.
                    int selfTest = 32768;
                    if (!list.isEmpty()) {
                        Equipment e = (Equipment) list.get(0);
                        if (!(e == null || e.getSelfTest() == null)) {
                            selfTest = e.getSelfTest();
                        }
                    }
                    com.miletor.shared.equipment.model.Equipment ball = ballManager.getBallFactory().getBall(scanRecord.device, hardware, signalStrength, macAddress, selfTest, batteryLevel, scanRecord.rssi);
                    ballManager.foundEquipment(ball);
                };
                // The lookup key is the decoded colon-separated id, not the Bluetooth address of
                // the record.
                persistenceService.get(mac, Equipment.class, callback);

            } else {
                // Without persistence the ball is built at once, with the same default self-test
                // value the callback falls back to.
                com.miletor.shared.equipment.model.Equipment ball = ballManager.getBallFactory().getBall(scanRecord.device, hardware, signal, mac, 32768, battery, scanRecord.rssi);
                ballManager.foundEquipment(ball);
            }
            return true;
        }
        return false;
    }

    /**
     * Repeats createEquipment's id decoding for a raw record. The offsets in both places must stay
     * in step, or the two methods produce different ids for the same ball.
     */
    public static String getAddress(byte[] payload) {
        payload = Arrays.copyOfRange(payload, 0, MAX_PAYLOAD_SIZE);
        int hardware = (int) (payload[2] & 0xff);
        HardwareVersion hardwareVersion = new HardwareVersion(hardware);
        String mac;
        if (hardwareVersion.isST010() || hardwareVersion.isST011() || hardwareVersion.isST012()) {
            mac = getMacAddress(
                    (payload[7] & 0xff) << 24 | (payload[6] & 0xff) << 16 | (payload[5] & 0xff) << 8 | payload[4] & 0xff,
                    ((payload[9] & 0xff) << 8) | payload[8] & 0xff
            );
        } else {
            mac = getMacAddress(
                    (payload[9] & 0xff) << 24 | (payload[8] & 0xff) << 16 | (payload[7] & 0xff) << 8 | payload[6] & 0xff,
                    ((payload[11] & 0xff) << 8) | payload[10] & 0xff
            );
        }
        return mac;
    }

    @Override
    public void startLookingForEquipment() {

    }

    /**
     * Only the five-argument check is abstract. The shorter overloads default to accepting, and
     * the four-argument one delegates to the three-argument one, so overriding the three-argument
     * form also governs the four-argument path.
     */
    public interface Filter {
        boolean filter(BluetoothScanRecord btDevice, int hardwareVersion, int signal, String macAddress, int battery);

        default boolean filter(String id, String macAddress, int rssi) {
            return true;
        }

        default boolean filter(String id, String macAddress, int rssi, int battery) {
            return filter(id, macAddress, rssi);
        }

        /**
         * Default ignores the array. CompoundFilter calls this from its constructor with its full
         * filter array, so siblings can find each other, as LostFilter does.
         */
        default void setFilters(Filter[] filters) {

        }
    }

    /**
     * Inner class, so each instance is tied to its resolver. It accepts every record.
     */
    class NullFilter implements Filter {
        @Override
        public boolean filter(BluetoothScanRecord btDevice, int hardwareVersion, int signal, String macAddress, int battery) {
            return true;
        }
    }

    public SportIQTagResolver() {
    }

    /**
     * Drops records whose reported RSSI is below the threshold and accepts all others.
     */
    public SportIQTagResolver(int rssi) {
        this.filter = new RssiFilter(rssi);
    }

    /**
     * Typically a CompoundFilter. A null filter makes createEquipment throw on the first record.
     */
    public SportIQTagResolver(Filter filter) {
        this.filter = filter;
    }

    /**
     * Rejects on both short overloads. A CompoundFilter holding this filter therefore always
     * rejects through its three-argument path.
     */
    public static class ManufacturerFilter implements Filter {
        final byte[] MANUFACTURER_ID;

        /**
         * Keeps a reference to the resolver's static array, not a copy.
         */
        public ManufacturerFilter() {
            this.MANUFACTURER_ID = SportIQTagResolver.SPORTIQ_MANUFACTURER_ID;
        }

        public ManufacturerFilter(byte[] MANUFACTURER_ID) {
            this.MANUFACTURER_ID = MANUFACTURER_ID;
        }

        @Override
        public boolean filter(String id, String macAddress, int rssi) {
            return false;
        }

        @Override
        public boolean filter(String id, String macAddress, int rssi, int battery) {
            return false;
        }

        /**
         * Compares the record's manufacturer bytes with the configured id. The decoded values are
         * ignored.
         */
        @Override
        public boolean filter(BluetoothScanRecord btDevice, int hardwareVersion, int signal, String macAddress, int battery) {
            byte[] mfg = btDevice.getManufacturer();
            boolean match = Arrays.equals(MANUFACTURER_ID, mfg);
            Log.debug(TAG, "ManufacturerFilter match: " + match);
            return match;
        }
    }

    /**
     * Compares the record's own RSSI, not the decoded signal byte. Equal to the threshold passes:
     * with a threshold of -80, -80 is accepted and -85 is rejected. Extends Observable so
     * subclasses such as OwnBallFilter can notify observers.
     */
    static class RssiFilter extends Observable implements Filter {
        private final int rssi;

        public RssiFilter(int rssi) {
            this.rssi = rssi;
        }

        @Override
        public boolean filter(BluetoothScanRecord btDevice, int hardwareVersion, int signal, String macAddress, int battery) {
            return this.filter(btDevice.device.getAddress(), macAddress, btDevice.rssi);
        }

        @Override
        public boolean filter(String id, String macAddress, int rssi) {
            if (rssi < this.rssi) {
                Log.debug(TAG, "Rejecting tag based on RSSI (" + rssi + " < " + this.rssi);
                return false;
            }
            return true;
        }
    }

    /**
     * Tracks charging progress per decoded id for hardware 112 and 113 and fires a notification
     * event when a ball's status or level changes. It never rejects a record. Observers are told
     * of changes after each processed record.
     */
    public static class BatteryChargingFilter extends Observable implements Filter {

        interface BallNameDelegate {
            default String getBallName(String address) {
                if (address == null)
                    return "null";

                // First five characters of the id: "66:55:44:33:22:11" gives "66:55". The id must
                // have at least five characters.
                return address.substring(0, 5);
            }
        }

        BallNameDelegate delegate = new BallNameDelegate() {
        };

        /**
         * Status indices 0 and 4, which are NO_CHARGER and CHARGED in State's declaration order.
         */
        private static final List<Integer> FINISHED_STATES = Arrays.asList(0, 4);
        public static final String BATTERY_CHARGING_CATEGORY = "BATTERY_CHARGING";

        EventService eventService;

        public void setEventService(EventService eventService) {
            this.eventService = eventService;
        }

        /**
         * One entry per ball in balls. status and state always describe the same index, and id
         * stays fixed for the entry's lifetime.
         */
        static class ChargingStatus extends Observable {
            private final String id;
            String ball;

            private final String address;

            private Integer status;
            State state;
            Integer level;

            String ballName;

            enum State {NO_CHARGER, TRICKLE, FAST_VOLTAGE, FAST_CURRENT, CHARGED, LDO, TIMER_EXPIRED, NO_BATTERY}

            public ChargingStatus(String ball, String address, Integer status, Integer level, BallNameDelegate delegate) {
                // A random suffix gives each new entry a distinct event id, while later updates to
                // the same entry reuse it.
                this.id = ball + Math.random();
                this.ball = ball;
                this.address = address;
                this.status = status;
                // Throws for an out-of-range status. filter checks the range before it constructs
                // an entry.
                this.state = State.values()[status];
                this.level = level;
                this.ballName = delegate.getBallName(ball);
            }
        }

        List<Integer> supportedHwVersions = Arrays.asList(112, 113);
        /**
         * Keyed by decoded id. Every read and write happens under this map's monitor.
         */
        Map<String, ChargingStatus> balls = new HashMap<String, ChargingStatus>();
        /**
         * The entry touched by the most recent filter call, or null when that record created
         * nothing. sendNotification reports from it.
         */
        private ChargingStatus lastStatus;

        /**
         * Removes entries whose status is 0 or 4. Observers are notified even when nothing was
         * removed, because setChanged runs unconditionally.
         */
        public void clearFinishedBalls() {
            synchronized (balls) {
                List<ChargingStatus> finished = balls.values().stream().filter(i -> FINISHED_STATES.contains(i.status)).collect(Collectors.toList());
                finished.forEach(status -> {
                    balls.remove(status.ball);
                });
                setChanged();
            }
            // Runs outside the lock, so observers don't execute while balls is held.
            notifyObservers();
        }

        @Override
        public boolean filter(BluetoothScanRecord btDevice, int hardwareVersion, int signal, String macAddress, int battery) {
            // Unsupported hardware passes untouched. Returning true keeps later filters in a
            // CompoundFilter running.
            if (!supportedHwVersions.contains(hardwareVersion)) {
                Log.debug(TAG, "Ignoring hw " + hardwareVersion + " because not in " + Arrays.toString(supportedHwVersions.toArray()));
                return true;
            }

            // Payload byte 3 is used as the level here. For non-ST010/11/12 layouts that byte is
            // the low battery byte from createEquipment.
            byte[] payload = Arrays.copyOfRange(btDevice.scanRecord, 0, MAX_PAYLOAD_SIZE);
            int signalStrength = (int) (payload[3] & 0xff);
            int mStatus = (int) (payload[5] & 0xff);
            // Rejects indices that State cannot represent before any entry is created.
            if (mStatus >= ChargingStatus.State.values().length) {
                Log.debug(TAG, "BatteryChargingFilter: ignoring unknown status " + mStatus);
                return true;
            }

            Log.debug(TAG, "BatteryChargingFilter: status " + mStatus + ", level: " + battery + " => " + signalStrength);
            synchronized (balls) {
                ChargingStatus cStatus = balls.get(macAddress);

                // An unknown ball reporting status 0 is not tracked, so a ball seen only without a
                // charger never triggers a notification.
                if (cStatus == null) {
                    if (mStatus != 0) {
                        cStatus = new ChargingStatus(macAddress, btDevice.device.getAddress(), mStatus, signalStrength, delegate);
                        balls.put(macAddress, cStatus);
                        setChanged();
                    }
                }

                // A fresh entry already equals the record, so it adds no second change. A known
                // entry changes only when status or level differs. Unboxing makes both comparisons
                // numeric.
                if (cStatus != null) {
                    if (!(cStatus.status == mStatus && cStatus.level == signalStrength)) {

                        cStatus.status = mStatus;
                        cStatus.state = ChargingStatus.State.values()[mStatus];
                        cStatus.level = signalStrength;

                        balls.put(macAddress, cStatus);
                        setChanged();
                    }
                }
                // Set even when cStatus is null, which makes sendNotification a no-op for that
                // record.
                lastStatus = cStatus;
            }
            // Example: an unknown ball with status 2 and byte 3 equal to 80 gets a FAST_VOLTAGE
            // entry and one notification. An identical next record sends nothing. A next record
            // with 81 sends again. A later status 0 sends with charging false.
            if (hasChanged()) {
                boolean charging = mStatus != 0;
                sendNotification(btDevice.rssi, charging, signalStrength);
            }
            // notifyObservers reaches observers only when a change is flagged, and it clears the
            // flag, so the next record starts unchanged.
            notifyObservers();
            return true;
        }

        /**
         * Nothing is sent without an event service. rssi, charging and the battery extra come from
         * the current record, while id, state, name and level come from the ball of that record.
         * Example: state CHARGED gives the alert "ballmanager_charging_charged" and parameters
         * such as "66:55;80".
         */
        protected void sendNotification(int rssi, boolean charging, int signalStrength) {
            if (eventService == null) {
                return;
            }
            // Reads the field once, so a null check and the reads that follow see the same entry.
            ChargingStatus status = lastStatus;
            if (status == null) {
                return;
            }
            Map params = new HashMap();
            params.put("com.miletor.shared.services.extra.EVENT_ID", status.id);
            params.put("com.miletor.shared.services.extra.ALERT", "ballmanager_charging_" + status.state.toString().toLowerCase());
            params.put("com.miletor.shared.services.extra.PRIORITY", 4);
            params.put("com.miletor.shared.services.extra.CHANNEL_ID", "siq-user-interaction-background-only");
            params.put("com.miletor.shared.services.extra.TIME_OUT", 10000);
            String args = status.ballName + ";" + status.level;
            params.put("com.miletor.shared.services.extra.ALERT_PARAMS", args);
            params.put("com.miletor.shared.services.extra.CATEGORY", BATTERY_CHARGING_CATEGORY);
            params.put("com.miletor.shared.services.extra.VIBRATE", true);

            params.put("com.miletor.shared.equipment.extra.EQUIPMENT", status.ball);
            params.put("com.miletor.shared.equipment.extra.BLE", status.address);
            params.put("com.miletor.shared.equipment.extra.CHARGING", charging);
            params.put("com.miletor.shared.equipment.extra.RSSI", rssi);
            params.put("com.miletor.shared.equipment.extra.BATTERY", signalStrength);
            Event event = eventService.createEvent("com.miletor.shared.equipment.category.DISCOVERY", "com.miletor.shared.services.action.NOTIFY", params);

            eventService.fireEvent(event);
        }
    }

    /**
     * Stores a location for each decoded id through the delegate, at most once a minute and only
     * while a location is known, and fires an advertisement event for every record the delegate
     * allows. It accepts every record.
     */
    public static class FindMyBallFilter implements Filter, EventListener {
        private static final String TAG = FindMyBallFilter.class.getSimpleName();
        Delegate delegate;
        EventService eventService;

        /**
         * store receives the battery value in its last slot.
         */
        public interface Delegate {
            void store(String id, Double latitude, Double longitude, Integer signalStrength);

            default boolean canAdvertise(String id) {
                return true;
            }
            ;
        }

        public FindMyBallFilter() {

        }

        @Override
        public boolean filter(BluetoothScanRecord btDevice, int hardwareVersion, int signal, String macAddress, int battery) {
            String ble = btDevice.device.getAddress();
            int rssi = btDevice.rssi;
            boolean charging = isCharging(btDevice, hardwareVersion);
            Long now = System.currentTimeMillis();

            // The cache maps id to the time of the last store. A missing entry means the ball has
            // never been stored.
            Object o = cache.get(macAddress);
            if (o != null) {
                long last = (long) o;
                long difference = now - last;
                // Example: stored at t=0, then seen at t=30s, gives no store. Seen at t=61s, it
                // stores again and resets the time. Without a location the time is not reset, so
                // each later record retries.
                if (difference > 60 * 1000) {
                    //update map
                    if (delegate != null && latitude != null && longitude != null) {
                        cache.put(macAddress, now);
                        delegate.store(macAddress, latitude, longitude, battery);
                    }
                }
            } else {
                // A first sighting without a location caches nothing, so the next record tries
                // again.
                if (delegate != null && latitude != null && longitude != null) {
                    cache.put(macAddress, now);
                    delegate.store(macAddress, latitude, longitude, battery);
                } else {
                    Log.debug(TAG, "delegate: " + delegate + ", latitude: " + latitude + ", longitude: " + longitude);
                }
            }

            // Fired on every accepted record and not throttled like store. Both an event service
            // and a delegate are required.
            if (eventService != null && delegate != null && delegate.canAdvertise(macAddress)) {
                Map<String, Object> params = new HashMap<>();
                params.put("com.miletor.shared.equipment.extra.EQUIPMENT", macAddress);
                params.put("com.miletor.shared.equipment.extra.BLE", ble);
                params.put("com.miletor.shared.equipment.extra.BATTERY", battery);
                params.put("com.miletor.shared.equipment.extra.CHARGING", charging);
                params.put("com.miletor.shared.equipment.extra.RSSI", rssi);

                Event event = eventService.createEvent("com.miletor.shared.equipment.category.DISCOVERY", "com.miletor.shared.equipment.action.EQUIPMENT_ADV", params);
                eventService.fireEvent(event);
            }

            return true;
        }

        final int MAX_ENTRIES = 100;

        /**
         * Access-ordered, capped at 100 ids. cache.get also counts as access, so the ids seen
         * least recently are evicted first once a 101st arrives.
         */
        Map cache = new LinkedHashMap(MAX_ENTRIES + 1, .75F, true) {
            public boolean removeEldestEntry(Map.Entry eldest) {
                return size() > MAX_ENTRIES;
            }
        };

        /**
         * Filled by LOCATION_UPDATED events. Both stay null until the first one arrives, and an
         * event missing either value sets it back to null.
         */
        Double latitude = null;
        Double longitude = null;


        /**
         * Null for any category other than location events.
         */
        @Override
        public List<String> getActions(String category) {
            switch (category) {
                case "com.miletor.shared.services.category.LOCATION_EVENT":
                    return Arrays.asList("com.miletor.shared.services.action.LOCATION_UPDATED");
            }
            return null;
        }

        @Override
        public List<String> getEventTypes() {
            return Arrays.asList("com.miletor.shared.services.category.LOCATION_EVENT");
        }

        /**
         * Values are cast to Double. A non-Double value throws ClassCastException.
         */
        @Override
        public void onEvent(Event event) {
            switch (event.getAction()) {
                case "com.miletor.shared.services.action.LOCATION_UPDATED":
                    longitude = (Double) event.getValue("com.miletor.shared.services.extra.LONGITUDE");
                    latitude = (Double) event.getValue("com.miletor.shared.services.extra.LATITUDE");
                    break;
            }
        }

        /**
         * Only passing null unregisters from the current service. A non-null service is registered
         * before the field is replaced.
         */
        public void setEventService(EventService eventService) {
            if (eventService == null && this.eventService != null) {
                this.eventService.unregisterEventListener(this);
            } else if (eventService != null) {
                eventService.registerEventListener(this);
            }

            this.eventService = eventService;
        }

        @Override
        public Priority getPriority() {
            return Priority.BACKGROUND;
        }

        public void setDelegate(Delegate delegate) {
            this.delegate = delegate;
        }
    }

    /**
     * Decides whether a ball may be used. Until an own ball is saved, the first ball within the
     * RSSI threshold becomes it. After that, other balls go through a timed authorization: a
     * PENDING entry plus a notification event, and a caller answering through authorize. Session
     * and disconnect events adjust this. LostFilter reads approvedBalls.
     */
    public static class OwnBallFilter extends RssiFilter implements EventListener {

        private static final String TAG = OwnBallFilter.class.getSimpleName();

        public static final String OWN_BALL_ID_SETTING_KEY = "equipmentConfig.ownBallId";
        public static final String OWN_BALL_SETTING_KEY = "equipmentConfig.ownBall";
        private static final String ACTION_SESSION_ENDED = "com.miletor.basketball.action.SESSION_ENDED";
        private static final String ACTION_SESSION_STARTED = "com.miletor.basketball.action.SESSION_STARTED";
        /**
         * Category-to-actions map returned by getActions and getEventTypes. Unmodifiable after the
         * static block.
         */
        private static final Map<String, List<String>> ACTIONS;
        private static final String SESSION_EVENT = "com.miletor.basketball.category.SESSION_EVENT";

        EventService eventService;
        PersistenceService persistenceService;
        public static final String OWN_BALL_CATEGORY = "OWN_BALL_CATEGORY";
        /**
         * While false, recorded disconnect reasons are ignored by filter.
         */
        private boolean hasSessionStarted = false;

        SettingsService settingsService;

        static {
            Map map = new HashMap();
            map.put("com.miletor.shared.equipment.category.DISCOVERY", Arrays.asList("com.miletor.shared.equipment.action.EQUIPMENT_LOST"));
            map.put("com.miletor.shared.equipment.category.SESSION", Arrays.asList("com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED"));
            map.put(SESSION_EVENT, Arrays.asList(ACTION_SESSION_STARTED, ACTION_SESSION_ENDED));
            ACTIONS = Collections.unmodifiableMap(map);
        }

        /**
         * Authorization per decoded id. Entries expire ten seconds after their timestamp. They are
         * added by filter and authorize and removed on EQUIPMENT_LOST.
         */
        Map<String, Auth> approvedBalls = new HashMap<>();
        /**
         * Decoded id to the reason code of its first disconnect since the last session start.
         */
        private final Map<String, Integer> disconnectedBalls = new HashMap<>();

        @Override
        public void onEvent(Event event) {
            switch (event.getAction()) {
                // A new session forgets all earlier disconnect reasons.
                case ACTION_SESSION_STARTED:
                    hasSessionStarted = true;
                    disconnectedBalls.clear();
                    break;
                case ACTION_SESSION_ENDED:
                    hasSessionStarted = false;
                    break;

                // Drops the ball's authorization, so the next sighting must be authorized again.
                case "com.miletor.shared.equipment.action.EQUIPMENT_LOST":
                    approvedBalls.remove(event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT").toString());
                    setChanged();
                    notifyObservers();
                    break;

                case "com.miletor.shared.equipment.action.EQUIPMENT_NEGOTIATING":
                    String ballId = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT").toString();
                    disconnectedBalls.remove(ballId);
                    Log.debug(TAG, "Ball " + ballId + " removed from disconnected balls due to " + event.getAction());
                    break;

                // The VALUE extra must be an Integer. Only the first reason per ball is kept until
                // the session restarts or the entry is removed.
                case "com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED":
                    ballId = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT").toString();
                    int reason = (int) event.getValue("com.miletor.shared.equipment.extra.VALUE");
                    Log.debug(TAG, "Ball " + ballId + " disconnected because of " + reason);
                    if (!this.disconnectedBalls.containsKey(ballId)) {
                        Log.debug(TAG, "Ball " + ballId + " not found in disconnected balls, adding with code: " + reason);
                        disconnectedBalls.put(ballId, reason);
                    } else {
                        Log.debug(TAG, "Ball " + ballId + " found in disconnected balls with code: " + disconnectedBalls.get(ballId));
                    }

                    // A non-zero reason restarts the auth's ten-second window, keeping an approved
                    // ball approved across the disconnect.
                    if (reason != 0) {
                        Auth auth = approvedBalls.get(ballId);
                        if (auth != null) {
                            Log.debug(TAG, "Updating auth timestamp for " + ballId);
                            auth.timestamp = System.currentTimeMillis();
                            setChanged();
                            notifyObservers();
                        } else {
                            Log.debug(TAG, "No auth found for " + ballId);
                        }
                    }
                    break;
            }
        }

        /**
         * Every check below requires validity. Once ten seconds have passed, filter treats the
         * ball as if no auth existed.
         */
        public static class Auth {
            private long timestamp;
            private Result result;

            public enum Result {ACCEPTED, DENIED, PENDING, PASSED}

            public Auth(Result result) {
                this.result = result;
                this.timestamp = System.currentTimeMillis();
            }

            /**
             * Example: created at t, still valid at t+9.9s, invalid from t+10s.
             */
            public boolean isValid() {
                return System.currentTimeMillis() - timestamp < 10 * 1000;
            }

            public boolean isAuthorized() {
                return isValid() && result == Result.ACCEPTED;
            }

            public boolean isPending() {
                return isValid() && result == Result.PENDING;
            }

            public boolean hasPassed() {
                return isValid() && result == Result.PASSED;
            }
        }

        public OwnBallFilter(int rssi) {
            super(rssi);
        }

        /**
         * Registers immediately. The service must be non-null.
         */
        public void setEventService(EventService eventService) {
            this.eventService = eventService;
            eventService.registerEventListener(this);
        }

        public EventService getEventService() {
            return eventService;
        }

        /**
         * Adds the charging flag and continues with the record's Bluetooth address and RSSI.
         */
        @Override
        public boolean filter(BluetoothScanRecord btDevice, int hardwareVersion, int signal, String macAddress, int battery) {
            boolean charging = isCharging(btDevice, hardwareVersion);
            return filter(btDevice.device.getAddress(), macAddress, btDevice.rssi, battery, charging);
        }

        /**
         * Order matters. An own ball, or a ball disconnected with a non-zero reason during a
         * session, is accepted first. Then a valid PASSED auth accepts, PENDING rejects, ACCEPTED
         * turns into PASSED and applies the RSSI check, and any other valid result rejects. With
         * no valid auth, a ball in range gets a PENDING entry and a notification, and is rejected
         * for now.
         */
        public boolean filter(String address, String ballIndentifier, int rssi, int battery, boolean charging) {

            // The settings service must be set before the first record.
            Object ownBallIds = this.settingsService.settingForPreferenceKey(OWN_BALL_ID_SETTING_KEY);
            Object ownBallAddress = this.settingsService.settingForPreferenceKey(OWN_BALL_SETTING_KEY);
            if (ownBallIds != null) {
                Log.debug(TAG, "Found own ball id: " + ownBallIds + ", addr: " + ownBallAddress);
                Collection ballIds;
                // A single stored value is wrapped, so contains works either way. Values stored by
                // this filter are sets.
                if (ownBallIds instanceof Collection) ballIds = (Collection) ownBallIds;
                else ballIds = Arrays.asList(ownBallIds);

                Log.debug(TAG, disconnectedBalls.size() + " balls in disconnected balls");
                if (this.disconnectedBalls.containsKey(ballIndentifier)) {
                    Log.debug(TAG, "Ball " + ballIndentifier + " found in disconnected balls with code: " + disconnectedBalls.get(ballIndentifier));
                }
                // Outside a session, reasons are discarded, so own balls match by id alone. Inside
                // one, an own ball recorded with reason 0 falls through to the auth checks.
                Integer reason = disconnectedBalls.get(ballIndentifier);
                if (this.hasSessionStarted == false) {
                    reason = null;
                }

                // The ball was found, the id is in the saved list of ids and it wasn't disconnected
                if (reason == null && ballIds.contains(ballIndentifier)) {
                    Log.debug(TAG, "Own ball id " + ownBallIds + " matches found id: " + ballIndentifier);
                    return true;
                } else if (reason == null || Integer.valueOf(0).equals(reason)) {
                    // Do nothing
                } else {
                    // Previously disconnected with a non-zero code, so accept reconnection
                    Log.debug(TAG, "Ball id " + ballIndentifier + " was previously disconnected with code: " + reason);
                    return true;
                }

                Auth auth = approvedBalls.get(ballIndentifier);
                if (auth != null && auth.hasPassed()) {
                    return true;
                }

                if (auth != null && auth.isPending()) {
                    Log.debug(TAG, "Waiting for auth for: " + ballIndentifier);
                    return false;
                }

                if (auth != null && auth.isValid() && auth.isAuthorized()) {
                    Log.debug(TAG, "Found auth for: " + ballIndentifier);
                    this.disconnectedBalls.remove(ballIndentifier);
                    // Only the result changes. The original timestamp stays, so PASSED lasts for
                    // the rest of the same ten-second window.
                    approvedBalls.get(ballIndentifier).result = Auth.Result.PASSED;
                    setChanged();
                    notifyObservers();
                    return super.filter(address, ballIndentifier, rssi);
                }

                if (auth != null && auth.isValid()) {
                    Log.debug(TAG, "Found rejected auth for: " + ballIndentifier);
                    return false;
                }

                // Balls below the RSSI threshold get no auth entry or notification. The method
                // returns false either way.
                if (super.filter(address, ballIndentifier, rssi)) {
                    // Send Notification
                    Log.debug(TAG, "Requesting auth for: " + ballIndentifier);
                    approvedBalls.put(ballIndentifier, new Auth(Auth.Result.PENDING));
                    setChanged();
                    Map params = new HashMap();
                    params.put("com.miletor.shared.services.extra.EVENT_ID", ballIndentifier);
                    params.put("com.miletor.shared.services.extra.TITLE", "ballmanager_connect");
                    params.put("com.miletor.shared.services.extra.ALERT", "ballmanager_not_your_ball");
                    params.put("com.miletor.shared.services.extra.PRIORITY", 4);
                    params.put("com.miletor.shared.services.extra.CHANNEL_ID", "siq-user-interaction-background-only");
                    params.put("com.miletor.shared.services.extra.TIME_OUT", 10000);
                    // The notification shows the first five characters of the id, so the id needs
                    // at least five.
                    String ballName = ballIndentifier.substring(0, 5);
                    params.put("com.miletor.shared.services.extra.ALERT_PARAMS", ballName);
                    params.put("com.miletor.shared.services.extra.CATEGORY", OWN_BALL_CATEGORY);
                    params.put("com.miletor.shared.services.extra.VIBRATE", true);

                    params.put("com.miletor.shared.equipment.extra.EQUIPMENT", ballIndentifier);
                    params.put("com.miletor.shared.equipment.extra.BLE", address);
                    params.put("com.miletor.shared.equipment.extra.CHARGING", charging);
                    params.put("com.miletor.shared.equipment.extra.RSSI", rssi);
                    params.put("com.miletor.shared.equipment.extra.BATTERY", battery);
                    Event event = eventService.createEvent("com.miletor.shared.equipment.category.DISCOVERY", "com.miletor.shared.services.action.NOTIFY", params);

                    eventService.fireEvent(event);

                    // Reports the new PENDING entry flagged above. This branch still returns
                    // false.
                    notifyObservers();
                }
            } else if (super.filter(address, ballIndentifier, rssi)) {
                // Store the value
                Log.debug(TAG, "Storing new ball id: " + ballIndentifier);
                // Saves both address and id as one-element sets, so later calls take the own-ball
                // branch.
                this.settingsService.setPreferenceKey(OWN_BALL_SETTING_KEY, new HashSet(Arrays.asList(address)));
                this.settingsService.setPreferenceKey(OWN_BALL_ID_SETTING_KEY, new HashSet(Arrays.asList(ballIndentifier)));

                if (persistenceService != null) {
                    Player player = persistenceService.getCurrentPlayer();

                    persistenceService.get(ballIndentifier, Equipment.class, list -> {
                        if (!list.isEmpty() && player != null) {
                            Equipment equipment = (Equipment) list.get(0);
                            // True when the stored name is null or is contained in the id.
                            // Example: name "66:55" with id "66:55:44:33:22:11" is renamed to the
                            // localized label. A name such as "Court" is kept.
                            boolean equipmentDoesNotContainName = !(equipment.getName() != null && !ballIndentifier.contains(equipment.getName()));
                            if (equipmentDoesNotContainName) {
                                equipment.setName(Resource.localize("ballmanager_my_ball", player.getName()));
                                persistenceService.store(equipment);
                            } else {
                                Log.debug(TAG, "Name is already set " + equipment.getName() + " id: " + ballIndentifier);
                            }
                        }
                    });
                }

                return true;
            }
            return false;
        }

        /**
         * Replaces any earlier entry. The Auth's ten-second window runs from its construction, not
         * from this call.
         */
        public void authorize(String id, Auth auth) {
            approvedBalls.put(id, auth);
        }

        @Override
        public List<String> getActions(String category) {
            return ACTIONS.get(category);
        }

        /**
         * Returns the live map itself. LostFilter reads it.
         */
        public Map<String, Auth> getApprovedBalls() {
            return approvedBalls;
        }

        public SettingsService getSettingsService() {
            return settingsService;
        }

        public void setSettingsService(SettingsService settingsService) {
            this.settingsService = settingsService;
        }

        @Override
        public List<String> getEventTypes() {
            // A fresh list on every call.
            return new ArrayList<>(ACTIONS.keySet());
        }

        @Override
        public Priority getPriority() {
            return Priority.DEFAULT;
        }

    }

    /**
     * Rejects balls whose firmware is below the required version when the app offers a new enough
     * version, fires a NOTIFY event for each such record and remembers the ball. Hardware versions
     * not registered through addBallType are always rejected.
     */
    public static class FirmwareFilter implements Filter {
        public static final String FIRMWARE_TOO_OLD_CATEGORY = "FIRMWARE_TOO_OLD_CATEGORY";
        Set<Integer> hardwareVersions = new HashSet<>();
        Map<Integer, Integer> minVersions = new HashMap<>();
        String manufacturer;
        String model;

        Map<Integer, Integer> availableVersions = new HashMap<>();
        /**
         * Per hardware version: lowercase manufacturer, then model key, "*" or "!"+model, then
         * version.
         */
        Map<Integer, Map<String, Map<String, Number>>> firmwareVersions = new HashMap<>();
        EventService eventService;
        /**
         * Balls currently rejected for old firmware, keyed by decoded id. An entry is removed as
         * soon as a record for that ball passes.
         */
        public Map<String, com.miletor.shared.equipment.hw.ble.BluetoothDevice> ballsRequiringFWUpdate = new HashMap<>();
        public Map<String, Integer> ballsRequiringFWUpdateHWVersion = new HashMap<>();

        public FirmwareFilter(String manufacturer, String model) {
            this.manufacturer = manufacturer;
            this.model = model;
        }

        /**
         * @param hardwareVersion  Numeric hardware version
         * @param minimumVersion   Minimum required firmware version
         * @param availableVersion Firmware version available for updating the ball
         */

        public void addBallType(int hardwareVersion, int minimumVersion, int availableVersion) {
            hardwareVersions.add(hardwareVersion);
            minVersions.put(hardwareVersion, minimumVersion);
            availableVersions.put(hardwareVersion, availableVersion);
        }

        @Override
        public boolean filter(String id, String macAddress, int rssi) {
            return false;
        }

        /**
         * The third argument is whatever the caller decoded as signal. createEquipment passes
         * payload byte 3 or 13.
         */
        @Override
        public boolean filter(BluetoothScanRecord btDevice, int hardwareVersion, int firmwareVersion, String macAddress, int battery) {

            if (!hardwareVersions.contains(hardwareVersion)
                    || !minVersions.containsKey(hardwareVersion)
                    || !availableVersions.containsKey(hardwareVersion)) {
                return false;
            }

            int minimumVersion = minVersions.get(hardwareVersion);
            int availableVersion = availableVersions.get(hardwareVersion);

            // Resolution order: start from the minimum, then "*" overrides, an exact model key
            // overrides "*", and a "!"+model key sets it back to the minimum whatever its value.
            // Manufacturer and model are lowercased, so table keys must be lowercase to match.
            Map<String, Map<String, Number>> map = firmwareVersions.get(hardwareVersion);
            Number resolved = minimumVersion;
            if (map != null) {
                Map<String, Number> mMap = map.get(manufacturer.toLowerCase());
                if (mMap != null) {
                    Number mResolved = mMap.get(model.toLowerCase());
                    Number generic = mMap.get("*");
                    Number negation = mMap.get("!" + model.toLowerCase());
                    if (generic != null) {
                        resolved = generic;
                    }
                    if (mResolved != null) {
                        resolved = mResolved;
                    }
                    if (negation != null) {
                        resolved = minimumVersion;
                    }
                    Log.debug(TAG, "FirmwareFilter resolver " + generic + ", " + mResolved + ", " + negation);
                }
            }

            // Example: minimum 10, available 15, table {"foo": {"*": 12}}, manufacturer "Foo". The
            // requirement is max(10, 12) = 12. Firmware 11 is rejected with a notification. With
            // available 11, the same ball passes, since no sufficient update exists.
            Log.debug(TAG, "FirmwareFilter check " + firmwareVersion + " < max(" + minimumVersion + ", " + resolved.intValue() + ")");
            // reject a ball whose firmware is below the required version when the app provides a new enough version
            if (firmwareVersion < Math.max(minimumVersion, resolved.intValue())
                    && availableVersion >= Math.max(minimumVersion, resolved.intValue())) {
                // The device and hardware version of the first rejected sighting are kept. Later
                // rejections only resend the notification.
                if (ballsRequiringFWUpdate.get(macAddress) == null) {
                    ballsRequiringFWUpdate.put(macAddress, btDevice.device);
                    ballsRequiringFWUpdateHWVersion.put(macAddress, hardwareVersion);
                }

                Map params = new HashMap();
                params.put("com.miletor.shared.services.extra.EVENT_ID", macAddress);
                params.put("com.miletor.shared.services.extra.TITLE", "ballmanager_firmware");
                params.put("com.miletor.shared.services.extra.ALERT", "ballmanager_firmware_too_old");
                params.put("com.miletor.shared.services.extra.PRIORITY", 2);
                params.put("com.miletor.shared.services.extra.CHANNEL_ID", "siq-user-interaction-background-only");
                params.put("com.miletor.shared.services.extra.TIME_OUT", 10000);
                String ballName = macAddress.substring(0, 5);
                params.put("com.miletor.shared.services.extra.ALERT_PARAMS", ballName);
                params.put("com.miletor.shared.services.extra.CATEGORY", FIRMWARE_TOO_OLD_CATEGORY);
                params.put("com.miletor.shared.services.extra.VIBRATE", true);

                params.put("com.miletor.shared.equipment.extra.CHARGING", isCharging(btDevice, hardwareVersion));
                params.put("com.miletor.shared.equipment.extra.RSSI", btDevice.rssi);
                params.put("com.miletor.shared.equipment.extra.BATTERY", battery);

                params.put("com.miletor.shared.equipment.extra.EQUIPMENT", macAddress);
                params.put("com.miletor.shared.equipment.extra.BLE", btDevice.device.getAddress());
                Event event = eventService.createEvent("com.miletor.shared.equipment.category.DISCOVERY", "com.miletor.shared.services.action.NOTIFY", params);
                eventService.fireEvent(event);

                return false;

            } else {
                ballsRequiringFWUpdate.remove(macAddress);
                ballsRequiringFWUpdateHWVersion.remove(macAddress);
            }
            return true;
        }

        public void setEventService(EventService eventService) {
            this.eventService = eventService;
        }

        /**
         * @param hardwareVersion   Numeric hardware version
         * @param manufacturerModel A structure describing the minimum supported firmware version for a manufacturer, the '*' (wildcard)
         *                          and models, using the '!' (negation)
         *                          i.e.:
         *                          <pre>
         *                          {
         *                              'foo' => [*=> 42],
         *                              'bar' => [!'baz' => 43],
         *                              'blah' => ['blubb' => 44]
         *                          }
         *                          </pre>
         */

        public void setFirmwareVersions(int hardwareVersion, Map<String, Map<String, Number>> manufacturerModel) {
            firmwareVersions.put(hardwareVersion, manufacturerModel);
        }

    }

    /**
     * Accepts only while Bluetooth is on and permission is granted. The permission check is
     * skipped when Bluetooth is off.
     */
    public static class BluetoothFilter implements Filter {
        BallManager manager;

        public BluetoothFilter(BallManager manager) {
            this.manager = manager;
        }

        @Override
        public boolean filter(BluetoothScanRecord btDevice, int hardwareVersion, int signal, String macAddress, int battery) {
            return this.manager.isBluetoothOn() &&
                    this.manager.checkBluetoothPermission();
        }
    }

    /**
     * Runs its filters in constructor order and stops at the first rejection, so later filters,
     * including stateful ones such as LostFilter or BatteryChargingFilter, never see a rejected
     * record.
     */
    public static class CompoundFilter implements Filter {
        Filter[] filters;

        /**
         * Every child receives the same array object, so they all see the full filter list, in
         * order, including themselves.
         */
        public CompoundFilter(Filter... filters) {
            this.filters = filters;
            for (Filter f : filters) {
                f.setFilters(this.filters);
            }
        }

        @Override
        public boolean filter(BluetoothScanRecord btDevice, int hardwareVersion, int signal, String macAddress, int battery) {
            for (Filter f : filters) {
                boolean out = f.filter(btDevice, hardwareVersion, signal, macAddress, battery);
                if (!out) {
                    Log.debug(TAG, f.getClass().getSimpleName() + " => " + out);
                    return false;
                }
                Log.debug(TAG, f.getClass().getSimpleName() + " => " + out);
            }
            return true;
        }

        /**
         * Returns the first filter that is an instance of the class or of a subclass: asking for
         * RssiFilter can return an OwnBallFilter. Returns null when none matches.
         */
        public <T extends Filter> T getFilter(Class<T> ownBallFilterClass) {
            for (Filter f : filters) {
                if (ownBallFilterClass.isInstance(f)) {
                    return (T) f;
                }
            }
            return null;
        }

        /**
         * Uses each child's three-argument form. ManufacturerFilter and FirmwareFilter return
         * false there, so a compound holding either one always rejects on this path.
         */
        @Override
        public boolean filter(String id, String macAddress, int rssi) {
            for (Filter f : filters) {
                boolean out = f.filter(id, macAddress, rssi);
                if (!out) {
                    Log.debug(TAG, f.getClass().getSimpleName() + " => " + out);
                    return false;
                }
                Log.debug(TAG, f.getClass().getSimpleName() + " => " + out);
            }
            return true;
        }

    }

    /**
     * Records when each decoded id was last accepted, and a timer removes ids unseen for longer
     * than advertisingTimeout, firing EQUIPMENT_LOST for each. Ids with a valid ACCEPTED auth in
     * the sibling OwnBallFilter are kept. Connection events stop tracking an id until it is seen
     * again.
     */
    public static class LostFilter implements Filter, EventListener {

        /**
         * Started by the constructor. It runs checkForLostDevices on its own thread every second,
         * after a one-second delay.
         */
        Timer timer = new Timer();
        EventService eventService;
        BallManager ballManager;
        /**
         * Milliseconds an id may go unseen. Example: last seen at 5000, it is removed by the first
         * check after 6000.
         */
        public long advertisingTimeout = 1000;

        /**
         * Field initializers, including lastSeen, run before this body, so the task never sees a
         * missing map.
         */
        public LostFilter() {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkForLostDevices();
                }
            }, 1000, 1000);
        }

        /**
         * A list of filters to process and authorize a filter.
         * Instead of referencing all filters, the filters are set by the compound filter.
         */
        private Filter[] filters = null;

        /**
         * Null until setFilters has run. Otherwise returns the first sibling of the given type.
         */
        private <T extends Filter> T getFilter(Class<T> filterClass) {
            if (filters == null) {
                return null;
            }
            return (T) Arrays.stream(filters).filter(filter -> filterClass.isInstance(filter)).findFirst().orElse(null);
        }

        /**
         * Always accepts. Its only effect is refreshing the last-seen time, and the device stored
         * on creation is kept.
         */
        @Override
        public boolean filter(BluetoothScanRecord btDevice, int hardwareVersion, int signal, String macAddress, int battery) {
            long now = System.currentTimeMillis();
            BluetoothDevice device = btDevice.device;
            // update the last seen timestamp
            synchronized (lastSeen) {
                LastSeen seen = lastSeen.get(macAddress);
                if (seen == null) {
                    Log.debug(TAG, "LostFilter creating " + macAddress + " last seen to " + now);
                    seen = new LastSeen();
                    lastSeen.put(macAddress, seen);
                    seen.mac = macAddress;
                    seen.device = device;
                } else {
                    Log.debug(TAG, "LostFilter updated " + macAddress + " last seen to " + now);
                }
                seen.timestamp = now;
            }
            return true;
        }

        /**
         * A sibling OwnBallFilter must be reachable through setFilters by the time any id times
         * out, and an event service must be set for removals to be reported.
         */
        protected void checkForLostDevices() {
            synchronized (lastSeen) {
                long now = System.currentTimeMillis();
                // Iterates a copy, so removing from lastSeen inside the loop leaves the iteration
                // undisturbed.
                ArrayList<LastSeen> values = new ArrayList(lastSeen.values());
                for (LastSeen seen : values) {
                    if (seen.timestamp + advertisingTimeout < now) {
                        OwnBallFilter ownBallFilter = getFilter(OwnBallFilter.class);
                        OwnBallFilter.Auth auth = ownBallFilter.getApprovedBalls().get(seen.mac);
                        // isAuthorized holds only for ACCEPTED within ten seconds. Once
                        // OwnBallFilter marks the ball PASSED, it no longer protects the ball
                        // here.
                        if (auth != null && auth.isAuthorized()) {
                            Log.debug(TAG, "LostFilter not removing because authorized.");
                            continue;
                        } else {
                            Log.debug(TAG, "LostFilter removing " + seen.mac + " last seen: " + seen.timestamp);
                            lastSeen.remove(seen.mac);
                            // The EQUIPMENT_LOST event is one OwnBallFilter subscribes to, and
                            // that drops the ball's auth there.
                            didDisappear(seen.device.getAddress(), seen.mac);
                        }
                    }
                }
            }
        }

        protected void didDisappear(String address, String uuid) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("com.miletor.shared.equipment.extra.EQUIPMENT", (Object) uuid);
            params.put("com.miletor.shared.equipment.extra.BLE", (Object) address);
            Event event = eventService.createEvent("com.miletor.shared.equipment.category.DISCOVERY", "com.miletor.shared.equipment.action.EQUIPMENT_LOST", params);
            eventService.fireEvent(event);
        }

        /**
         * Guarded by its own monitor in filter, checkForLostDevices and onEvent.
         */
        Map<String, LastSeen> lastSeen = new HashMap<>();

        /**
         * device and mac are set once when the entry is created. timestamp is refreshed on every
         * accepted record.
         */
        class LastSeen {
            BluetoothDevice device;
            long timestamp;
            String mac;
        }

        /**
         * Always accepts. The three-argument default also accepts.
         */
        @Override
        public boolean filter(String id, String macAddress, int rssi, int battery) {
            return true;
        }

        /**
         * The same actions are returned for every category.
         */
        @Override
        public List<String> getActions(String category) {
            return Arrays.asList("com.miletor.shared.equipment.action.EQUIPMENT_CONNECTING", "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED", "com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED");
        }

        @Override
        public List<String> getEventTypes() {
            return Arrays.asList("com.miletor.shared.equipment.category.SESSION");
        }

        /**
         * Connecting, connected or disconnected ids stop being tracked, so a connected ball is not
         * reported lost. Its next accepted record adds it back. Every event, matched or not, also
         * triggers a lost check.
         */
        @Override
        public void onEvent(Event event) {
            switch (event.getAction()) {
                case "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTING":
                case "com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED":
                case "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED":
                    Object uuid = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT");

                    Log.debug(TAG, "LostFilter " + event.getAction() + " " + uuid);
                    if (uuid != null) {
                        Object remove;
                        synchronized (lastSeen) {
                            remove = lastSeen.remove(uuid);
                        }
                        Log.debug(TAG, "LostFilter removed " + uuid + ": " + (remove != null));
                    }
                    break;
            }
            checkForLostDevices();
        }

        public void setBallManager(BallManager ballManager) {
            Log.debug(TAG, "Setting LostFilter ball manager");
            this.ballManager = ballManager;
        }

        /**
         * Registers immediately. The service must be non-null.
         */
        public void setEventService(EventService eventService) {
            Log.debug(TAG, "Setting LostFilter event service");
            this.eventService = eventService;
            eventService.registerEventListener(this);
        }

        @Override
        public Priority getPriority() {
            return Priority.BACKGROUND;
        }

        /**
         * Stores the compound's shared array. getFilter searches it.
         */
        @Override
        public void setFilters(Filter[] filters) {
            this.filters = filters;
        }
    }
}
