/*
 * Runs a shooting session as an Android service that is both started and bound. It implements
 * AbstractShootDelegate, so the shared session logic reads and writes balls, shooters, shots,
 * timer text, friends and the session UUID through the accessors here. onCreate gets the
 * notification and telephony managers, installs a join-session delegate and calls init().
 * onStartCommand stores the equipment and BLE substates, sets background or foreground mode and,
 * if the current delegate allows, starts a session. A screen attaches through Binder and
 * setDelegate, and a DefaultDelegate stands in when none is attached. The ongoing notification's
 * action sends "stop", which ends the session and stops the service.
 */
package com.miletor.basketball.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.miletor.basketball.LoginActivity
import com.miletor.basketball.R
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.shared.common.SingleShooterClassifier
import com.miletor.shared.equipment.BallManager
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.javascript.Function
import com.miletor.shared.javascript.JavascriptWrapper
import com.miletor.shared.javascript.rhino.RhinoWrapper
import com.miletor.shared.model.GameModule
import com.miletor.shared.model.Player
import com.miletor.shared.model.android.GameModules2
import com.miletor.shared.modules.AppSessionModule
import com.miletor.shared.modules.FriendModule
import com.miletor.shared.modules.FriendsModule
import com.miletor.shared.modules.GameSoundManager
import com.miletor.shared.modules.SessionModule
import com.miletor.shared.services.AndroidEventService_
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.AndroidSettingsService_
import com.miletor.shared.services.Event
import com.miletor.shared.services.EventListener
import com.miletor.shared.services.EventService
import com.miletor.shared.services.PersistenceService
import com.miletor.shared.services.SettingsService
import com.miletor.shared.services.SoundService
import com.miletor.shared.util.ResourceHelper
import com.miletor.shared.viewcontroller.AbstractShootDelegate
import com.miletor.shared.viewcontroller.AbstractShootDelegate.State
import com.miletor.tensorflow.MultiModelShooterClassifierV2
import recognition.SensorTracker

import java.util.HashMap
import java.util.Observer
import java.util.UUID

import kotlin.math.roundToInt

class ShootService : android.app.Service(), AbstractShootDelegate, EventListener, Observer {
    /**
     * Stays false until setBoolean's counterpart setBackground runs once, so callers can tell the
     * initial false of _isBackground apart from a value that was chosen.
     */
    private var _isBackgroundSet = false

    override fun isBackgroundSet(): Boolean {
        return _isBackgroundSet
    }

    private var _isBackground = false

    override fun isBackground(): Boolean {
        return _isBackground
    }

    /**
     * Both flags are written before the checks because DefaultDelegate.canStartNewSession reads
     * isBackground(). Outside IN_GAME, a delegate that refuses new sessions sends the state to
     * NOT_LOADED. In background mode, any delegate other than a ShootViewModel is replaced by the
     * default one. For example, setBackground(true) with a ShootViewModel attached keeps that view
     * model.
     */
    override fun setBackground(background: Boolean) {
        Log.d(TAG, "set background: $background")
        _isBackgroundSet = true
        _isBackground = background
        // The check runs against the delegate that was attached before the swap on the next lines,
        // not against the default delegate.
        if (_delegate != null && state != State.IN_GAME && !_delegate.canStartNewSession()) {
            changeState(State.NOT_LOADED)
        }
        if (isBackground() && delegate !is ShootViewModel) {
            setDelegate(defaultDelegate)
        }
    }

    /**
     * Starts as a DefaultDelegate. The defaultDelegate initializer further down casts this field,
     * and property initializers run in declaration order, so this line must stay above it and keep
     * creating a DefaultDelegate.
     */
    private var _delegate: AbstractShootDelegate.Delegate = DefaultDelegate(this)

    override fun getBallDelegate(): AbstractShootDelegate.BallDelegate {
        return _ballDelegate
    }

    private var _ballDelegate: AbstractShootDelegate.BallDelegate = DefaultBallDelegate(this)

    override fun getDelegate(): AbstractShootDelegate.Delegate {
        return _delegate
    }

