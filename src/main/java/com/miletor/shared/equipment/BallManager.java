/*
 * Keeps a cache of discovered equipment keyed by equipment id and runs Bluetooth discovery. Scan
 * records pass from the scanner to a worker thread, which offers each record to the registered
 * resolvers and passes them this manager. startLookingForEquipment needs the scan callback, which
 * sendBluetoothManagerEvent creates, and it starts a fresh worker thread on each call;
 * stopLookingForEquipment only raises the worker's stop flag. Lookups build one recognizer per
 * ball by cloning a template recognizer and wiring in the delegate's classifiers. OS lifecycle
 * events and disconnects arrive through onEvent once init has registered the manager; they update
 * the cache and tell the balls' recognizers about app state.
 */
package com.miletor.shared.equipment;

import com.miletor.shared.equipment.hw.ble.BLEScanner;
import com.miletor.shared.equipment.hw.ble.BluetoothDevice;
import com.miletor.shared.equipment.hw.ble.BluetoothScanRecord;
import com.miletor.shared.equipment.model.Ball;
import com.miletor.shared.equipment.model.Equipment;
import com.miletor.shared.equipment.model.EquipmentResolver;
import com.miletor.shared.equipment.model.impl.AbstractEquipment;
import com.miletor.shared.equipment.model.impl.ConnectionOrientedBLEBall;
import com.miletor.shared.equipment.model.impl.SimulationBall;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventListener;
import com.miletor.shared.services.EventService;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.services.SettingsService;
import com.miletor.shared.services.ShakeService;
import com.miletor.shared.util.Crashlytics;
import com.miletor.shared.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import recognition.SensorTracker;

/**
 * Subclasses supply the platform pieces: scanner, event service, shake service, and Bluetooth
 * state and permission checks. The ball factory must be set before any lookup, shake or settings
 * call, because each of these uses it without a null check.
 */
public abstract class BallManager implements ShakeService.ShakeListener, SettingsService.Configurable, EventListener {

    /**
     * Supplies per-ball classifiers that are handed to each new recognizer. The default delegate
     * built in the constructor returns null for both, so recognizers get null classifiers until a
     * subclass replaces it.
     */
    public interface Delegate {
        SensorTracker.ShotClassifier getShotClassifier(Ball b);

        SensorTracker.ShooterSource getShooterClassifier(Ball b);

        default BLEScanner getBLEScanner() {
            return null;
        }
    }

    /**
     * Receives the result of the asynchronous findEquipment. The result is null when the cloud has
     * no record or no Bluetooth device can be found for the ball.
     */
    public interface Callback {
        void foundEquipment(final Equipment e);
    }

    /**
     * Joins the scanner thread to one worker thread. The scanner appends records through
     * addToQueue and run removes them from the head. Both sides lock on the queue, so records are
     * handled in arrival order.
     */
    private class ShotClassificationCallbackRunnable implements BLEScanner.Callback, Runnable {

        /**
         * The initial capacity of 10 is only a starting size; the list grows as needed.
         */
        private final ArrayList<BluetoothScanRecord> queue;
        /**
         * Volatile so that a stop requested from another thread is seen by the run loop without
         * extra locking.
         */
        protected volatile boolean shouldStop;

        private ShotClassificationCallbackRunnable() {
            super();
            this.queue = new ArrayList<>(10);
            this.shouldStop = false;

        }

