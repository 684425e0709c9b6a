/*
 * Process-wide setup for the app: onCreate binds ShootService, connects Firebase Auth to onLogin
 * and onLogout, and runs initializeServices before initializeComponents, because the second reads
 * the tensorflowShotClassifier that the first assigns. initializeServices sends its scan filters
 * through filtersChannel to ConnectionFilterSetup, which waits for the service connection and then
 * calls setupFilter to install the combined filter and the notification actions. Activity and
 * process lifecycle callbacks keep activity, wasInBackground and the service's background flag
 * current, and fire foreground, background, lock and unlock events. Ball approval lives in the
 * own-ball filter's approvedBalls and the equipmentConfig.ownBallId setting, and the controller
 * field tracks firmware updates.
 */
package com.miletor.basketball

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.ActivityCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.androidplot.util.PixelUtils
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.miletor.basketball.background.BackgroundBroadcastReceiver
import com.miletor.basketball.dfu.DfuService
import com.miletor.basketball.notification.NotificationBroadcastReceiver
import com.miletor.basketball.redesign.models.FirstTimeUseCarouselItemAction
import com.miletor.basketball.redesign.viewmodels.base.HttpClientProvider
import com.miletor.basketball.service.ShootService
import com.miletor.shared.equipment.BallManager
import com.miletor.shared.equipment.hw.ble.BluetoothDevice
import com.miletor.shared.equipment.hw.ble.BluetoothScanRecord
import com.miletor.shared.equipment.model.Ball
import com.miletor.shared.equipment.model.EquipmentResolver
import com.miletor.shared.equipment.model.SensorDataTransformer
import com.miletor.shared.equipment.model.android.AndroidBallFactory
import com.miletor.shared.equipment.model.android.AndroidBallManager
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.equipment.model.android.AndroidConnectionOrientedBLEBall
import com.miletor.shared.equipment.model.impl.AbstractBallModeDelegate
import com.miletor.shared.equipment.model.impl.ConnectionOrientedBLEBall
import com.miletor.shared.equipment.model.impl.HardwareVersion
import com.miletor.shared.equipment.model.impl.NewPFv2ParserFELACS
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateEFR32BG22BB
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateEFR32BG22BBStream
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateNRFBBFW9NonCalib
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateNRFBBL2CAP
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateNRFBBL2CAPStream
import com.miletor.shared.equipment.model.impl.NineDoFModeDelegateNRFBBPF2
import com.miletor.shared.equipment.model.impl.PFv2ParserDeltaEnc
import com.miletor.shared.equipment.model.impl.PrefilterDelegate
import com.miletor.shared.equipment.model.impl.SportIQTagResolver
import com.miletor.shared.equipment.model.impl.StreamingDelegate
import com.miletor.shared.javascript.Game
import com.miletor.shared.model.Equipment
import com.miletor.shared.model.android.GameModule2
import com.miletor.shared.model.android.GameModules2
import com.miletor.shared.modules.AndroidConsistencyModel
import com.miletor.shared.modules.AndroidEventModule
import com.miletor.shared.modules.AndroidModules
import com.miletor.shared.modules.AndroidServicesModule
import com.miletor.shared.modules.AndroidStorageModule
import com.miletor.shared.modules.AppModule
import com.miletor.shared.modules.AppSessionModule
import com.miletor.shared.modules.SessionModule
import com.miletor.shared.modules.BallDisconnectTracker
import com.miletor.shared.modules.CalibrationModule
import com.miletor.shared.modules.FriendsModule
import com.miletor.shared.modules.GameSoundManager
import com.miletor.shared.modules.GeocoderReverseLookup
import com.miletor.shared.modules.GeocoderService
import com.miletor.shared.modules.LocationModule
import com.miletor.shared.modules.PdmModule
import com.miletor.shared.modules.PersistenceModule
import com.miletor.shared.modules.PersistenceModule2
import com.miletor.shared.modules.SessionDataPersisterModule
import com.miletor.shared.modules.ShotConsistencyModule
import com.miletor.shared.modules.SpinAxisCalibrator
import com.miletor.shared.modules.StorageEventModule
import com.miletor.shared.modules.StorageModuleBase
import com.miletor.shared.services.AndroidEventService_
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.AndroidLocationService_
import com.miletor.shared.services.AndroidSettingsService_
import com.miletor.shared.services.AndroidStorageService_
import com.miletor.shared.services.Event
import com.miletor.shared.services.EventListener
import com.miletor.shared.services.EventService
import com.miletor.shared.services.SettingsService
import com.miletor.shared.shotclassifier.AbstractTensorflowClassifier
import com.miletor.shared.util.ActivityAwareApplication
import com.miletor.shared.util.Crashlytics
import com.miletor.shared.util.Log
import com.miletor.shared.util.Resource
import com.miletor.shared.util.ResourceHelper
import com.miletor.shared.util.ResourceHelper_
import com.miletor.tensorflow.TF2FullShotClassifierV3
import com.miletor.tensorflow.TF2ShotClassifierV3
import com.miletor.tensorflow.TensorflowShotClassifier
import com.miletor.wwise.SoundEngine
import defaults.RemoteConfigDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import no.nordicsemi.android.dfu.DfuServiceController
import no.nordicsemi.android.dfu.DfuServiceInitiator
import numeric.SensorValue
import recognition.SensorTracker.SensorType
import startup.AppInitializer
import tracking.UserTracker
import java.util.Arrays
import java.util.Locale

/**
 * onCreate registers this object both as activity lifecycle callbacks and as a
 * ProcessLifecycleOwner observer, so it receives per-activity events and app-wide start and stop
 * events.
 */