    /**
     * A null argument falls back to the default delegate. Each update call follows, so a newly
     * attached delegate gets the current state, balls, shots, timer, shooters and friends right
     * away, without waiting for the next change.
     */
    fun setDelegate(delegate: AbstractShootDelegate.Delegate?) {
        val newDelegate = delegate ?: defaultDelegate
        _delegate = newDelegate
        newDelegate.updateState()
        newDelegate.updateBalls()
        newDelegate.updateShots()
        newDelegate.updateTimer()
        newDelegate.updateShooters()
        newDelegate.updateFriends()
    }

    /**
     * The getter returns this list object itself, and setShooters and similar setters replace the
     * reference rather than filling it.
     */
    private var _balls: List<String> = mutableListOf()

    override fun getBalls(): List<String> {
        return _balls
    }

    private var _shooters: List<String> = mutableListOf()

    override fun getShooters(): List<String> {
        return _shooters
    }

    /**
     * Mutable, but exposed as a read-only Map. Callers holding the returned map see later changes
     * made through this field.
     */
    private var _ballStatus = mutableMapOf<String, AbstractShootDelegate.Status>()

    override fun getBallStatus(): Map<String, AbstractShootDelegate.Status> {
        return _ballStatus
    }

    private var _shots: Map<String, AbstractShootDelegate.Shot> = mutableMapOf()

    override fun getShots(): Map<String, AbstractShootDelegate.Shot> {
        return _shots
    }

    override fun setShots(shots: Map<String, AbstractShootDelegate.Shot>) {
        _shots = shots
    }

    /**
     * A formatter registered for "time" is stored under "spin_the_ball_label", which is the key
     * setText looks up. For example, setFormatter("time", f) followed by setText("time", "12")
     * calls f with "12".
     */
    override fun setFormatter(viewLabel: String, function: Function) {
        Log.d(TAG, "Setting formatter ${function.name} to $viewLabel")
        formatters[if (viewLabel == "time") "spin_the_ball_label" else viewLabel] = function
    }

    private var _spotsCompleted = false

    override fun getSpotsCompleted(): Boolean? {
        return _spotsCompleted
    }

    override fun setSpotsCompleted(spotsCompleted: Boolean?) {
        // This forwards to the non-null setter below, so a null argument throws.
        storeSpotsCompleted(spotsCompleted!!)
    }

    override fun getCalibrationIds(): Map<String, String>? {
        return _calibrationIds
    }

    private var _calibrationIds: Map<String, String>? = null

    override fun getSoundService(): SoundService? {
        return _soundService
    }

    fun setSoundService(soundService: SoundService) {
        _soundService = soundService
    }

    private var _soundService: SoundService? = null

    private var _latitude: Double? = null
    private var _longitude: Double? = null

    /**
     * Every session starts in UNINITIALIZED. changeState and the auth listener move it on from
     * there.
     */
    private var _state = State.UNINITIALIZED

    override fun getState(): State {
        return _state
    }

    override fun setState(state: State) {
        _state = state
    }

    /**
     * The screen currently attached, if any. When it is null, failed-join dialogs are not shown,
     * getTextView returns null and achievement notifications are always posted.
     */
    var activity: Activity? = null

    private var _duration: Long = 0

    override fun getDuration(): Long {
        return _duration
    }

    override fun setDuration(duration: Long) {
        _duration = duration
    }

    /**
     * Kept apart from _shooterClassifier so onFriendsChanged can add players to it. It stays null
     * until loadShooterClassifier takes the multi-shooter branch, and while it is null
     * onFriendsChanged does nothing.
     */
    private var multiModelShooterClassifier: MultiModelShooterClassifierV2? = null

    override fun getShooterClassifier(): SensorTracker.ShooterSource? {
        return _shooterClassifier
    }

    override fun setShooterClassifier(shooterClassifier: SensorTracker.ShooterSource?) {
        _shooterClassifier = shooterClassifier
    }

    private var _shooterClassifier: SensorTracker.ShooterSource? = null

    private val formatters: HashMap<String, Function> = HashMap()