        /**
         * Returns the oldest record, or null when the queue is empty, which run treats as "nothing
         * to do yet".
         */
        private BluetoothScanRecord next() {
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return null;
                }
                return queue.remove(0);
            }
        }

        /**
         * Fires under DISCOVERY_EVENT with EQUIPMENT_BLUETOOTH_STATUS. The outer method of the
         * same name fires MANAGER_EVENT with BLUETOOTH_STATUS instead, and this one hides it
         * inside the class.
         */
        private void sendBluetoothStatusEvent(boolean on) {
            Map<String, Object> ctx = new HashMap<>();
            ctx.put(BallManager.VALUE_EXTRA, on);

            Event e = getEventService().createEvent(BallManager.DISCOVERY_EVENT, EQUIPMENT_BLUETOOTH_STATUS, ctx);
            getEventService().fireEvent(e);
        }

        /**
         * Only enqueues, so the scanner's thread never waits on resolver work.
         */
        @Override
        public void addToQueue(BLEScanner scanner, BluetoothScanRecord r) {
            synchronized (queue) {
                queue.add(r);
            }
        }

        /**
         * Nothing is sent while Bluetooth is off. Discovery starts again only when the scanner
         * reports START_SCANNING, and that goes through the full startLookingForEquipment path,
         * including a new worker thread.
         */
        @Override
        public void ready(BLEScanner scanner) {
            if (isBluetoothOn()) {
                sendBluetoothStatusEvent(isBluetoothOn());
                if (scanner.state() == BLEScanner.State.START_SCANNING) {
                    startLookingForEquipment();
                }
            }
        }

        /**
         * Polls every 20 ms while the queue is empty. Once a record appears, it drains the queue
         * completely before checking shouldStop again, so a stop takes effect only after pending
         * records are handled. An interrupt is printed and ignored; only shouldStop ends the loop.
         */
        @Override
        public void run() {
            while (!shouldStop) {
                BluetoothScanRecord r = next();
                if (r == null) {
                    try {
                        Thread.currentThread().sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                while (r != null) {
                    // Resolvers are tried in registration order. The first one that can
                    // instantiate the record and returns true from createEquipment ends the
                    // search. A false result lets later resolvers try, and a record that no
                    // resolver takes is dropped.
                    for (final EquipmentResolver res : supportedEquipmentTypes) {
                        if (res.canInstantiate(r)) {
                            if (res.createEquipment(r, BallManager.this)) {
                                break;
                            }
                        }
                    }
                    r = next();
                }
            }
        }

        @Override
        public void off(BLEScanner scanner) {
            // When bluetooth turns off
            Log.debug(TAG, "TODO: Send an alert about bt off");
            // Reports whatever isBluetoothOn returns now, not a fixed false.
            sendBluetoothStatusEvent(isBluetoothOn());
        }

        @Override
        public void unauthorized(BLEScanner scanner) {
            Log.debug(TAG, "TODO: Send an alert about bt unauthorized");
            // Always reports false here, whatever isBluetoothOn would say.
            sendBluetoothStatusEvent(false);
        }
    }

    private static final String TAG = BallManager.class.getSimpleName();

    /**
     * Event names are built from these prefixes. For example, DISCOVERY_EVENT is
     * "com.miletor.shared.equipment.category.DISCOVERY" and VALUE_EXTRA is
     * "com.miletor.shared.equipment.extra.VALUE".
     */
    private static final String PREFIX = "com.miletor.shared.equipment.";
    private static final String EVENT_PREFIX = PREFIX + "category.";
    public static final String SESSION_EVENT = EVENT_PREFIX + "SESSION";
    public static final String DISCOVERY_EVENT = EVENT_PREFIX + "DISCOVERY";
    public static final String MANAGER_EVENT = EVENT_PREFIX + "MANAGER";

    public static final String ACTION_PREFIX = PREFIX + "action.";

    /**
     * Action names carried by the category events. EQUIPMENT_BLUETOOTH_STATUS is fired under
     * DISCOVERY_EVENT with a Boolean in VALUE_EXTRA.
     */
    public static final String EQUIPMENT_BLUETOOTH_STATUS = ACTION_PREFIX + "EQUIPMENT_BLUETOOTH_STATUS";
    public static final String EQUIPMENT_ADVERTISING_ACTION = ACTION_PREFIX + "EQUIPMENT_ADV";
    public static final String EQUIPMENT_CONNECTING_ACTION = ACTION_PREFIX + "EQUIPMENT_CONNECTING";
    public static final String EQUIPMENT_FOUND_ACTION = ACTION_PREFIX + "EQUIPMENT_FOUND";
    public static final String EQUIPMENT_NO_CALIBRATION_ACTION = ACTION_PREFIX + "EQUIPMENT_NO_CALIBRATION";
    public static final String EQUIPMENT_TIMEDOUT_ACTION = ACTION_PREFIX + "EQUIPMENT_TIMEDOUT";
    public static final String EQUIPMENT_TOO_MANY_DISCONNECTS_ACTION = ACTION_PREFIX + "EQUIPMENT_TOO_MANY_DISCONNECTS";
    public static final String EQUIPMENT_CONNECTED_ACTION = ACTION_PREFIX + "EQUIPMENT_CONNECTED";
    public static final String EQUIPMENT_LOST_ACTION = ACTION_PREFIX + "EQUIPMENT_LOST";
    public static final String EQUIPMENT_UPDATING_FIRMWARE_ACTION = ACTION_PREFIX + "EQUIPMENT_UPDATING_FIRMWARE";
    public static final String EQUIPMENT_UPDATING_PARAMS_ACTION = ACTION_PREFIX + "EQUIPMENT_UPDATING_PARAMS";
    public static final String EQUIPMENT_UPDATING_CALIBRATION_ACTION = ACTION_PREFIX + "EQUIPMENT_UPDATING_CALIBRATION";
    public static final String EQUIPMENT_NEGOTIATING_ACTION = ACTION_PREFIX + "EQUIPMENT_NEGOTIATING";

    public static final String EQUIPMENT_DISCONNECTED_ACTION = ACTION_PREFIX + "EQUIPMENT_DISCONNECTED";

    public static final String GFORCE_ACTION = ACTION_PREFIX + "GFORCE";
    public static final String RAW_ACTION = ACTION_PREFIX + "RAW";
    public static final String CLASSIFICATION_ACTION = ACTION_PREFIX + "CLASSIFICATION";
    public static final String PACKET_RECEIVE_TIME_ACTION = ACTION_PREFIX + "PACKET_RECEIVE_TIME";
    public static final String ACCELERATION_TEST_MEAN_ACTION = ACTION_PREFIX + "ACCELERATION_TEST_MEAN";
    public static final String ACCELERATION_TEST_VAR_ACTION = ACTION_PREFIX + "ACCELERATION_TEST_VAR";
    public static final String BATTERY_ACTION = ACTION_PREFIX + "BATTERY";
    public static final String ADDRESS_UPPER_ACTION = ACTION_PREFIX + "ADDRESS_UPPER";
    public static final String ADDRESS_LOWER_ACTION = ACTION_PREFIX + "ADDRESS_LOWER";
    public static final String RSSI_ACTION = ACTION_PREFIX + "RSSI";
    public static final String QUALITY_ACTION = ACTION_PREFIX + "QUALITY";
    public static final String FW_VERSION_ACTION = ACTION_PREFIX + "FW_VERSION";
    public static final String VERSION_ACTION = ACTION_PREFIX + "VERSION";

    public static final String MISSING_PACKETS_COUNTER_ACTION = ACTION_PREFIX + "MISSING_PACKETS_COUNTER";

    /**
     * Both of these are fired under MANAGER_EVENT, by the outer sendBluetoothStatusEvent and by
     * sendBluetoothManagerEvent.
     */
    public static final String BLUETOOTH_STATUS = ACTION_PREFIX + "BLUETOOTH_STATUS";
    public static final String BLUETOOTH_AUTHORIZED = ACTION_PREFIX + "BLUETOOTH_AUTHORIZED";

    private static final String EXTRA_PREFIX = PREFIX + "extra.";
    /**
     * Context keys for events. EQUIPMENT_EXTRA holds the equipment id, and onEvent reads it back
     * from disconnect events to evict the cache entry.
     */
    public static final String VALUE_EXTRA = EXTRA_PREFIX + "VALUE";
    public static final String EQUIPMENT_EXTRA = EXTRA_PREFIX + "EQUIPMENT";
    public static final String TYPE_EXTRA = EXTRA_PREFIX + "TYPE";
    public static final String EQUIPMENT_BLE_ADDRESS_EXTRA = EXTRA_PREFIX + "BLE";
    public static final String EQUIPMENT_HARDWARE_VERSION_EXTRA = EXTRA_PREFIX + "HARDWARE";
    public static final String EQUIPMENT_FIRMWARE_VERSION_EXTRA = EXTRA_PREFIX + "FIRMWARE";
    public static final String EQUIPMENT_BATTERY_LEVEL_EXTRA = EXTRA_PREFIX + "BATTERY";
    public static final String EQUIPMENT_RSSI_EXTRA = EXTRA_PREFIX + "RSSI";
    public static final String MTU_EXTRA = EXTRA_PREFIX + "MTU";
    public static final String TIME_EXTRA = EXTRA_PREFIX + "TIME";
    public static final String UUID_EXTRA = EXTRA_PREFIX + "UUID";
    public static final String IS_CHARGING_EXTRA = EXTRA_PREFIX + "CHARGING";

    /**
     * Static and shared by every manager. configureClassifier overwrites it on each call, so it
     * holds the events of the most recently configured recognizer.
     */
    public static List<SensorTracker.Event2> events;

    protected BallFactory ballFactory;
    private SimulationBall simulationBall;
    /**
     * Keyed by equipment id. Reads and writes lock on the map itself, and ballsSnapshot copies the
     * values so callers iterate outside the lock.
     */
    protected Map<String, Equipment> foundBalls;
    /**
     * Set and cleared by OS lifecycle events. Recognizers created while it is true are put into
     * BACKGROUND state straight away.
     */
    protected boolean isInBackground;
    /**
     * Kept in insertion order without duplicates, and that order decides which resolver gets a
     * scan record first.
     */
    private List<EquipmentResolver> supportedEquipmentTypes = new ArrayList<>();
    protected Delegate delegate;
    protected PersistenceService persistenceService;
    /**
     * Template recognizer. getRecognizer builds each ball's own instance from its class and
     * configuration.
     */
    protected SensorTracker recognizer;
    /**
     * Created lazily by sendBluetoothManagerEvent and reused across scan sessions. callbackRunner
     * is replaced by a new Thread on each start.
     */
    protected ShotClassificationCallbackRunnable callback;
    protected Thread callbackRunner;

    /**
     * Preference keys are EQUIPMENT_CONFIG plus a recognizer setting key; for a setting key k the
     * key is "equipmentConfig.k". CONFIGURATION is static, so every manager shares it, and it is
     * filled by configureClassifier.
     */
    public static final String EQUIPMENT_CONFIG = "equipmentConfig.";
    public static final String EQUIPMENT_CONFIG_LOGGING = EQUIPMENT_CONFIG + "logging";
    private static final HashMap<String, SettingsService.Preference> CONFIGURATION = new HashMap<>();

    public BallManager() {
        this.foundBalls = new HashMap<>();
        this.isInBackground = false;
        this.delegate = new Delegate() {
            @Override
            public SensorTracker.ShotClassifier getShotClassifier(Ball b) {
                return null;
            }

            @Override
            public SensorTracker.ShooterSource getShooterClassifier(Ball b) {
                return null;
            }
        };
    }

    protected abstract BLEScanner getBLEScanner();

    protected abstract EventService getEventService();

    protected abstract ShakeService getShakeService();

    protected PersistenceService getPersistenceService() {
        return this.persistenceService;
    }

    public abstract boolean isBluetoothOn();

    public abstract boolean checkBluetoothPermission();

    public abstract boolean requestBluetoothPermission();

    /**
     * Registers with the event service so that onEvent receives the OS and session actions listed
     * by getActions. Without this call, disconnects never evict cache entries and recognizers
     * never learn the app state.
     */
    protected void init() {
        getEventService().registerEventListener(this);
    }

    protected SensorTracker.ShooterSource getShooterClassifier(Ball b) {
        return this.delegate.getShooterClassifier(b);
    }

    protected SensorTracker.ShotClassifier getShotClassifier(Ball b) {
        return this.delegate.getShotClassifier(b);
    }

    /**
     * Null and already-registered resolvers, by equals, are ignored. The first registration keeps
     * its place in the try order.
     */
    public void addEquipmentType(EquipmentResolver resolver) {
        if (resolver != null && !this.supportedEquipmentTypes.contains(resolver)) {
            supportedEquipmentTypes.add(resolver);
        }
    }

    public void clearEquipmentTypes() {
        this.supportedEquipmentTypes.clear();
    }

    public void clearEquipments() {
        synchronized (this.foundBalls) {
            this.foundBalls.clear();
        }
    }

    /**
     * Copies under the lock so callers can loop, and call into recognizers, without holding the
     * map and without seeing changes made during the loop.
     */
    private List<Equipment> ballsSnapshot() {
        synchronized (this.foundBalls) {
            return new ArrayList<>(this.foundBalls.values());
        }
    }

    /**
     * Caches the equipment and then fires EQUIPMENT_FOUND with id, type and address. RSSI, battery
     * level and the event service apply only to ConnectionOrientedBLEBall, and firmware and
     * hardware versions only to a Ball. The event fires even when addEquipment reports nothing
     * new.
     */
    public void foundEquipment(Equipment e) {
        if (e == null) {
            return;
        }
        addEquipment(e);

        Map<String, Object> p = new HashMap<>();
        p.put(EQUIPMENT_EXTRA, e.getId());
        p.put(TYPE_EXTRA, e.getType());
        p.put(EQUIPMENT_BLE_ADDRESS_EXTRA, e.getAddress());

        boolean isBallConnected = e instanceof ConnectionOrientedBLEBall;
        if (isBallConnected) {
            p.put(EQUIPMENT_RSSI_EXTRA, ((ConnectionOrientedBLEBall) e).getRssi());
        }

        if (e instanceof Ball) {
            Ball b = (Ball) e;
            p.put(EQUIPMENT_FIRMWARE_VERSION_EXTRA, b.getFirmwareVersion());
            p.put(EQUIPMENT_HARDWARE_VERSION_EXTRA, b.getHardwareVersion());
        }

        if (isBallConnected) {
            ConnectionOrientedBLEBall b = (ConnectionOrientedBLEBall) e;
            b.setEventService(getEventService());
            p.put(EQUIPMENT_BATTERY_LEVEL_EXTRA, b.getBatteryLevel());
        }

        Log.debug(TAG, "Equipment id: " + e.getId() + ", addr: " + e.getAddress());

        Event found = getEventService().createEvent(DISCOVERY_EVENT, EQUIPMENT_FOUND_ACTION, p);
        getEventService().fireEvent(found);
    }

    /**
     * Settings go to the ball factory, so the factory must be set before this is called.
     */
    @Override
    public void setSettingsService(SettingsService settings) {
        getBallFactory().setSettingsService(settings);
    }

    Equipment loadSimulationBall() {
        if (simulationBall != null) {
            return simulationBall;
        }

        // The cast relies on the factory returning a SimulationBall for these arguments.
        simulationBall = (SimulationBall) getBallFactory().getBall(new BluetoothDevice() {

            @Override
            public String getAddress() {
                return SimulationBall.ID;
            }

            @Override
            public String getName() {
                return "Simulation Ball";
            }

        }, 0, 1, SimulationBall.ID);
        simulationBall.setEventService(getEventService());
        simulationBall.setBallManager(this);
        return simulationBall;
    }

    public BallFactory getBallFactory() {
        return ballFactory;
    }

    public void setBallFactory(BallFactory ballFactory) {
        this.ballFactory = ballFactory;
    }

    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    public void setRecognizer(SensorTracker recognizerInstance) {
        this.recognizer = recognizerInstance;
    }

    public abstract boolean startWakeup();

    public abstract boolean stopWakeup();

    /**
     * Passes null versions, so both come from the cloud record on a cache miss.
     */
    public void findEquipment(String equipmentId, String address, Callback callback) {
        this.findEquipment(equipmentId, address, null, null, callback);
    }

    /**
     * A cache hit answers at once through findEquipment(id). On a miss, the persistence service is
     * asked, and the first record's versions fill only the arguments left null. For example,
     * hardwareVersion null and firmwareVersion 5, with a record of hw 3 and fw 4, create the ball
     * with hw 3 and fw 5. A null equipmentId throws before anything is fetched.
     */
    public void findEquipment(String equipmentId, String address, Integer hardwareVersion, Integer firmwareVersion, Callback callback) {
        Equipment equipment = this.findEquipment(equipmentId);

        if (equipment != null) {
            callback.foundEquipment(equipment);
            return;
        }

        Log.debug(TAG, "Retrieving ball " + equipmentId + " from cloud");
        getPersistenceService().get(equipmentId, com.miletor.shared.model.Equipment.class, new PersistenceService.Callback<com.miletor.shared.model.Equipment>() {
            @Override
            public void onCompleted(List<com.miletor.shared.model.Equipment> all) {
                Log.debug(TAG, "Retrieved ball " + equipmentId + ", found " + all.size() + " matching balls.");

                if (all.isEmpty()) {
                    callback.foundEquipment(null);
                } else {
                    Integer hw = all.get(0).getHardwareVersion();
                    Integer fw = all.get(0).getFirmwareVersion();
                    all.get(0).getSelfTest();

                    Crashlytics.setCustomValue("find.equipment.id", equipmentId);

                    callback.foundEquipment(findEquipment(equipmentId, address, (hardwareVersion == null) ? hw : hardwareVersion, (firmwareVersion == null) ? fw : firmwareVersion));
                }
            }
        });
    }

    /**
     * Lookup only: it never creates a ball. A null id throws, and the simulation id returns the
     * simulation ball. A cached ball is returned after its device is refreshed from the scanner,
     * or null if neither the scanner nor the ball has a device.
     */
    public Equipment findEquipment(String id) {
        if (id == null) {
            throw new IllegalArgumentException("id can't be null");
        }
        if (SimulationBall.ID.equals(id)) {
            return loadSimulationBall();
        }

        Map<String, Equipment> balls = this.foundBalls;
        Equipment e;
        synchronized (balls) {
            e = balls.get(id);
        }
        if (e == null) {
            Log.debug(TAG, "Didn't find a ball for device " + id);
            return null;
        }
        // Assumes every cached equipment extends AbstractEquipment, so another Equipment type
        // would fail this cast.
        AbstractEquipment ball = (AbstractEquipment) e;

        Log.debug(TAG, "Check for refreshed copy of the bluetooth device");
        BluetoothDevice device = getBLEScanner().getByAddress(e.getAddress());

        if (device == null && ball.getDevice() == null) {
            Log.debug(TAG, "Didn't find a device for address " + e.getAddress() + " (id: " + e.getId() + ")");
            return null;
        }

        // Event service and manager are re-bound on every lookup, so a ball cached before init
        // still reports through this manager. A ball keeps its device when the scanner has none.
        if (device != null) {
            ball.setDevice(device);
        }
        ball.setEventService(getEventService());
        ball.setBallManager(this);

        // A recognizer is attached only once. A ball that already has one keeps it, so later
        // template or delegate changes reach it only through updateShooterData.
        if (e instanceof Ball) {
            Ball b = (Ball) e;

            if (b.getShotRecognizer() == null) {
                Log.debug(TAG, "Setting classifier for ball " + e.getId());
                b.setShotRecognizer(this.getRecognizer(b));
            }
        }

        return e;
    }

    /**
     * Get the equipment or create a new one from the given parameters.
     */
    public Equipment findEquipment(String equipmentId, String address, Integer hardwareVersion, Integer firmwareVersion) {
        // The simulation id skips the cache, the scanner and the factory, and so does hardware 0,
        // the factory's simulation revision, which the simulator client asks for with no id.
        if (SimulationBall.ID.equals(equipmentId) || Integer.valueOf(BallFactory.SIMULATION_BALL).equals(hardwareVersion)) {
            return loadSimulationBall();
        }

        // The whole lookup runs under the cache lock, so two concurrent calls for the same id
        // cannot both create a ball.
        Log.debug(TAG, "ID " + equipmentId + " did not match known simulation ball IDs");

        synchronized (this.foundBalls) {
            Equipment e = this.foundBalls.get(equipmentId);
            BluetoothDevice d = null;

            if (e == null) {
                Log.debug(TAG, "Didn't find ball " + address + " from local cache (size: " + this.foundBalls.size() + "), asking from scanner");
                // The scanner may return null here; the factory gets the null device, and the
                // device check below deals with it.
                d = getBLEScanner().getByAddress(address);
                Log.debug(TAG, "Found device " + d + " for address: " + address + ", creating a new ball (hw: " + hardwareVersion + ", fw: " + firmwareVersion);
                e = getBallFactory().getBall(
                        d,
                        hardwareVersion,
                        firmwareVersion,
                        equipmentId);
                // Stored under the id the new ball reports, which is the key every later lookup
                // uses.
                this.foundBalls.put(e.getId(), e);
            }

            AbstractEquipment ball = (AbstractEquipment) e;

            // The scanner is asked again only when it wasn't asked above, that is, for a cached
            // ball that has no device.
            if (ball.getDevice() == null) {
                if (d == null) {
                    d = getBLEScanner().getByAddress(e.getAddress());
                }

                // Returns null but leaves a newly created ball in the cache, so the next call
                // finds it and asks the scanner again.
                if (d == null) {
                    Log.debug(TAG, "Didn't find a device for address " + e.getAddress() + "(id: " + e.getId() + ")");
                    return null;
                }
                ball.setDevice(d);
            }

            ball.setEventService(getEventService());
            ball.setBallManager(this);

            if (e instanceof Ball) {
                Ball b = (Ball) e;

                if (b.getShotRecognizer() == null) {
                    Log.debug(TAG, "Setting classifier for ball " + e.getId());
                    b.setShotRecognizer(getRecognizer(b));
                }
            }

            return e;
        }
    }

    /**
     * Returns the template as is when there is no template or no ball. Otherwise it builds a new
     * instance of the template's class with its no-arg constructor, configures it from the
     * template, and gives it this ball's shooter and shot classifiers and the current background
     * state. Each ball therefore gets its own recognizer object.
     */
    public SensorTracker getRecognizer(Ball b) {
        SensorTracker instance = this.recognizer;
        if (instance == null || b == null) {
            return instance;
        }

        try {
            SensorTracker created = instance.getClass().newInstance();
            configureClassifier(created, instance);

            if (created instanceof SensorTracker.ShooterClassifierAware) {
                Log.debug(TAG, "Updating shooter classifier for new classifier " + created);
                ((SensorTracker.ShooterClassifierAware) created).setShooterClassifier(getShooterClassifier(b));
            }

            if (created instanceof SensorTracker.ShotClassifierAware) {
                Log.debug(TAG, "Updating shot classifier for new classifier " + created);
                ((SensorTracker.ShotClassifierAware) created).setShotClassifier(getShotClassifier(b));
            }

            if (created instanceof SensorTracker.AppStateListener && this.isInBackground) {
                ((SensorTracker.AppStateListener) created).stateChanged(SensorTracker.AppStateListener.AppState.BACKGROUND);
            }

            return created;
        } catch (Exception e) {
            // If construction or setup throws, the template itself is reconfigured without a
            // template, wired with this ball's classifiers and returned. Balls served this way
            // share one recognizer whose classifiers are those of the latest ball.
            Log.debug(TAG, "Failed to create a new classifier");
            e.printStackTrace();

            configureClassifier(instance, null);
            if (instance instanceof SensorTracker.ShooterClassifierAware) {
                ((SensorTracker.ShooterClassifierAware) instance).setShooterClassifier(getShooterClassifier(b));
            }
            if (instance instanceof SensorTracker.ShotClassifierAware) {
                ((SensorTracker.ShotClassifierAware) instance).setShotClassifier(getShotClassifier(b));
            }
            if (instance instanceof SensorTracker.AppStateListener && this.isInBackground) {
                ((SensorTracker.AppStateListener) instance).stateChanged(SensorTracker.AppStateListener.AppState.BACKGROUND);
            }
            return this.recognizer;
        }
    }

    /**
     * Configures the recognizer from the template, which may be null as the fallback path passes
     * it, and rewrites the static events list. A Settings2 recognizer adds one preference per
     * setting key; a key already present replaces the earlier entry.
     */
    protected void configureClassifier(SensorTracker classifier, SensorTracker template) {
        Log.debug(TAG, "Configuring " + classifier.getClass() + " with " + (template == null ? null : template.getClass()));
        classifier.configure(template);
        events = Arrays.asList(classifier.availableEvents());

        SensorTracker.Settings2 c = classifier instanceof SensorTracker.Settings2
                ? (SensorTracker.Settings2) classifier : null;

        if (c == null) {
            return;
        }

        for (String key : c.getKeys()) {
            CONFIGURATION.put(EQUIPMENT_CONFIG + key, new SettingsService.Preference() {
                @Override
                public String getKey() {
                    return EQUIPMENT_CONFIG + key;
                }

                @Override
                public List<Number> getOptions() {
                    // Arrays.asList on a single Number gives a one-element list, so the only
                    // option offered is the default value.
                    return Arrays.asList(c.getDefaultValue(key)).stream()
                            .map(i -> (Number) i)
                            .collect(Collectors.toList());
                }

                @Override
                public Number getDefault() {
                    return c.getDefaultValue(key);
                }
            });
        }
    }

    @Override
    public Priority getPriority() {
        return Priority.DEFAULT;
    }

    /**
     * Any shake type makes the factory create a new simulation ball, separate from the cached
     * simulationBall, and reports it through foundEquipment, which caches it and fires
     * EQUIPMENT_FOUND. The listener is registered only while discovery runs.
     */
    @Override
    public void onShake(ShakeService.Type type) {
        Log.debug(TAG, "onShake with type: " + type.name());
        foundEquipment(getBallFactory().getBall(
                new BluetoothDevice() {

                    @Override
                    public String getAddress() {
                        return SimulationBall.ID;
                    }

                    @Override
                    public String getName() {
                        return "simulationball";
                    }

                    @Override
                    public void openL2CAPChannel(int channel) {
                    }
                },
                0,
                1,
                SimulationBall.ID));
    }

    /**
     * Returns null until configureClassifier has run on a Settings2 recognizer that declares the
     * key.
     */
    @Override
    public SettingsService.Preference getPreference(String name) {
        return CONFIGURATION.get(name);
    }

    @Override
    public Set<String> getPreferenceKeys() {
        return CONFIGURATION.keySet();
    }

    /**
     * Creates the scan callback, which startLookingForEquipment needs, and then fires
     * BLUETOOTH_AUTHORIZED with an empty context.
     */
    protected void sendBluetoothManagerEvent() {
        if (this.callback == null) {
            this.callback = new ShotClassificationCallbackRunnable();
        }
        Map<String, Object> ctx = new HashMap<>();
        Event e = getEventService().createEvent(BallManager.MANAGER_EVENT, BLUETOOTH_AUTHORIZED, ctx);
        getEventService().fireEvent(e);
    }

    /**
     * Fires under MANAGER_EVENT, unlike the inner class's variant, which uses DISCOVERY_EVENT.
     */
    protected void sendBluetoothStatusEvent(boolean on) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put(BallManager.VALUE_EXTRA, on);

        Event e = getEventService().createEvent(BallManager.MANAGER_EVENT, BLUETOOTH_STATUS, ctx);
        getEventService().fireEvent(e);
    }

    /**
     * Stores the equipment when its id has no entry or the entry is not equal to it, replacing the
     * old entry. Returns true only when it stored something.
     */
    protected boolean addEquipment(Equipment ball) {
        synchronized (this.foundBalls) {
            Equipment b = this.foundBalls.get(ball.getId());
            if (!ball.equals(b)) {
                Log.debug(TAG, "Adding ball id: " + ball.getId() + ", addr: " + ball.getAddress());
                this.foundBalls.put(ball.getId(), ball);
                return true;
            }
            return false;
        }
    }

    /**
     * Order matters: first the status event, then every resolver is started, and only then are the
     * callback and scanner checked. A missing callback or scanner returns early after the
     * resolvers have already started. Scanning hands the scanner the callback object that the new
     * worker thread drains.
     */
    public void startLookingForEquipment() {
        Log.debug(TAG, "Start looking for equipment");

        Map<String, Object> c = new HashMap<>();
        c.put(VALUE_EXTRA, this.isBluetoothOn());
        Event ev = getEventService().createEvent(BallManager.DISCOVERY_EVENT, BallManager.EQUIPMENT_BLUETOOTH_STATUS, c);
        getEventService().fireEvent(ev);

        for (EquipmentResolver res : supportedEquipmentTypes) {
            res.startLookingForEquipment();
        }

        if (this.callback == null) {
            Log.warn(TAG, "Callback is null, is sendBluetoothManagerEvent called?");
            return;
        }

        if (getBLEScanner() == null){
            Log.warn(TAG, "Can't start scanning, scanner is null");
            return;
        }

        // Clears the flag that a previous stop left set on the reused callback, or the new thread
        // would exit at once.
        this.callback.shouldStop = false;
        this.callbackRunner = new Thread(this.callback);
        this.callbackRunner.start();

        getBLEScanner().scan(callback);

        if (getShakeService() == null){
            return;
        }

        getShakeService().registerListener(this);
    }

    /**
     * Raising shouldStop ends the worker after it drains its queue; the thread is not joined. The
     * scanner stops and the shake listener is removed when those services exist.
     */
    public void stopLookingForEquipment() {
        Log.debug(TAG, "Stop looking for equipment");

        if (this.callback != null) {
            this.callback.shouldStop = true;
        }
        if (getBLEScanner() != null) {
            getBLEScanner().stop();
        }

        if (getShakeService() == null){
            return;
        }

        getShakeService().removeListener(this);
    }

    /**
     * A disconnect evicts the cache entry by its EQUIPMENT_EXTRA id. Background and lock set
     * isInBackground and send BACKGROUND or LOCKED to every ball's recognizer that listens for app
     * state. Foreground and unlock clear it and send FOREGROUND or UNLOCKED. Any other action is
     * ignored.
     */
    @Override
    public void onEvent(Event event) {
        switch (event.getAction()) {
            case EQUIPMENT_DISCONNECTED_ACTION:
                synchronized (this.foundBalls) {
                    this.foundBalls.remove(event.getValue(EQUIPMENT_EXTRA));
                }
                break;

            case "com.miletor.shared.services.action.ENTER_BACKGROUND":
            case "com.miletor.shared.services.action.DEVICE_LOCKED":
                this.isInBackground = true;
                if (event.getAction().equals("com.miletor.shared.services.action.DEVICE_LOCKED")) {
                    Log.debug(TAG, "Found balls " + this.foundBalls.values().size());
                }

                for (Equipment e : ballsSnapshot()) {
                    if (e instanceof Ball) {
                        SensorTracker shotRecognizer = ((Ball) e).getShotRecognizer();
                        if (shotRecognizer instanceof SensorTracker.AppStateListener) {
                            SensorTracker.AppStateListener.AppState state = event.getAction().equals("com.miletor.shared.services.action.DEVICE_LOCKED") ?
                                    SensorTracker.AppStateListener.AppState.LOCKED :
                                    SensorTracker.AppStateListener.AppState.BACKGROUND;
                            ((SensorTracker.AppStateListener) shotRecognizer).stateChanged(state);
                        }
                    }
                }
                break;

            case "com.miletor.shared.services.action.ENTERED_FOREGROUND":
            case "com.miletor.shared.services.action.DEVICE_UNLOCKED":
                this.isInBackground = false;
                for (Equipment e : ballsSnapshot()) {
                    if (e instanceof Ball) {
                        SensorTracker shotRecognizer = ((Ball) e).getShotRecognizer();
                        if (shotRecognizer instanceof SensorTracker.AppStateListener) {
                            SensorTracker.AppStateListener.AppState state = event.getAction().equals("com.miletor.shared.services.action.DEVICE_UNLOCKED") ?
                                    SensorTracker.AppStateListener.AppState.UNLOCKED :
                                    SensorTracker.AppStateListener.AppState.FOREGROUND;
                            ((SensorTracker.AppStateListener) shotRecognizer).stateChanged(state);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public List<String> getEventTypes() {
        // The categories this listener subscribes to; getActions narrows each category to the
        // actions onEvent handles.
        return Arrays.asList("com.miletor.shared.services.category.OS_EVENT", SESSION_EVENT);
    }

    @Override
    public List<String> getActions(String eventType) {
        switch (eventType) {
            case "com.miletor.shared.services.category.OS_EVENT":
                return Arrays.asList("com.miletor.shared.services.action.ENTER_BACKGROUND",
                        "com.miletor.shared.services.action.ENTERED_FOREGROUND",
                        "com.miletor.shared.services.action.DEVICE_LOCKED",
                        "com.miletor.shared.services.action.DEVICE_UNLOCKED");
            case SESSION_EVENT:
                return Arrays.asList(EQUIPMENT_DISCONNECTED_ACTION);
            default:
                // Categories not listed in getEventTypes get null rather than an empty list.
                return null;
        }
    }

    public void updateShooterData() {
        // Give every known ball's recognizer the delegate's current shooter classifier
        for (Equipment b : ballsSnapshot()) {
            if (b instanceof Ball) {
                Ball bb = (Ball) b;
                SensorTracker shotRecognizer = bb.getShotRecognizer();

                // Only recognizers that accept a shooter classifier change. Shot classifiers and
                // the template are left as they are, so call this after the delegate's shooter
                // data changes.
                if (shotRecognizer instanceof SensorTracker.ShooterClassifierAware) {
                    Log.debug(TAG, "Updating shooter classifier for " + shotRecognizer);
                    SensorTracker.ShooterSource scls = this.delegate.getShooterClassifier(bb);
                    ((SensorTracker.ShooterClassifierAware) shotRecognizer).setShooterClassifier(scls);
                }
            }
        }
    }
}