class Application : android.app.Application(), ActivityAwareApplication, android.app.Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Holds the last activity that was started or resumed. Nothing in this class resets it when
     * that activity stops or is destroyed.
     */
    var activity: Activity? = null
    var navigation: Navigation? = null
    var fileUri: Uri? = null
    /**
     * Starts true. onActivityStarted sets it to false, and onStop sets it to true only when the
     * device is unlocked and interactive, so locking the screen leaves it unchanged. onStart uses
     * it to choose ENTERED_FOREGROUND or DEVICE_UNLOCKED, and the service connection passes it to
     * setBackground.
     */
    var wasInBackground: Boolean = true
    /**
     * configureTensorflow later replaces its modeMap, but only after a successful remote-config
     * fetch.
     */
    private lateinit var tensorflowShotClassifier: TensorflowShotClassifier
    /**
     * Assigned in initializeComponents. onActivityStarted and onActivityResumed pass it the
     * current activity, so those callbacks depend on initializeComponents having finished.
     */
    private lateinit var loggerModule: StorageModuleBase
    private lateinit var sessionDataPersisterModule: SessionDataPersisterModule
    private lateinit var gpsModule: LocationModule
    private lateinit var geocoderModule: GeocoderReverseLookup
    /**
     * Starts with modules ATW and PDM. onLoginPlayer appends the player's configured modules, and
     * getBallMode reads the list.
     */
    lateinit var transporterModule: StorageEventModule
    private lateinit var friendsModule: FriendsModule
    private lateinit var shotConsistencyPersisterModule: ShotConsistencyModule
    private lateinit var shotDirectionModule: SpinAxisCalibrator
    /**
     * Assigned in initializeServices. The firmware, own-ball and primary-ball paths cancel
     * notifications by the hashCode of a ball or event id string.
     */
    lateinit var notificationManager: NotificationManager
    private lateinit var disconnectReasonModule: BallDisconnectTracker
    private lateinit var calibrationModule: CalibrationModule
    private lateinit var sessionModule: AppSessionModule
    private lateinit var resourceHelper: ResourceHelper

    /**
     * Null until the bound service connects, so every use goes through a safe call.
     */
    var shootService: ShootService? = null
    /**
     * Created once, in onActivityCreated. Whichever comes second, the service connection or the
     * activity creation, hands it to the service.
     */
    var soundService: SoundEngine? = null
    /**
     * Set on connect and cleared on disconnect. onStart and onStop only forward the background
     * state to the service while this is true.
     */
    var isServiceBound: Boolean = false
    /**
     * Callbacks for the bindService call in onCreate.
     */
    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // A local binding: the service's own Binder class gives direct access to the service
            // instance.
            val binder = service as ShootService.Binder
            shootService = binder.service
            // The sound engine exists here only if an activity was created before the service
            // connected. Otherwise onActivityCreated passes it on later.
            soundService?.apply {
                shootService?.setSoundService(this)
            }
            Log.i(TAG, "ShootService connected, app is in background: $wasInBackground")
            // The service gets the current foreground state at once, because onStart and onStop
            // only forward changes after isServiceBound becomes true on the next line.
            shootService?.setBackground(wasInBackground)
            isServiceBound = true

            // Uses a fresh Dispatchers.Default scope, not applicationScope, so onLowMemory
            // cancelling applicationScope does not stop this setup. It also means setupFilter runs
            // on a background thread.
            shootService?.let { boundService ->
                CoroutineScope(Dispatchers.Default).launch {
                    // Waits for the scan filters initializeServices sends, then installs them
                    // together with the service's game-module filter.
                    ConnectionFilterSetup(this@Application, boundService).setup()
                    // Sets the sound service again after the wait, in case onActivityCreated
                    // created it in the meantime. If it is still null, the coroutine simply ends.
                    boundService.setSoundService(soundService ?: return@launch)
                }
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            isServiceBound = false
        }
    }


    /**
     * The DFU controller of an update started by updateFirmware(ballId, bleAddress). While it is
     * non-null, isFirmwareUpdateInProgress returns true. The equipment resolver in
     * initializeServices keeps its own separate controller, which this field does not see.
     */
    private var controller: DfuServiceController? = null

    /**
     * Reads the remote-config key firmware, a JSON object keyed by Build.MANUFACTURER exactly as
     * the device reports it, with no lowercasing (configureMtu does lowercase). The inner object
     * is passed as setFirmwareVersions(0x68, {manufacturer: versions}). Gson decodes JSON numbers
     * in a Map as Double, which is why the values are typed Number. A blank value, a missing
     * manufacturer key or a non-object entry leaves the filter unchanged.
     */
    private fun configureFirmware(gson: Gson, firmwareFilter: SportIQTagResolver.FirmwareFilter) {
        val fw = FirebaseRemoteConfig.getInstance().getString("firmware")
        Log.d(TAG, "Got fw versions: $fw")
        val fwFromConfig = if (fw.isNotBlank()) gson.fromJson(fw, Map::class.java)?.get(Build.MANUFACTURER) else null
        val versions = (fwFromConfig as? Map<String, Number>)
        Log.i(TAG, "Set fw version for manufacturer: ${Build.MANUFACTURER}, model: ${Build.MODEL} to $versions")
        if (versions != null) firmwareFilter.setFirmwareVersions(0x68, mapOf(Build.MANUFACTURER to versions))
    }

    /**
     * Maps lowercase manufacturer, then SDK_INT as a string, to a list of lowercase model rules
     * that getBallMode checks. The default applies the default-MTU rule to every model of one
     * manufacturer on SDK 29. configureMtu replaces the whole map, not single entries.
     */
    var mtu: Map<String, Map<String, List<String>>> = mapOf(
        "samsung" to mapOf(
            "29" to listOf("*")
        )
    )
    /**
     * Only a value that Gson parses into a map replaces mtu; a blank string keeps the built-in
     * default. The cast is unchecked, so nested values are used as they come from the JSON.
     */
    private fun configureMtu(gson: Gson) {
        val rawConfig = FirebaseRemoteConfig.getInstance().getString("mtu")
        Log.d(TAG, "Got mtu config: $rawConfig")
        val remoteMtu = if (rawConfig.isNotBlank()) gson.fromJson(rawConfig, Map::class.java) else null
        (remoteMtu as? Map<String, Map<String, List<String>>>)?.let {
            Log.i(TAG, "Mtu updated to $it from remote config")
            mtu = it
        }
    }

    /**
     * When android_velocity_and_swish parses to a map, it becomes the classifier's modeMap, a map
     * from string to string-to-string map. Otherwise the modeMap set earlier stays.
     */
    private fun configureTensorflow(gson: Gson, tensorflowShotClassifier: TensorflowShotClassifier) {
        val json = FirebaseRemoteConfig.getInstance().getString("android_velocity_and_swish")
        Log.d(TAG, "Got android_velocity_and_swish config: $json")
        val model = if (json.isNotBlank()) gson.fromJson(json, Map::class.java) else null
        (model as? Map<String, Map<String, String>>)?.let {
            Log.i(TAG, "Tensorflow updated to $it from remote config")
            tensorflowShotClassifier.modeMap = it
        }
    }

    /**
     * NotificationChannel exists only from API 26 (O), so earlier versions return first. Creating
     * a channel whose id already exists does not add a second channel, so this can run on every
     * start.
     */
    private fun createCommentsNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val channel = NotificationChannel(CHANNEL_ID, "Comment Service",
            NotificationManager.IMPORTANCE_HIGH)
        channel.description = "Comment service channel"
        channel.enableVibration(false)
        val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Registers the default channel siq-default together with the DFU, ShootService and comments
     * channels, all inside one API-26 branch. Below API 26, none of them is created.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel (Android 8.0 and higher)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "SIQ Default"
            val descriptionText = "Default notification channel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("siq-default", name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            DfuServiceInitiator.createDfuNotificationChannel(this)
            ShootService.createNotificationChannel(this)
            createCommentsNotificationChannel(this)
        }
    }

    /**
     * This channel exists only while the app is in the background: onStop creates it when the user
     * leaves with the screen unlocked, and onStart deletes it again.
     */
    private fun createUserIntercationBackgroundChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel("siq-user-interaction-background-only", "SIQ User Interaction (Background)", NotificationManager.IMPORTANCE_HIGH)
        channel.description = "User interaction service channel"
        channel.enableVibration(false)
        val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * The second startup step. It creates the singleton modules (storage logging, sessions,
     * session persistence, location, geocoding, friends, shot consistency, PDM) and gives them the
     * shared event and Firestore persistence services. It also installs the Resource delegate that
     * shared code uses for localized strings.
     */
    private fun initializeComponents() {
        val eventService = AndroidEventService_.getInstance_(applicationContext)
        val firestorePersistenceService = AndroidFirestorePersistenceService_.getInstance_(applicationContext)

        loggerModule = AndroidStorageModule.getInstance(applicationContext)
        // Most action names are built from SensorType constant names, so renaming an
        // enum constant changes the action string that is logged.
        loggerModule.registerActions("com.miletor.shared.equipment.category.SESSION",
            "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED",
            "com.miletor.shared.equipment.action.${SensorType.RESERVED}",
            "com.miletor.shared.equipment.action.${SensorType.TOTAL_ACCELERATION}",
            "com.miletor.shared.equipment.action.${SensorType.RAW}",
            "com.miletor.shared.equipment.action.${SensorType.ACCELERATION}",
            "com.miletor.shared.equipment.action.${SensorType.MAGNETOMETER}",
            "com.miletor.shared.equipment.action.${SensorType.ANGULAR}",
            "com.miletor.shared.equipment.action.PACKET_COUNTER",
            "com.miletor.shared.equipment.action.RSSI",
        )
        // The log lines of these actions are written by the logger's own line formatter.
        loggerModule.setReducer(loggerModule.LineFormatter())

        sessionModule = AppSessionModule.getInstance(applicationContext)
        sessionModule.setScanForNewBalls(false)
        sessionModule.setPauseInBackground(false)
        // The join and ignore buttons of a session invite (askToJoinSession) go to the module's
        // handleAction, which hands them to the join-session delegate.
        val joinIntent = Intent(this, NotificationBroadcastReceiver::class.java).apply {
            action = "join"
            addCategory(SessionModule.CATEGORY_JOIN_SESSION)
            putExtra("com.miletor.shared.services.extra.ALERT", "sessionmodule_join_join")
        }
        val ignoreIntent = Intent(this, NotificationBroadcastReceiver::class.java).apply {
            action = "ignore"
            addCategory(SessionModule.CATEGORY_JOIN_SESSION)
            putExtra("com.miletor.shared.services.extra.ALERT", "sessionmodule_join_ignore")
        }
        AndroidEventService_.getInstance_(this).addActions(sessionModule, SessionModule.CATEGORY_JOIN_SESSION, joinIntent, ignoreIntent)

        sessionDataPersisterModule = PersistenceModule2.getInstance(applicationContext)
        sessionDataPersisterModule.setPersistOnGameEvents(true)

        // The token is fetched once at startup. FcmTokenUpdater writes to Firestore only if a
        // player is already loaded, so a token that arrives before login reaches only
        // PushTokenRegistry through this call.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> FcmTokenUpdater(firestorePersistenceService)(token) }

        gpsModule = LocationModule.getInstance(applicationContext)
        gpsModule.setPersistenceService(firestorePersistenceService)

        geocoderModule = GeocoderService.getInstance(applicationContext)
        geocoderModule.setGeocoder(Geocoder(applicationContext))

        transporterModule = AndroidServicesModule.getInstance(applicationContext)
        // A mutable list, because onLoginPlayer appends to it. getBallMode reads it when it
        // chooses a delegate.
        transporterModule.setModules(mutableListOf("ATW", "PDM"))

        friendsModule = FriendsModule.getInstance(applicationContext)
        friendsModule.setScanEnabled(true)
        friendsModule.setUserIdProvider(CurrentUserIdProvider(firestorePersistenceService))
        friendsModule.setPersistenceService(firestorePersistenceService)
        friendsModule.setEventService(eventService)

        shotConsistencyPersisterModule = AndroidConsistencyModel.getInstance(applicationContext)

        shotDirectionModule = AndroidModules.getInstance(applicationContext)

        // Advertising and scanning run in an IO coroutine on applicationScope, so onLowMemory
        // cancelling that scope also cancels this job if it has not finished.
        applicationScope.launch(Dispatchers.IO) {
            friendsModule.startAdvertising()
            friendsModule.startScanning()
        }

        disconnectReasonModule = AndroidEventModule.getInstance(applicationContext)

        calibrationModule = CalibrationModule.getInstance(applicationContext)

        val persistenceModule = PersistenceModule.getInstance(applicationContext)
        persistenceModule.setPersistenceService(firestorePersistenceService)
        persistenceModule.setEventService(eventService)

        FirebaseCrashlytics.getInstance().setCustomKey("model", Build.MODEL)

        val appModule = AppModule.getInstance(applicationContext)
        appModule.setEventService(eventService)
        appModule.setPersistenceService(firestorePersistenceService)
        appModule.geocoderModule = geocoderModule

        val pdmModule = PdmModule.getInstance()
        pdmModule.setPersistenceService(firestorePersistenceService)
        pdmModule.setVelocityClassifier(tensorflowShotClassifier)

        // Shared code names strings by resource name; an unknown name is used as the format.
        Resource.delegate = object : Resource.Delegate {
            override fun localize(key: String, vararg args: Any?): String {
                val resId = resources.getIdentifier(key, "string", packageName)
                // Example: a key that names a string resource is formatted from that resource with
                // args. An unknown key such as "%d shots" with argument 3 gives "3 shots".
                return if (resId != 0) applicationContext.getString(resId, *args) else String.format(key, *args)
            }
        }
    }

    /**
     * The first startup step. It sets the logging, persistence, storage and crash delegates, and
     * configures the ball manager: its delegate, ball factory, shot recognizer and a
     * firmware-update resolver. It then builds the scan filters, sends them into filtersChannel
     * and starts the remote-config fetch. onCreate catches an UnsatisfiedLinkError from this
     * method, and the steps after the failing line are then skipped.
     */
    private fun initializeServices() {
        createNotificationChannel()
        val eventService = AndroidEventService_.getInstance_(applicationContext)
        eventService.setNotificationReceiver(NotificationBroadcastReceiver::class.java)

        // Sends the shared Log facade to android.util.Log.println, so the shared level value is
        // used directly as the Android priority.
        Log.delegate = Log.Delegate { logLevel, tag, message -> android.util.Log.println(logLevel, tag, message) }

        val firestorePersistenceService = AndroidFirestorePersistenceService_.getInstance_(applicationContext)
        // The persistence service identifies the user by the Firebase Auth uid, or by null while
        // nobody is signed in.
        firestorePersistenceService.setDelegate { FirebaseAuth.getInstance().currentUser?.uid }

        Crashlytics.delegate = CrashlyticsDelegate()

        // Storage is keyed by the current player's identifier, not by the auth uid.
        AndroidStorageService_.getInstance_(applicationContext).setDelegate { firestorePersistenceService.currentPlayer?.identifier }

        notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val androidBallManager = AndroidBallManager_.getInstance_(applicationContext)
        val shotClassifier = TF2ShotClassifierV3(assets)
        val fullShotClassifier = TF2FullShotClassifierV3(assets)
        // Both classifiers are built from the app's assets. BallManagerDelegate chooses between
        // them for each ball.
        androidBallManager.setDelegate(BallManagerDelegate(fullShotClassifier, shotClassifier, this))

        val settingsService = AndroidSettingsService_.getInstance_(applicationContext)
        settingsService.setPreferenceKey("default.enabled_autoreconnect", 1)

        // The factory decides, for each discovered device, whether a ball can be built and which
        // mode delegate class drives it.
        androidBallManager.setBallFactory(object : AndroidBallFactory(this) {
            // Left empty, so the settings service the base factory would receive is dropped.
            // newConnectionOrientedBLEBall uses the captured settingsService instead.
            override fun setSettingsService(settingsService: SettingsService?) {}

            override fun getEventService(): EventService {
                return eventService
            }

            // A device becomes a ball only if an Equipment record is stored under its Bluetooth
            // address; an unknown address returns null. The record's hardware and firmware
            // versions are asserted non-null, so a record missing either one throws here.
            override fun getBall(device: BluetoothDevice): Ball? {
                val equipment = firestorePersistenceService.get(device.address, Equipment::class.java)
                return equipment?.run {
                    super.getBall(device,
                        hardwareVersion!!,
                        firmwareVersion!!,
                            address)
                }
            }

            // Returns a delegate class, not an instance, so per-ball options travel through static
            // fields of the delegate classes. Those fields are shared, so every later instance
            // sees the values from the most recent call.
            override fun getBallMode(hw: Int, fw: Int): Class<out AbstractBallModeDelegate> {
                // Example: on LsmLis hardware a raw reading of 200 becomes 200 * 3 / 20 = 30.0,
                // computed in float. Other hardware converts through SensorValue.
                val sensorTransformer = if (HardwareVersion(hw).isLsmLis) {
                    SensorDataTransformer { x: Short -> x.toFloat() * 3 / 20 }
                } else {
                    SensorDataTransformer { x: Short -> SensorValue(x).toFloat() }
                }
                // Streaming is used when the current game module's abbreviation is in
                // transporterModule.modules, or when the player's
                // "equipmentConfig.prefilter" is explicitly false. A missing or non-Boolean value
                // counts as true and keeps the prefilter path. With no bound service or no game
                // module the abbreviation is null and fails the first test.
                val useStreamingMode = transporterModule.modules.contains(shootService?.gameModule?.abbr) ||
                        !(firestorePersistenceService.currentPlayer?.getConfig("equipmentConfig.prefilter") as? Boolean ?: true)
                Log.i(TAG, "useStreamingMode $useStreamingMode")
                // Example choices: for hw 0x68 with streaming, fw 19 returns
                // NineDoFModeDelegateNRFBBL2CAPStream and fw 18 returns
                // NineDoFModeDelegateNRFBBFW9NonCalib. Without streaming, fw 19 returns
                // NineDoFModeDelegateNRFBBL2CAP and fw 18 returns NineDoFModeDelegateNRFBBPF2 with
                // PFv2ParserDeltaEnc. For 0x70 and 0x71 the choice is between the EFR32 stream and
                // non-stream delegates, and for any other hw between StreamingDelegate and
                // PrefilterDelegate.
                when (hw) {
                    0x68 -> {
                        if (useStreamingMode) {
                            return if (fw > 18) {
                                NineDoFModeDelegateNRFBBPF2.magDataTransformer = sensorTransformer
                                NineDoFModeDelegateNRFBBL2CAPStream::class.java
                            } else {
                                NineDoFModeDelegateNRFBBFW9NonCalib.magDataTransformer = sensorTransformer
                                NineDoFModeDelegateNRFBBFW9NonCalib::class.java
                            }
                        }
                        // The MTU rule is checked only on the non-streaming path. If the
                        // manufacturer or SDK has no entry, useDefaultMtu keeps the value it
                        // already had. Example: the rules ["*", "!abc"] give true for model xyz
                        // and false for model abc.
                        mtu[Build.MANUFACTURER.lowercase(Locale.ROOT)]?.get(Build.VERSION.SDK_INT.toString())?.let {
                            val model = Build.MODEL.lowercase(Locale.ROOT)
                            // "*" or the model name enables the default MTU, "!model" excludes a model
                            NineDoFModeDelegateNRFBBPF2.useDefaultMtu = (it.contains("*") || it.contains(model)) && !it.contains("!$model")
                            Log.i(TAG, "Using default mtu ${NineDoFModeDelegateNRFBBPF2.useDefaultMtu} for ${Build.MANUFACTURER}, ${Build.MODEL} and ${Build.VERSION.SDK_INT}")
                            Log.d(TAG, "Remote config for mtu $it")
                        }
                        // The rel/final.bin asset is read in full on every non-streaming 0x68
                        // call, and use closes the stream afterwards.
                        val sdParams = assets.open("rel/final.bin").use { it.readBytes() }
                        if (fw > 18) {
                            NineDoFModeDelegateNRFBBPF2.sdParams = sdParams
                            NineDoFModeDelegateNRFBBPF2.magDataTransformer = sensorTransformer
                            NineDoFModeDelegateNRFBBPF2.useDefaultMtu = NineDoFModeDelegateNRFBBPF2.useDefaultMtu
                            return NineDoFModeDelegateNRFBBL2CAP::class.java
                        }
                        NineDoFModeDelegateNRFBBPF2.sdParams = sdParams
                        NineDoFModeDelegateNRFBBPF2.magDataTransformer = sensorTransformer
                        NineDoFModeDelegateNRFBBPF2.parserClass = PFv2ParserDeltaEnc::class.java
                        return NineDoFModeDelegateNRFBBPF2::class.java
                    }
                    0x70, 0x71 -> {
                        if (useStreamingMode) {
                            NineDoFModeDelegateEFR32BG22BBStream.magDataTransformer = sensorTransformer
                            return NineDoFModeDelegateEFR32BG22BBStream::class.java
                        }
                        mtu[Build.MANUFACTURER.lowercase(Locale.ROOT)]?.get(Build.VERSION.SDK_INT.toString())?.let {
                            val model = Build.MODEL.lowercase(Locale.ROOT)
                            // "*" or the model name enables the default MTU, "!model" excludes a model
                            NineDoFModeDelegateEFR32BG22BB.useDefaultMtu = (it.contains("*") || it.contains(model)) && !it.contains("!$model")
                            Log.i(TAG, "Using default mtu ${NineDoFModeDelegateEFR32BG22BB.useDefaultMtu} for ${Build.MANUFACTURER}, ${Build.MODEL} and ${Build.VERSION.SDK_INT}")
                            Log.d(TAG, "Remote config for mtu $it")
                        }
                        NineDoFModeDelegateEFR32BG22BB.magDataTransformer = sensorTransformer
                        NineDoFModeDelegateEFR32BG22BB.parserClass = NewPFv2ParserFELACS::class.java
                        return NineDoFModeDelegateEFR32BG22BB::class.java
                    }
                    else -> {
                        if (useStreamingMode) {
                            StreamingDelegate.magDataTransformer = sensorTransformer
                            return StreamingDelegate::class.java
                        }
                        // On this path sdParams come from TensorflowShotClassifier.getSDModel, not
                        // from the bundled asset.
                        PrefilterDelegate.sdParams = TensorflowShotClassifier.getSDModel()
                        PrefilterDelegate.magDataTransformer = sensorTransformer
                        return PrefilterDelegate::class.java
                    }
                }
            }

            // Wraps the ball built by the base factory and, when the bleMode setting is present,
            // applies it as a ConnectionMethod. Its string form must match an enum constant name
            // exactly, or valueOf throws IllegalArgumentException.
            override fun newConnectionOrientedBLEBall(device: BluetoothDevice, mode: Class<out AbstractBallModeDelegate>, hwVersion: Int, fwVersion: Int, address: String?, selfTest: Int, batteryLevel: Int, rssi: Int): ConnectionOrientedBLEBall {
                val ball = super.newConnectionOrientedBLEBall(device, mode, hwVersion, fwVersion, address, selfTest, batteryLevel, rssi) as AndroidConnectionOrientedBLEBall
                settingsService.settingForPreferenceKey("bleMode")?.run {
                    val connectionMethod = AndroidConnectionOrientedBLEBall.ConnectionMethod.valueOf(this.toString())
                    Log.i(TAG, "Setting ball method to $connectionMethod")
                    ball.setConnectionMethod(connectionMethod)
                }
                return ball
            }
        })

        tensorflowShotClassifier = TensorflowShotClassifier()

        // Classifiers get the current player's identifier as player id, or null while no player is
        // loaded.
        AbstractTensorflowClassifier.delegate = object : AbstractTensorflowClassifier.Delegate() {
            override fun getPlayerId(): String? {
                return firestorePersistenceService.currentPlayer?.identifier
            }
        }

        // This logger ignores all three arguments, so classifier log calls produce no output.
        AbstractTensorflowClassifier.logger = AbstractTensorflowClassifier.Logger { _, _, _ -> }

        tensorflowShotClassifier.assetManager = applicationContext.assets
        // The classifier's config lookup answers false for flipY and null for every other key.
        tensorflowShotClassifier.init { key ->
            when (key) {
                "flipY" -> false
                else -> null
            }
        }
        androidBallManager.setRecognizer(tensorflowShotClassifier)

        // This resolver never instantiates equipment, because canInstantiate returns false.
        // createEquipment only decides whether to start a firmware update through the DFU library.
        // The payload length is 8 * 3 + 3 = 27 bytes.
        androidBallManager.addEquipmentType(object : EquipmentResolver {
            private val SPORTIQ_MANUFACTURER_ID = byteArrayOf(0x2b, 0x01)
            private val MAX_PAYLOAD_SIZE = 8 * 3 + 3

            private var address: String? = null
            private var controller: DfuServiceController? = null
            // Holds the addresses already handed to DFU. Nothing here removes entries, so each
            // address starts at most one update through this resolver while the process lives.
            private val recentlyUpdated = mutableListOf<String>()

            // Example: a record with byte 2 = 0x68 and byte 13 = 2 goes on to updateFirmware. Byte
            // 13 = 3, or any other hardware byte, returns false. Masking with 0xff makes bytes
            // above 0x7f compare as unsigned values.
            override fun createEquipment(scanRecord: BluetoothScanRecord?, manager: BallManager): Boolean {
                // Arrays.copyOfRange pads short records with zeros
                val data = Arrays.copyOfRange(scanRecord?.scanRecord, 0, MAX_PAYLOAD_SIZE)
                val fw = data.get(13).toInt().and(0xff)
                val hw = data[2].toInt().and(0xff)
                if (hw !in arrayOf(0x68)) {
                    Log.i(TAG, "Firmware update n/a for hardware $hw")
                    return false
                }
                if (fw > 2) {
                    Log.i(TAG, "Firmware update n/a for version $fw")
                    return false
                }

                return updateFirmware(scanRecord!!.device)
            }

            // Returns true when an update was just started, or whenever controller is set, even
            // for a different device. Returns false when this address was already updated.
            fun updateFirmware(device: BluetoothDevice): Boolean {
                Log.i(TAG, "Firmware update for ${device.address}")
                if (controller != null) {
                    Log.i(TAG, "Firmware update already in progress for $address")
                    return true
                }
                if (recentlyUpdated.contains(device.address)) {
                    Log.i(TAG, "Firmware update already done for $address")
                    return false
                }
                address = device.address
                recentlyUpdated.add(address!!)
                val dfuServiceInitiator = DfuServiceInitiator(device.address)
                    .setDeviceName(device.name)
                    .setKeepBond(false)
                // The firmware package is the app's raw resource fw, addressed by an
                // android.resource URI.
                dfuServiceInitiator.setZip(Uri.parse("android.resource://com.miletor.basketball/raw/fw"), null)
                // start launches DfuService. The returned controller marks an update as in
                // progress until startLookingForEquipment clears it.
                controller = dfuServiceInitiator.start(this@Application, DfuService::class.java)
                return true
            }

            // Clears the in-progress marker when looking for equipment starts again, but keeps
            // recentlyUpdated.
            override fun startLookingForEquipment() {
                address = null
                controller = null
            }

            override fun canInstantiate(scanRecord: BluetoothScanRecord?): Boolean {
                return false
            }

        })

        val gson = GsonBuilder().create()

        // Built with the device manufacturer and model. Each addBallType call registers one
        // hardware value with two further numbers, and configureFirmware later adds remote
        // versions for 0x68.
        val firmwareFilter = SportIQTagResolver.FirmwareFilter(Build.MANUFACTURER, Build.MODEL)
        firmwareFilter.addBallType(0x68, 0x11, 0x11)
        firmwareFilter.addBallType(0x6a, 1, 1)
        firmwareFilter.addBallType(0xaa, 1, 1)
        firmwareFilter.addBallType(0x8a, 1, 1)
        firmwareFilter.addBallType(0x4b, 1, 1)
        firmwareFilter.addBallType(0x2b, 1, 1)
        firmwareFilter.addBallType(0x6c, 1, 1)
        firmwareFilter.addBallType(0x8c, 1, 1)
        firmwareFilter.addBallType(0x2c, 1, 1)
        firmwareFilter.addBallType(0x70, 1, 1)
        firmwareFilter.addBallType(0x71, 1, 1)
        firmwareFilter.setEventService(eventService)

        // update and skip become the action buttons of FIRMWARE_TOO_OLD_CATEGORY, and update is
        // also the category's default action.
        val updateIntent = Intent(this, NotificationBroadcastReceiver::class.java).apply {
            action = "update"
            addCategory("FIRMWARE_TOO_OLD_CATEGORY")
            putExtra("com.miletor.shared.services.extra.ALERT", getString(R.string.ballmanager_firmware_update))
            putExtra("com.miletor.shared.services.extra.ICON", R.drawable.ic_ball_gray)
        }

        val skipIntent = Intent(this, NotificationBroadcastReceiver::class.java).apply {
            action = "skip"
            addCategory("FIRMWARE_TOO_OLD_CATEGORY")
            putExtra("com.miletor.shared.services.extra.ALERT", getString(R.string.ballmanager_firmware_skip))
            putExtra("com.miletor.shared.services.extra.ICON", R.drawable.ic_ball_gray)
        }
        eventService.addDefaultAction("FIRMWARE_TOO_OLD_CATEGORY", updateIntent)
        eventService.addActions(object : EventListener {
            override fun handleAction(s: String?, event: Event?) {
                // Events without an EVENT_ID string are ignored. update starts DFU for the address
                // in the BLE extra. Any other action only cancels the notification whose id is the
                // EVENT_ID's hashCode. In both cases the current activity, if there is one, is
                // sent to openShoot.
                val eventId = event?.getValue("com.miletor.shared.services.extra.EVENT_ID") as? String ?: return
                when (s) {
                    "update" -> updateFirmware(eventId, event?.getValue("com.miletor.shared.equipment.extra.BLE") as? String)
                    else -> {
                        Log.w(TAG, "No action for $s")
                        notificationManager.cancel(eventId.hashCode())
                    }
                }
                getCurrentActivity()?.let {
                    Navigation.openShoot(it)
                }
            }

        }, "FIRMWARE_TOO_OLD_CATEGORY", updateIntent, skipIntent)

        // The configure methods run only after fetchAndActivate succeeds. On failure, mtu keeps
        // its built-in map, the firmware filter gets no remote versions and the classifier keeps
        // its modeMap.
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setDefaultsAsync(RemoteConfigDefaults.resourceId)
        val task = remoteConfig.fetchAndActivate()
        task.addOnSuccessListener {
            configureFirmware(gson, firmwareFilter)
            configureMtu(gson)
            configureTensorflow(gson, tensorflowShotClassifier)
        }


        val bleFilter = SportIQTagResolver.BluetoothFilter(androidBallManager)
        val findMyBallFilter = SportIQTagResolver.FindMyBallFilter()
        findMyBallFilter.setEventService(eventService)
        // Sightings are stored under the current player, or "unknown" while nobody is signed in.
        findMyBallFilter.setDelegate(FindMyBallDelegate(firestorePersistenceService))

        val findLostBleFilter = SportIQTagResolver.LostFilter()
        findLostBleFilter.advertisingTimeout = 6000
        findLostBleFilter.setBallManager(androidBallManager)
        findLostBleFilter.setEventService(eventService)

        val findOwnBallFilter = SportIQTagResolver.OwnBallFilter(-60)
        findOwnBallFilter.setEventService(eventService)
        findOwnBallFilter.setSettingsService(settingsService)
        // send is a suspending call, so it runs in a coroutine. With the channel's capacity of 1
        // it returns at once unless an earlier array is still unread.
        CoroutineScope(Dispatchers.Default).launch {
            filtersChannel.send(arrayOf<SportIQTagResolver.Filter>(bleFilter, findLostBleFilter, findMyBallFilter, findOwnBallFilter, firmwareFilter))
        }

        resourceHelper = ResourceHelper_.getInstance_(this)
        resourceHelper.setR(R::class.java)
    }

    /**
     * Runs from the auth listener whenever a user is signed in. It registers the background
     * receiver, turns location always-on, loads the current player asynchronously and adds game
     * modules. setupGameModules is called right away, not from the getCurrentPlayer callback.
     */
    private fun onLogin() {
        BackgroundBroadcastReceiver.register(this)
        AndroidLocationService_.getInstance_(applicationContext).setAlwaysOn(true)

        val firestorePersistenceService = AndroidFirestorePersistenceService_.getInstance_(this)
        firestorePersistenceService.get("casual", com.miletor.shared.model.Player::class.java)
        firestorePersistenceService.getCurrentPlayer { list ->
            run {
                onLoginPlayer(this, list)
            }
        }
        setupGameModules()
    }

    /**
     * Only the first player in the list is used; an empty list does nothing. Example: modules
     * [ATW, PDM] with the config list [PDM, X1] become [ATW, PDM, X1], because entries already
     * present are skipped. PDM data is reprocessed only when isUpdateNeeded returns true.
     */
    private fun onLoginPlayer(
        application: Application,
        list: List<*>
    ) {
        list.firstOrNull()?.let {
            it as com.miletor.shared.model.Player
            FirstTimeUseCarouselItemAction.updateFirstTimeUse()
            (it.getConfig("sessionLogTransporter.modules") as? List<String>?)?.forEach {
                if (!application.transporterModule.modules.contains(it)) {
                    application.transporterModule.modules.add(it)
                }
            }
            (it.getConfig("sessionLogTransporter.path") as? String?)?.let {
                application.transporterModule.setBasePath(it)
            }
            it.pdmData?.run {
                val pdmModule = PdmModule.getInstance()
                if (pdmModule.isUpdateNeeded(this)) {
                    pdmModule.reprocessPdm(this)
                }
            }
        }
    }

    /**
     * Runs whenever the auth state has no user, which includes the listener's first call at
     * startup while signed out. Glide's disk cache is cleared in an IO coroutine because Glide
     * requires a background thread for that, while clearMemory runs on the main thread, where
     * Firebase delivers the auth listener.
     */
    private fun onLogout() {
        val glide = Glide.get(applicationContext)
        CoroutineScope(Dispatchers.IO).launch {
            glide.clearDiskCache()
        }
        glide.clearMemory()

        GameModules2.clearModules()
        AndroidLocationService_.getInstance_(applicationContext).setAlwaysOn(false)

        val firestorePersistenceService = AndroidFirestorePersistenceService_.getInstance_(applicationContext)
        firestorePersistenceService.onLogout()

        AppModule.getInstance(applicationContext).clearState()

        notificationManager.cancelAll()

        UserTracker.clearUser()
    }

    /**
     * ConnectionFilterSetup calls this from a Dispatchers.Default coroutine. It publishes the
     * compound filter in NotificationBroadcastReceiver.filter, which authorizeBall, rejectBall and
     * updateBallAsPrimary read; before this they find null and change nothing. It then registers
     * the own-ball and link notification actions, installs a SportIQTagResolver on the ball
     * manager and shares it with BackgroundBroadcastReceiver, and registers the ball manager and a
     * new Game as preference holders.
     */
    fun setupFilter(compoundFilter: SportIQTagResolver.CompoundFilter) {
        NotificationBroadcastReceiver.filter = compoundFilter

        val acceptIntent = Intent(this, NotificationBroadcastReceiver::class.java).apply {
            action = "accept"
            putExtra("com.miletor.shared.services.extra.ALERT", getString(R.string.ballmanager_accept_once))
            putExtra("com.miletor.shared.services.extra.ICON", R.drawable.ic_ball_gray)
            addCategory("OWN_BALL_CATEGORY")
        }

        val rejectIntent = Intent(this, NotificationBroadcastReceiver::class.java).apply {
            action = "reject"
            putExtra("com.miletor.shared.services.extra.ALERT", getString(R.string.ballmanager_reject))
            putExtra("com.miletor.shared.services.extra.ICON", R.drawable.ic_ball_gray)
            addCategory("OWN_BALL_CATEGORY")
        }

        val primaryIntent = Intent(this, NotificationBroadcastReceiver::class.java).apply {
            action = "primary"
            putExtra("com.miletor.shared.services.extra.ALERT", getString(R.string.ballmanager_set_as_primary))
            putExtra("com.miletor.shared.services.extra.ICON", R.drawable.ic_ball_gray)
            addCategory("OWN_BALL_CATEGORY")
        }

        val eventService = AndroidEventService_.getInstance_(this)
        eventService.addDefaultAction("OWN_BALL_CATEGORY", acceptIntent)
        eventService.addActions(object : EventListener {
            override fun handleAction(s: String?, event: Event?) {
                // Own-ball events carry the ball id in the EQUIPMENT extra, and the notification
                // with that id's hashCode is cancelled before any branch runs. The branch follows
                // event.action, not the action string s. primary adds the id to ownBallId and
                // approves it. An unknown action only opens the shoot screen.
                val eventId = event?.getValue("com.miletor.shared.equipment.extra.EQUIPMENT") as? String ?: return
                notificationManager.cancel(eventId.hashCode())
                when (event?.action) {
                    "accept" -> authorizeBall(eventId)
                    "reject" -> rejectBall(eventId)
                    "primary" -> {
                        makeBallPrimary(eventId)
                        authorizeBall(eventId)
                        getCurrentActivity()?.let {
                            Navigation.openShoot(it)
                        }
                    }
                    else -> {
                        getCurrentActivity()?.run {
                            Navigation.openShoot(this)
                        }
                    }
                }
            }

        }, "OWN_BALL_CATEGORY", acceptIntent, rejectIntent, primaryIntent)

        // navigation is replaced on each call and registered as the listener for LINK actions.
        navigation = Navigation()
        val linkIntent = Intent(this, NotificationBroadcastReceiver::class.java).apply {
            action = "link"
            addCategory("LINK")
            putExtra("com.miletor.shared.services.extra.ALERT", getString(R.string.ballmanager_firmware_update))
            putExtra("com.miletor.shared.services.extra.ICON", R.drawable.ic_ball_gray)
        }
        eventService.addDefaultAction("LINK", linkIntent)
        eventService.addActions(navigation, "LINK")

        val resolver = SportIQTagResolver(compoundFilter)
        val androidBallManager = AndroidBallManager_.getInstance_(this)
        androidBallManager.addEquipmentType(resolver)
        androidBallManager.shakeService.setEnabled(false)
        BackgroundBroadcastReceiver.resolver = resolver

        val game = Game()
        game.setBallManager(androidBallManager)

        val settingsService = AndroidSettingsService_.getInstance_(this)
        settingsService.addPreferences(androidBallManager)
        settingsService.addPreferences(game)
    }

    /**
     * The remote game_modules JSON is parsed as a list of GameModule2. Any RuntimeException from
     * Gson, such as a syntax error, drops the whole list. Each module gets the AssetManager before
     * it is added. After that, one module per practice of the current player is added.
     */
    private fun setupGameModules() {
        FirebaseRemoteConfig.getInstance().getString("game_modules").takeIf { it.isNotBlank() }?.let {
            var modules: List<com.miletor.shared.model.android.GameModule2>?
            try {
                modules = GsonBuilder().serializeNulls().create().fromJson<List<com.miletor.shared.model.android.GameModule2>>(it, object : TypeToken<List<com.miletor.shared.model.android.GameModule2>>(){}.type)
            } catch (e: RuntimeException) {
                modules = null
            }
            modules?.run {
                val newModules = arrayListOf<com.miletor.shared.model.android.GameModule2>()
                for (module in this) {
                    module.assetManager = assets
                    newModules.add(module)
                }
                for (module in newModules) {
                    Log.i(TAG, "Adding module $module")
                }
                com.miletor.shared.model.android.GameModules2.addModules(newModules)
            }
        }

        val player = AndroidFirestorePersistenceService_.getInstance_(applicationContext).currentPlayer
        val practiceModules = player.practices.map { GameModule2(assets, it) }
        for (module in practiceModules) {
            Log.i(TAG, "Adding practice $module")
        }
        GameModules2.addModules(practiceModules)
    }

    /**
     * Marks the ball id ACCEPTED in the own-ball filter. Nothing happens while
     * NotificationBroadcastReceiver.filter is null or has no OwnBallFilter.
     */
    fun authorizeBall(ballId: String)  {
        val auth = SportIQTagResolver.OwnBallFilter.Auth(SportIQTagResolver.OwnBallFilter.Auth.Result.ACCEPTED)
        NotificationBroadcastReceiver.filter?.getFilter(SportIQTagResolver.OwnBallFilter::class.java)
            ?.approvedBalls?.put(
                ballId,
                auth
            )
    }

    /**
     * Copies the stored id set into a new mutable set before removing, so the stored value is not
     * changed in place; a missing or non-set value counts as empty. Example: {a, b} with b removed
     * stores {a}.
     */
    fun makeBallNonPrimary(ballId: String)  {
        val settingsService = AndroidSettingsService_.getInstance_(this)
        val eligibleBalls = mutableSetOf<String>()
        eligibleBalls.addAll(settingsService.settingForPreferenceKey("equipmentConfig.ownBallId") as? MutableSet<String> ?: mutableSetOf())
        eligibleBalls.remove(ballId)
        settingsService.setPreferenceKey("equipmentConfig.ownBallId", eligibleBalls)
    }

    /**
     * Adds to the set rather than replacing it, so several ids can be primary at the same time.
     * updateBallAsPrimary is the method that replaces the set with a single id.
     */
    fun makeBallPrimary(ballId: String)  {
        val settingsService = AndroidSettingsService_.getInstance_(this)
        val eligibleBalls = mutableSetOf<String>()
        eligibleBalls.addAll(settingsService.settingForPreferenceKey("equipmentConfig.ownBallId") as? MutableSet<String> ?: mutableSetOf())
        eligibleBalls.add(ballId)
        settingsService.setPreferenceKey("equipmentConfig.ownBallId", eligibleBalls)
    }

    /**
     * The sound engine is built once, with the first created activity, and handed to the service
     * if it is already bound. GameSoundManager is configured once, while it still has no sound
     * service. It reads the sounds remote-config value active at that moment, so a later fetch
     * does not change its mappings.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (soundService == null) {
            soundService = SoundEngine.create(this, activity)
            soundService?.apply {
                shootService?.setSoundService(this)
            }
        }

        val gameSoundManager = GameSoundManager.getInstance()
        if (gameSoundManager.getSoundService() == null) {
            val settingsService = AndroidSettingsService_.getInstance_(this)
            settingsService.addPreferences(soundService)
            val soundConfig = FirebaseRemoteConfig.getInstance().getString("sounds")
            Log.d(TAG, "Got sound from config: $soundConfig")
            val map = if (soundConfig.isNotBlank()) Gson().fromJson(soundConfig, Map::class.java) else null
            gameSoundManager.setEventMappings(map as? Map<String, Any>)
            gameSoundManager.setSoundService(soundService)
            gameSoundManager.setEventService(AndroidEventService_.getInstance_(this))
            gameSoundManager.setSettingsService(settingsService)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d(TAG, "activity paused $activity")
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d(TAG, "activity resumed $activity")
        this.activity = activity
        loggerModule.setActivity(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * Starting any activity clears wasInBackground and the game-sound background flag, and points
     * activity and the storage module at that activity.
     */
    override fun onActivityStarted(activity: Activity) {
        Log.d(TAG, "activity started $activity")
        wasInBackground = false
        this.activity = activity
        loggerModule.setActivity(activity)
        GameSoundManager.getInstance().setInBackground(false)
    }

    override fun onActivityStopped(activity: Activity) {
    }

    /**
     * Implements ActivityAwareApplication. The notification handlers here use it to call
     * Navigation.openShoot.
     */
    override fun getCurrentActivity(): Activity? {
        return activity
    }

    /**
     * Cancels every coroutine launched in applicationScope and installs a fresh MainScope so later
     * launches still work. Jobs on other scopes, such as the service-connected setup, keep
     * running.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        applicationScope.cancel("onLowMemory() called by system")
        applicationScope = MainScope()
    }

    /**
     * A process-wide start, delivered when the first activity starts. It deletes the
     * background-only channel that onStop created, fires ENTERED_FOREGROUND after the user left
     * the app and DEVICE_UNLOCKED otherwise, and tells a bound service that it is in the
     * foreground.
     */
    override fun onStart(owner: LifecycleOwner) {
        BackgroundBroadcastReceiver.isInBackground = false
        BackgroundBroadcastReceiver.register(applicationContext)
        // onStop removes the listener, so it is registered again here without a duplicate.
        AndroidEventService_.getInstance_(applicationContext).unregisterEventListener(eventListener)
        AndroidEventService_.getInstance_(applicationContext).registerEventListener(eventListener)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel("siq-user-interaction-background-only")
        }
        val event: Event
        if (wasInBackground) {
            event = AndroidEventService_.getInstance_(this).createEvent("com.miletor.shared.services.category.OS_EVENT", "com.miletor.shared.services.action.ENTERED_FOREGROUND", emptyMap())
        } else {
            event = AndroidEventService_.getInstance_(this).createEvent("com.miletor.shared.services.category.OS_EVENT", "com.miletor.shared.services.action.DEVICE_UNLOCKED", emptyMap())
        }
        AndroidEventService_.getInstance_(this).fireEvent(event)
        if (isServiceBound) {
            shootService?.setBackground(false)
        }
    }

    /**
     * A process-wide stop, delivered with a delay after the last activity stops. If the device is
     * unlocked and interactive, the user left the app: wasInBackground becomes true, the
     * background channel is created and ENTER_BACKGROUND is fired. Otherwise the screen was locked
     * or turned off, and DEVICE_LOCKED is fired without touching wasInBackground.
     */
    override fun onStop(owner: LifecycleOwner) {
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        Log.i(TAG,"Background " + (km.isKeyguardLocked || !pm.isInteractive))
        BackgroundBroadcastReceiver.isInBackground = true
        BackgroundBroadcastReceiver.register(applicationContext)

        val event: Event
        if (!km.isKeyguardLocked && pm.isInteractive) {
            wasInBackground = true
            createUserIntercationBackgroundChannel(this)
            if (isServiceBound) {
                shootService?.setBackground(true)
            }
            event = AndroidEventService_.getInstance_(this).createEvent("com.miletor.shared.services.category.OS_EVENT", "com.miletor.shared.services.action.ENTER_BACKGROUND", emptyMap())
        } else {
            event = AndroidEventService_.getInstance_(this).createEvent("com.miletor.shared.services.category.OS_EVENT", "com.miletor.shared.services.action.DEVICE_LOCKED", emptyMap())
        }
        AndroidEventService_.getInstance_(this).fireEvent(event)
        val currentActivity = getCurrentActivity()
        if (currentActivity is BaseNavbarActivity) {
            // The selected tab is saved under the key tab with commit, which writes synchronously,
            // so the value is on disk when onStop returns.
            val prefs: SharedPreferences = getSharedPreferences("X", Context.MODE_PRIVATE)
            prefs.edit().putInt("tab", currentActivity.selectedItem()).commit()
        }
        // This removes the listener registered in onCreate and onStart.
        AndroidEventService_.getInstance_(applicationContext).unregisterEventListener(eventListener)
    }

    /**
     * Fires an intent to spin up the "file chooser" UI and select a text file.
     */
    fun performFileSearch() {
        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {

            // Filter to only show results that can be "opened", such as a
            // file (as opposed to a list of contacts or timezones)
            addCategory(Intent.CATEGORY_OPENABLE)

            type = "text/plain"
        }

        // Throws when no activity has been recorded. The chooser's result goes to that activity's
        // onActivityResult with READ_REQUEST_CODE 42.
        ActivityCompat.startActivityForResult(getCurrentActivity()!!, intent, READ_REQUEST_CODE, null)


    }

    /**
     * Marks the id DENIED. Like authorizeBall, it does nothing before setupFilter has published
     * the filter.
     */
    fun rejectBall(ballId: String)  {
        val auth = SportIQTagResolver.OwnBallFilter.Auth(SportIQTagResolver.OwnBallFilter.Auth.Result.DENIED)
        NotificationBroadcastReceiver.filter?.getFilter(SportIQTagResolver.OwnBallFilter::class.java)
            ?.approvedBalls?.put(ballId, auth)
    }

    /**
     * Unlike makeBallPrimary, this replaces ownBallId with a set holding only ballId, stores the
     * address under equipmentConfig.ownBall, and approves the address, not the ball id, in
     * approvedBalls. It then cancels the notification for the ball id's hashCode and opens the
     * shoot screen.
     */
    fun updateBallAsPrimary(settingsService: AndroidSettingsService_, ballId: String, address: String?)  {
        Log.i(TAG, "Setting primary ball to addr: $address, id: $ballId")
        settingsService.setPreferenceKey("equipmentConfig.ownBall", address)
        settingsService.setPreferenceKey("equipmentConfig.ownBallId", setOf(ballId))
        val auth = SportIQTagResolver.OwnBallFilter.Auth(SportIQTagResolver.OwnBallFilter.Auth.Result.ACCEPTED)
        NotificationBroadcastReceiver.filter?.getFilter(SportIQTagResolver.OwnBallFilter::class.java)
            ?.approvedBalls?.put(address, auth)
        notificationManager.cancel(ballId.hashCode())
        getCurrentActivity()?.run {
            Navigation.openShoot(this)
        }
    }

    /**
     * With a null address, only the notification with id ballId.hashCode() is cancelled. Otherwise
     * DFU starts under a fixed device name, and the new controller replaces any earlier one.
     */
    fun updateFirmware(ballId: String, bleAddress: String?) {
        if (bleAddress != null) {
            Log.i(TAG, "Updating ball $bleAddress")
            val dfuServiceInitiator = DfuServiceInitiator(bleAddress)
                .setDeviceName("SIQ Basketball ")
                .setKeepBond(false)
            dfuServiceInitiator.setZip(Uri.parse("android.resource://com.miletor.basketball/raw/fw"), null)
            controller = dfuServiceInitiator.start(this, DfuService::class.java)
        }
        notificationManager.cancel(ballId.hashCode())
    }

    /**
     * Requests an abort but leaves controller set, so isFirmwareUpdateInProgress stays true until
     * cancelledFirmwareUpdate is called.
     */
    fun abortDfuServiceController() {
        controller?.abort()
    }

    fun cancelledFirmwareUpdate() {
        controller = null
    }

    fun isFirmwareUpdateInProgress(): Boolean {
        return controller != null
    }

    /**
     * instance is assigned before anything else, so code reached from AppInitializer, the service
     * connection or the installed delegates can call getInstance.
     */
    override fun onCreate() {
        super<android.app.Application>.onCreate()
        instance = this

        AppInitializer.init(this)

        // BIND_AUTO_CREATE starts ShootService if it is not running. The connection callback
        // arrives on the main thread, after onCreate has returned.
        applicationContext.bindService(Intent(applicationContext, ShootService::class.java),
            connection,
            BIND_AUTO_CREATE)
        HttpClientProvider.initialize(applicationContext)

        firebaseAnalytics = Firebase.analytics

        // Firebase calls this listener once when it is registered and again on every sign-in or
        // sign-out, so onLogin or onLogout can run several times per process.
        FirebaseAuth.getInstance().addAuthStateListener { firebaseAuth ->
            Log.i(TAG, "Auth state ${firebaseAuth.currentUser}")
            if (firebaseAuth.currentUser == null) {
                onLogout()
            } else {
                firebaseAuth.currentUser?.email?.let {
                    UserTracker.setUserId(it)
                }
                onLogin()
            }
        }

        PixelUtils.init(this)

        // Registers this object for activity callbacks. UserTracker's callbacks are added at the
        // end of onCreate.
        this.registerActivityLifecycleCallbacks(this)

        // If either setup step throws UnsatisfiedLinkError, because a native library could not be
        // linked, MyPrefs stores tensorflow-lite-linked as false; otherwise it stores true.
        var tensorflowLinked = true
        try {
            initializeServices()
        } catch (e: UnsatisfiedLinkError) {
            tensorflowLinked = false
        }

        try {
            initializeComponents()
        } catch (e: UnsatisfiedLinkError) {
            tensorflowLinked = false
        }

        getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("tensorflow-lite-linked", tensorflowLinked)
            .apply()

        // Makes onStart and onStop receive the app-wide foreground and background changes.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        AndroidEventService_.getInstance_(applicationContext).registerEventListener(eventListener)

        UserTracker.init("YOUR_APP_KEY", applicationContext)

        this.registerActivityLifecycleCallbacks(UserTracker.lifecycleCallbacks())
    }

    /**
     * A buffered channel with capacity 1 that carries the filter array from initializeServices to
     * ConnectionFilterSetup. receive suspends until an array is there, and each array is consumed
     * by a single receive.
     */
    val filtersChannel = Channel<Array<SportIQTagResolver.Filter>>(1)
    /**
     * A single listener instance, so the unregister and register pairs in onStart and onStop act
     * on the same object.
     */
    private var eventListener: EventListener = ApplicationEventListener()

    companion object {
        // Assigned at the start of onCreate. Reading it before then throws
        // UninitializedPropertyAccessException.
        lateinit var instance: Application
            private set

        /**
         * The accessor most callers use; it returns the same instance.
         */
        @JvmName("requireInstance")
        fun getInstance(): Application = instance
        const val TAG = "Application"
        const val CHANNEL_ID = "com.miletor.basketball.CommentFragment"

        // A shared main-dispatcher scope for app-wide work. onLowMemory replaces it, so code
        // should read it when it launches rather than keep a reference.
        var applicationScope: CoroutineScope = MainScope()
    }

    /**
     * The request code sent with the file-chooser intent in performFileSearch.
     */
    val READ_REQUEST_CODE = 42

}