    /**
     * Holds the last timer text produced by the "time" formatter. setText writes it just before
     * calling the delegate's updateTimer.
     */
    var time = "00:00:00"
    /**
     * This cast only succeeds because _delegate still holds its initial DefaultDelegate at
     * construction. Later, setDelegate(null) and setBackground fall back to this instance.
     */
    private var defaultDelegate = _delegate as DefaultDelegate
    /**
     * This is a different instance from the initial _ballDelegate. setBallDelegate(null) falls
     * back to this one.
     */
    private var defaultBallDelegate = DefaultBallDelegate(this)

    private var _friends: List<Player> = mutableListOf()

    override fun getFriends(): List<Player> {
        return _friends
    }

    override fun setFriends(friends: List<Player>) {
        _friends = friends
    }

    private var _sessionStartTime: Long = 0

    override fun getSessionStartTime(): Long {
        return _sessionStartTime
    }

    override fun setSessionStartTime(sessionStartTime: Long) {
        _sessionStartTime = sessionStartTime
    }

    private var isCheckingAuthorization = false

    private var _isResumedSession = false

    override fun isResumedSession(): Boolean {
        return _isResumedSession
    }

    override fun setResumedSession(resumedSession: Boolean) {
        _isResumedSession = resumedSession
    }

    private var _isGuestOnlySession = false

    override fun isGuestOnlySession(): Boolean {
        return _isGuestOnlySession
    }

    override fun setGuestOnlySession(guestOnlySession: Boolean) {
        _isGuestOnlySession = guestOnlySession
    }

    private var _isJoinedSession = false

    override fun isJoinedSession(): Boolean {
        return _isJoinedSession
    }

    override fun setJoinedSession(joinedSession: Boolean) {
        _isJoinedSession = joinedSession
    }

    private var consistencyListenerRegistration: ListenerRegistration? = null

    private var _sessionUUID: UUID? = null

    override fun getSessionUUID(): UUID? {
        return _sessionUUID
    }

    override fun setSessionUUID(sessionUUID: UUID?) {
        _sessionUUID = sessionUUID
    }

    private var _previousShot: AbstractShootDelegate.Shot? = null

    override fun getPreviousShot(): AbstractShootDelegate.Shot? {
        return _previousShot
    }

    /**
     * Assigned in onCreate. The join and ignore handlers and onSessionEnded use it, so they must
     * not run before onCreate.
     */
    lateinit var notificationManager: NotificationManager

    /**
     * onBind hands this object to clients, which read service from it to call this instance
     * directly.
     */
    private val binder = Binder()
    private var telephonyManager: TelephonyManager? = null
    /**
     * Used only on API S and later. A non-null value means a callback is registered, and
     * endSession clears it so the next start registers a new one.
     */
    private var telephonyCallback: TelephonyCallback? = null
    /**
     * Holds the listener added by requestAuthorization, so that both a later request and onDestroy
     * can remove it. This keeps at most one listener added from here.
     */
    private var authStateListener: FirebaseAuth.AuthStateListener? = null

    inner class Binder : android.os.Binder() {
        val service: ShootService
            get() = this@ShootService
    }

    /**
     * Listens for call state below API S and only logs it. Any state other than OFFHOOK and IDLE
     * is logged as ringing.
     */
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            super.onCallStateChanged(state, incomingNumber)
            when (state) {
                TelephonyManager.CALL_STATE_OFFHOOK -> Log.d(TAG, "Offhook")
                TelephonyManager.CALL_STATE_IDLE -> Log.d(TAG, "Idle")
                else -> Log.d(TAG, "Ringing")
            }
        }
    }

    /**
     * Stands in when no screen is attached. Most updates do nothing, but it collects session UUIDs
     * whose summaries are still pending.
     */
    class DefaultDelegate(val service: ShootService) : AbstractShootDelegate.Delegate {
        private val _pendingSummaries = mutableListOf<String>()
        val pendingSummaries: List<String> = _pendingSummaries
        override fun updateFriends() {}
        override fun updateShooters() {}
        override fun updateTimer() {}
        /**
         * On FINALIZED, reads the session UUID from the state's substates. The list does not drop
         * duplicates, so each call while FINALIZED appends the UUID again, including the call made
         * by setDelegate.
         */
        override fun updateState() {
            val state = service.state
            when (state) {
                State.FINALIZED -> {
                    val substates = state.substates
                    val uuid = substates?.get("com.miletor.basketball.extra.SESSION_UUID")

                    // a summary is only pending when the session recorded shots
                    if (uuid != null && !service.shots.isEmpty()) {
                        _pendingSummaries.add(uuid)
                    }
                }
                else -> {}
            }
        }

        override fun updateConnection(status: String) {}
        override fun updateBalls() {}
        override fun updateShots() {}
        /**
         * Returns true only in background mode with ShootViewModel.newSessionStartEnabled set. In
         * foreground mode it always returns false, so onStartCommand starts nothing unless another
         * delegate is attached.
         */
        override fun canStartNewSession(): Boolean {
            val result =
                service.isBackground() && ShootViewModel.newSessionStartEnabled
            Log.d(TAG, "can start a new session: $result")
            return result
        }

        /**
         * Accepts every resume request at once, without asking.
         */
        override fun askToResumeSession(
            sessionId: String,
            callback: AbstractShootDelegate.JoinSessionResult
        ) {
            callback.joined()
        }

        /**
         * MutableList.remove drops only the first matching entry.
         */
        fun removePendingSummary(sessionId: String) {
            _pendingSummaries.remove(sessionId)
        }

        override fun error(code: Int) {}
    }

    /**
     * Does nothing when ball updates arrive. It is used whenever no ball delegate is set.
     */
    class DefaultBallDelegate(val service: ShootService) :
        AbstractShootDelegate.BallDelegate {
        override fun updateBalls() {}
        override fun updateConnection(status: String) {}
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    /**
     * Removing the auth listener here keeps Firebase from calling back into a destroyed service.
     */
    override fun onDestroy() {
        authStateListener?.let { FirebaseAuth.getInstance().removeAuthStateListener(it) }
        authStateListener = null
        super.onDestroy()
    }

    override fun isAutoStartAllowed(): Boolean {
        return false
    }

    /**
     * The managers are fetched before the join delegate is installed, because the delegate's
     * handlers cancel notifications through notificationManager.
     */
    override fun onCreate() {
        super.onCreate()
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The join handler cancels the notification whose id is the event id's hashCode. A null
        // event id gives 0, because Kotlin's nullable hashCode returns 0 for null.
        AppSessionModule.getInstance(applicationContext).joinSessionDelegate =
            object : SessionModule.JoinSessionDelegate {
                override fun join(sessionUuid: String?, event: Event?) {
                    val eventId = event?.getValue("com.miletor.shared.services.extra.EVENT_ID")
                    notificationManager.cancel(eventId.hashCode())
                    // Inside the anonymous JoinSessionResult below, this refers to that result
                    // object, so the outer delegate is captured here for the retry button.
                    val outerDelegate = this
                    // A null sessionUuid throws here. When joinSession fails, a dialog appears
                    // only if a screen is attached, and Retry runs the whole join again with the
                    // same arguments.
                    joinSession(sessionUuid!!, object : AbstractShootDelegate.JoinSessionResult {
                        override fun joined() {}
                        override fun failed() {
                            val currentActivity = activity
                            if (currentActivity != null) {
                                AlertDialog.Builder(currentActivity)
                                    .setTitle(R.string.shootservice_failed_to_join)
                                    .setMessage(R.string.shootservice_failed_to_join_desc)
                                    .setNegativeButton(R.string.shootservice_okay) { _, _ -> }
                                    .setPositiveButton(R.string.shootservice_retry) { _, _ ->
                                        outerDelegate.join(sessionUuid, event)
                                    }
                                    .show()
                            }
                        }
                    })
                }

                // Ignoring a session only removes its notification and changes no session state.
                override fun ignore(sessionUuid: String?, event: Event?) {
                    val eventId = event?.getValue("com.miletor.shared.services.extra.EVENT_ID")
                    notificationManager.cancel(eventId.hashCode())
                }
            }
        // Only a NullPointerException is caught, so any other exception from init() still escapes
        // onCreate.
        try {
            init()
        } catch (e: NullPointerException) {
            // a NullPointerException from init() is ignored
        }
    }

    /**
     * Posts a notification with empty text under the same id 1234112 that the session notification
     * uses. endSession calls this only when the service is not already a running foreground
     * service, then removes it again with stopForeground.
     */
    private fun fakeStartForeground() {
        val builder = NotificationCompat
            .Builder(this, CHANNEL_ID)
            .setContentTitle("")
            .setContentText("")
        startForeground(1234112, builder.build())
    }

    /**
     * Checks at most 50 running services and returns true if any of them matches the class name
     * and runs in the foreground.
     */
    private fun isServiceRunning(serviceName: String): Boolean { val manager =
        getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        var running = false
        for (service in manager.getRunningServices(50)) {
            if (service.service.className == serviceName && service.foreground) {
                running = true
            }
        }
        return running
    }

    /**
     * Runs the shared end-of-session logic first, then removes call-state monitoring for whichever
     * API path was registered. Last, it drops the foreground notification and stops the service.
     */
    override fun endSession() {
        super.endSession()
        if (!isServiceRunning("com.miletor.basketball.service.ShootService")) {
            fakeStartForeground()
        }
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            telephonyCallback?.let { telephonyManager?.unregisterTelephonyCallback(it) }
        }
        // Clearing the field lets onStartCommand register a new callback the next time a session
        // starts.
        telephonyCallback = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onAuthorized(player: Player) {}

    /**
     * After the base handling, a SESSION_START event that arrives while the state is not CANCELLED
     * sets sessionUUID. The value must be a String in UUID form: any other type fails the cast,
     * and a malformed string makes fromString throw.
     */
    override fun onEvent(event: Event) {
        Log.d(TAG, "received event ${event.type}:${event.action}")
        super<AbstractShootDelegate>.onEvent(event)
        if (event.action == "com.miletor.basketball.action.SESSION_START" && state != State.CANCELLED) {
            val value = event.getValue("com.miletor.basketball.extra.SESSION_UUID")
            sessionUUID = UUID.fromString(value as String)
        }
    }

    /**
     * Adds every friend that has a friend key to the multi-model classifier and skips friends
     * without one. A friend with no height throws.
     */
    override fun onFriendsChanged() {
        val classifier = multiModelShooterClassifier ?: return
        friends.forEach {
            val playerId = getFriendsModule().getFriendKey(it)
            if (playerId != null) {
                classifier.addPlayer(it.identifier, it.height!!, it.pdmData?.parameters, playerId)
            }
        }
    }

    /**
     * Returns without notifying when the attached screen is the application's current activity.
     * Otherwise it posts a notification with a random id from 0 to 10000, so most achievements do
     * not replace each other, and "title" or "body" stand in for missing values.
     */
    override fun onNewAchievement(event: Event) {
        if (activity != null) {
            val app = activity!!.application as com.miletor.basketball.Application
            if (app.currentActivity == this.activity) {
                return
            }
        }
        NotificationManagerCompat.from(this).notify(
            (Math.random() * 10000).roundToInt(), NotificationCompat.Builder(
                this, "siq-default"
            )
                .setContentTitle((event.getValue("title") as String?)?: "title")
                .setContentText((event.getValue("body") as String?)?: "body")
                .setSmallIcon(R.drawable.ic_status_bar)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
        )
    }

    /**
     * Cancels the ongoing session notification and forgets the saved session id, so
     * getLastKnownSessionId returns null afterwards.
     */
    override fun onSessionEnded(event: Event) {
        notificationManager.cancel(1234112)
        removeLastKnownSessionId()
    }

    /**
     * Tags crash reports with the session id and loads the sound mappings before play begins.
     */
    override fun onSessionStart(
        sessionId: String,
        shot: AbstractShootDelegate.Shot?,
        delegate: AbstractShootDelegate.Delegate?
    ) {
        FirebaseCrashlytics.getInstance().setCustomKey("sessionId", sessionId)
        initSoundEngine()
    }

    /**
     * Requires sessionUUID to have been set, normally by onEvent on SESSION_START, otherwise it
     * throws. commit writes the id synchronously. Only foreground mode promotes the service here,
     * because the background path in onStartCommand has already done so.
     */
    override fun onSessionStarted(event: Event) {
        Log.d(TAG, "Session $sessionUUID started")
        val editor = getSharedPreferences(PREFS_KEY, MODE_PRIVATE).edit()
        editor.putString("sessionId", sessionUUID!!.toString())
        editor.commit()
        if (!isBackground()) {
            val text =
                getString(R.string.shoot_service_message)
            val notification = createNotification(text)
            startForeground(1234112, notification)
        }
    }

    /**
     * "stop" comes from the notification's end action. Any other action starts or joins a session
     * using the intent's extras.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        when (intent.action) {
            "stop" -> {
                endSession()
            }
            else -> {
                Log.d(TAG, "State is $state, attempting to start a session")
                val appContext = applicationContext
                // Call-state monitoring is set up only when READ_PHONE_STATE is granted. Without
                // it, this step is skipped and the session still starts.
                if (ContextCompat.checkSelfPermission(
                        appContext, Manifest.permission.READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        // The null check keeps repeated start commands from registering a second
                        // callback.
                        if (telephonyCallback == null) {
                            val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                                @RequiresApi(android.os.Build.VERSION_CODES.S)
                                override fun onCallStateChanged(state: Int) {
                                    when (state) {
                                        TelephonyManager.CALL_STATE_OFFHOOK -> Log.d(TAG, "Offhook")
                                        TelephonyManager.CALL_STATE_IDLE -> Log.d(TAG, "Idle")
                                        else -> Log.d(TAG, "Ringing")
                                    }
                                }
                            }
                            telephonyCallback = callback
                            telephonyManager?.registerTelephonyCallback(appContext.mainExecutor, callback)
                        }
                    } else {
                        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                    }
                }
                // extras!! throws when the intent has no extras. A missing key turns into the
                // string "null", because Kotlin's nullable toString returns "null".
                val equipmentParameter =
                    intent.extras!!["com.miletor.shared.equipment.extra.EQUIPMENT"].toString()
                val blParameter =
                    intent.extras!!["com.miletor.shared.equipment.extra.BLE"].toString()
                // Storing both values in the current state's substates lets the session logic read
                // the chosen equipment.
                state.substates["com.miletor.shared.equipment.extra.BLE"] = blParameter
                state.substates["com.miletor.shared.equipment.extra.EQUIPMENT"] = equipmentParameter
                // This path promotes to foreground right away. Otherwise promotion waits for
                // onSessionStarted.
                if (ACTION_START_IN_BACKGROUND == intent.action) {
                    // Set before the canStartNewSession check below, because the default
                    // delegate's answer depends on background mode.
                    setBackground(true)
                    val text = getString(R.string.shoot_service_message)
                    val notification = createNotification(text)
                    startForeground(1234112, notification)
                } else {
                    setBackground(false)
                }
                // With the default delegate this is true only for a background start with
                // newSessionStartEnabled set.
                if (delegate?.canStartNewSession() == true) {
                    attemptToStartSession(equipmentParameter, blParameter)
                }
            }
        }
        // With START_NOT_STICKY, the system does not restart the service with a null intent, which
        // onStartCommand's non-null intent parameter relies on.
        return START_NOT_STICKY
    }

    /**
     * Resolves the label to an R.id value through ResourceHelper and looks it up in the attached
     * screen. It returns null when no screen is attached, and the cast to T is unchecked.
     */
    private fun <T : TextView?> getTextView(label: String): T? {
        val resourceId = ResourceHelper.getResourceId(label, R.id::class.java)
        return if (activity != null) activity!!.findViewById(resourceId) else null
    }

    /**
     * Replaces any earlier listener. Firebase calls the listener once when it is added and again
     * on each sign-in change. When signed in, it authorizes. When signed out in NOT_LOADED, it
     * returns to UNINITIALIZED. In any other state it waits for NOT_LOADED and checks the user
     * again at that point.
     */
    override fun requestAuthorization() {
        authStateListener?.let { FirebaseAuth.getInstance().removeAuthStateListener(it) }
        val listener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            if (firebaseAuth.currentUser != null) {
                authorize()
            } else if (state == State.NOT_LOADED) {
                changeState(State.UNINITIALIZED)
            } else {
                State.NOT_LOADED.onStateActivated {
                    if (FirebaseAuth.getInstance().currentUser == null) {
                        changeState(State.UNINITIALIZED)
                    }
                }
            }
        }
        authStateListener = listener
        FirebaseAuth.getInstance().addAuthStateListener(listener)
    }

    /**
     * The end action sends "stop" back to this service, which onStartCommand turns into
     * endSession. Tapping the notification opens LoginActivity as a launcher in a new task. From
     * API O on, the builder uses CHANNEL_ID and the stop intent is a foreground-service
     * PendingIntent.
     */
    private fun createNotification(text: String): Notification {
        val endIntent: Intent = Intent(this, ShootService::class.java).setAction("stop")
        val endPendingIntent: PendingIntent?
        endPendingIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(
                this,
                0,
                endIntent,
                PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getService(this, 0, endIntent, PendingIntent.FLAG_MUTABLE)
        }
        val startIntent: Intent = Intent(this, LoginActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val startPendingIntent: PendingIntent?
        startPendingIntent = PendingIntent.getActivity(
            this,
            0,
            startIntent,
            PendingIntent.FLAG_MUTABLE
        )
        val action = Notification.Action.Builder(
            R.drawable.ic_ball_gray,
            getString(R.string.shoot_end_session),
            endPendingIntent
        ).build()
        val builder =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Notification.Builder(this, CHANNEL_ID)
            } else {
                Notification.Builder(this)
            }
        return builder
            .setContentTitle(getText(R.string.app_name))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_status_bar)
            .setContentIntent(startPendingIntent)
            .setTicker(getText(R.string.shoot_service_ticker))
            .addAction(action)
            .build()
    }

    /**
     * Only the "time" label is handled, and only once a formatter has been registered. The
     * formatter runs through the game's JavaScript wrapper, which must already exist.
     */
    override fun setText(viewLabel: String, value: String) {
        if ("time" == viewLabel) {
            val function = formatters["spin_the_ball_label"]
            if (function != null) {
                val wrapper = AbstractShootDelegate.game.wrapper!!
                time = wrapper.callFunction(function, value).toString()
                delegate?.updateTimer()
            }
        }
    }

    /**
     * Reads the "sounds" remote-config value as JSON and uses it as event-to-sound mappings. A
     * blank value gives null mappings, and malformed JSON makes Gson throw.
     */
    private fun initSoundEngine() {
        val gameSoundManager = GameSoundManager.getInstance()
        val settingsService = AndroidSettingsService_.getInstance_(this)
        val soundConfigString = FirebaseRemoteConfig.getInstance().getString("sounds")
        Log.d(TAG, "Got sound from config: $soundConfigString")
        val map = if (!soundConfigString.isBlank()) {
            Gson().fromJson(soundConfigString, MutableMap::class.java)
        } else {
            null
        }
        gameSoundManager.setEventMappings(map as? Map<String, String>)
        gameSoundManager.setEventService(AndroidEventService_.getInstance_(this))
        gameSoundManager.setSettingsService(settingsService)
    }

    /**
     * Returns the id saved by onSessionStarted. It is null when no session has been saved or after
     * removeLastKnownSessionId.
     */
    override fun getLastKnownSessionId(): String? {
        return getSharedPreferences(PREFS_KEY, MODE_PRIVATE).getString(
            "sessionId",
            null
        )
    }

    override fun removeLastKnownSessionId() {
        val prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE)
        val editor = prefs.edit()
        editor.remove("sessionId")
        editor.commit()
    }

    /**
     * A null argument falls back to defaultBallDelegate. Unlike setDelegate, this pushes no
     * updates.
     */
    fun setBallDelegate(delegate: AbstractShootDelegate.BallDelegate?) {
        _ballDelegate = delegate ?: defaultBallDelegate
    }

    override fun getBallManager(): BallManager {
        return AndroidBallManager_.getInstance_(this)
    }

    /**
     * Creates a new Rhino wrapper for each call. One ReleaseAngleWrapper instance is bound under
     * both JavaScript names.
     */
    override fun getWrapper(sessionId: String): JavascriptWrapper {
        val wrapper = RhinoWrapper(sessionId)
        wrapper.setEventService(eventService)
        val refWrapper = ReleaseAngleWrapper(this)
        wrapper.bindJavaMethodAsJavascriptFunction("releaseAngle", refWrapper)
        wrapper.bindJavaMethodAsJavascriptFunction("entryAngle", refWrapper)
        return wrapper
    }

    override fun getEventService(): EventService {
        return AndroidEventService_.getInstance_(this)
    }

    override fun getPersistenceService(): PersistenceService {
        return AndroidFirestorePersistenceService_.getInstance_(this)
    }

    override fun getSettingsService(): SettingsService {
        return AndroidSettingsService_.getInstance_(this)
    }

    override fun getFriendsModule(): FriendModule {
        return FriendsModule.getInstance(this)
    }

    override fun getModule(abbr: String?): GameModule? {
        return if (abbr == null) {
            null
        } else GameModules2.getModule(abbr)
    }

    override fun isDfuInProgress(): Boolean {
        TODO("Not yet implemented")
    }

    override fun setDfuInProgress(value: Boolean) {
                TODO("Not yet implemented")
    }

    override fun setPreviousShot(previousShot: AbstractShootDelegate.Shot?) {
        _previousShot = previousShot
    }

    override fun setShooters(shooters: List<String>) {
        _shooters = shooters
    }

    private fun storeSpotsCompleted(spotsCompleted: Boolean) {
        _spotsCompleted = spotsCompleted
    }

    override fun setCalibrationIds(calibrationIds: MutableMap<String, String>?) {
        _calibrationIds = calibrationIds
    }

    /**
     * With exactly one shooter, the persisted Player is loaded asynchronously into a
     * SingleShooterClassifier, and an empty result changes nothing. Any other count, including
     * zero, installs the multi-model classifier right away and adds players once they have loaded.
     * In both cases, the ball manager and delegate are notified after loading.
     */
    override fun loadShooterClassifier() {
        if (shooters.size == 1) {
            persistenceService.get(shooters.first(), Player::class.java) { list ->
                val shooter = list!!.firstOrNull() ?: return@get
                val playerId = shooter.identifier
                // Parameters become null when they are absent, or when they are present and the
                // game module's abbr is "PDM". For example, with abbr "PDM" a shooter with
                // parameters gets null.
                val parameters = shooter.pdmData?.parameters.let {
                    if (it != null && gameModule.abbr == "PDM") {
                        null
                    } else {
                        it
                    }
                }
                // A shooter with no stored height is given 180.
                val height = shooter.height ?: 180
                val guest = shooter.guest
                shooterClassifier = SingleShooterClassifier(playerId, parameters, height, guest)
                ballManager.updateShooterData()
                delegate?.updateShooters()
            }
        } else {
            multiModelShooterClassifier = MultiModelShooterClassifierV2.getInstance(assets)
            shooterClassifier = multiModelShooterClassifier!!
            persistenceService.getAll(shooters, Player::class.java) { list ->
                var shooters = list!!.partition { getFriendsModule().hasFriend(it.identifier) }
                shooters.first.forEach {
                    multiModelShooterClassifier!!.addPlayer(it.identifier, it.height!!, it.pdmData?.parameters, getFriendsModule().getFriendKey(it))
                }
                // Only the first non-friend is added as a guest. Any further non-friends are not
                // added, and a guest without a height throws.
                val guest = shooters.second.firstOrNull()
                if (guest != null) {
                    multiModelShooterClassifier!!.addGuest(guest.identifier, guest.height!!)
                }
                ballManager.updateShooterData()
                delegate?.updateShooters()
            }
        }
    }

    companion object {
        /**
         * onStartCommand compares the intent action with this value to choose background mode.
         */
        const val ACTION_START_IN_BACKGROUND = "background"
        const val PREFS_KEY = "com.miletor.basketball.SHOOT_SERVICE"
        val TAG: String = ShootService::class.java.simpleName
        const val CHANNEL_ID = "com.miletor.basketball.ShootService"
        /**
         * Does nothing below API O. From O on, the channel must exist before notifications built
         * with CHANNEL_ID can be posted, and calling this again with the same id does not create a
         * second channel.
         */
        fun createNotificationChannel(ctx: Context) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            @SuppressLint("WrongConstant") val channel =
                NotificationChannel(CHANNEL_ID, "Shoot Service", importance)
            channel.description = "Shoot service channel"
            channel.enableVibration(false)
            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }
}
