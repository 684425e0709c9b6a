/*
 * Connects the shooting screen to the shoot service and turns the service's callbacks, app events
 * and firmware-update progress into observable state. setupGameModule must run first: it stores
 * the game module, binds the service, registers the event and DFU listeners and loads the player's
 * own balls. When the binding arrives, the connection object installs this view model as the
 * service's delegate, then either resumes a stored session or hands over the module. From then on
 * the delegate callbacks copy the service state, rebuild the ball lists and fill per-shooter stat
 * maps keyed by shooter identifier, while onEvent tracks warnings, ignored shots, feedback and
 * spot progress. onCleared undoes the binding and every registration.
 */
package com.miletor.basketball.redesign.viewmodels.home

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.getDistanceFromLocation
import com.miletor.basketball.redesign.models.SessionStep
import com.miletor.basketball.redesign.ui.home.HighlightedMetric
import com.miletor.basketball.redesign.utils.AppPreferences
import com.miletor.basketball.redesign.utils.SimulatorClient
import com.miletor.basketball.service.ShootService
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.model.Equipment
import com.miletor.shared.model.GameModule
import com.miletor.shared.model.Session
import com.miletor.shared.model.firebase.Player
import com.miletor.shared.modules.PdmModule
import com.miletor.shared.modules.ShotConsistencyModule
import com.miletor.shared.services.AndroidEventService_
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.AndroidSettingsService
import com.miletor.shared.services.AndroidSettingsService_
import com.miletor.shared.services.Event
import com.miletor.shared.services.EventListener
import com.miletor.shared.shotclassifier.ShotClassifier
import com.miletor.shared.viewcontroller.AbstractShootDelegate
import com.miletor.shared.viewcontroller.AbstractShootDelegate.DfuStatus
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuServiceListenerHelper
import unnamed.*

/** Debug log under this tag; the message is built only here, at the call. */
private inline fun String.d(message: () -> String) {
    Log.d(this, message())
}

// The ball states below read the shoot service's status codes: 0 disconnected (substatus holds
// the reason), 1 connecting, 2 connected, 3 disconnecting, 4 seen nearby and ready to connect.
private val Equipment.isIdle: Boolean
    get() = getBallStatus().let { it == null || it.status == 0 }

private val Equipment.isPendingConnect: Boolean
    get() = getBallStatus()?.status == 4

private val Equipment.isConnecting: Boolean
    get() = getBallStatus()?.status == 1

private val Equipment.isConnected: Boolean
    get() = getBallStatus()?.status == 2

/**
 * True only for a ball whose status is 0 and whose substatus is one of unwantedDisconnectCodes; a
 * ball with no status reads as false here, even though isIdle counts it as idle.
 */
private val Equipment.hasUnwantedDisconnect: Boolean
    get() = getBallStatus()?.let { it.status == 0 && ShootViewModel.unwantedDisconnectCodes.contains(it.substatus) } ?: false

/** Whether this is the signed-in player rather than a friend or guest in the session. */
private val Player.isCurrentPlayer: Boolean
    get() = identifier == FirebaseAuth.getInstance().currentUser?.uid

/**
 * Acts as three listeners at once: the shoot service's delegate, a receiver on the shared event
 * service, and a progress listener for Nordic DFU firmware updates.
 */
class ShootViewModel : ViewModel(),
    EventListener, AbstractShootDelegate.Delegate, DfuProgressListener {

    /**
     * Set to true once the collected state reaches IN_GAME; nothing in this class sets it back to
     * false.
     */
    private val _showStats = MutableStateFlow(false)
    val showStats: StateFlow<Boolean> = _showStats

    private val _isGameEnded = MutableStateFlow(false)
    val isGameEnded: StateFlow<Boolean> = _isGameEnded

    /**
     * Both channels are created with no capacity, so each send suspends until the screen receives
     * it.
     */
    val showBallConnectionScreen = Channel<Unit>()
    val showSummary = Channel<String>()

    val timer = MutableLiveData<Any?>()
    val shooter = MutableLiveData<Any?>()
    val players = MutableLiveData<List<Player>>()
    /**
     * Every stat map below is keyed by shooter identifier; updateShooters adds a key for each
     * shooter and updatePlayerShots replaces that shooter's value after each shot.
     */
    val shotAttempts = MutableLiveData<MutableMap<String, Long>>(mutableMapOf())
    val shotMakes = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val shotPercentage = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val swish = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val avgSwish = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val distance = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val avgDistance = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val quickness = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val avgQuickness = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val releaseAngle = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val entryAngle = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val avgReleaseAngle = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val avgEntryAngle = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val spinRate = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val avgSpinRate = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val consistency = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())

    var isHighlightedState = MutableLiveData(false)
    val navigationGoBack = Channel<Unit>()

    /**
     * Balls that dropped with a listed substatus code, recomputed together with the four lists
     * below on every ball update.
     */
    val unwantedDisconnectedBalls = MutableLiveData<List<Equipment>?>()

    /**
     * The four lists split balls by status: idle (including balls with no status), nearby,
     * connecting and connected. A ball in any other status, such as 3, appears only in balls.
     */
    val recentBalls = MutableLiveData<List<Equipment>>(emptyList())
    val nearbyBalls = MutableLiveData<List<Equipment>>(emptyList())
    val connectingBalls = MutableLiveData<List<Equipment>>(emptyList())
    val connectedBalls = MutableLiveData<List<Equipment>>(emptyList())

    /**
     * Must be set before disconnectBall is called, which dereferences it with a non-null
     * assertion.
     */
    val selectedBall = MutableLiveData<Equipment?>()

    /**
     * Maps feature type to value text for the shot whose UUID is in warningShotId; a warning for a
     * different shot starts a fresh map.
     */
    var warningShotFeatures = MutableStateFlow<MutableMap<String, String>>(mutableMapOf())

    private var warningShotId: String? = null

    val ignoredShotFeatures = MutableStateFlow<MutableMap<String, String>>(mutableMapOf())

    private var ignoredShotId: String? = null

    /**
     * UUID of the shot behind the current feedback flows; a confirmed shot with another UUID
     * clears those flows.
     */
    private var feedbackShotId: String? = null
    var closeSessionAfterFeedback = false

    private val _feedbackType = MutableStateFlow<String?>(null)
    val feedbackType: StateFlow<String?> = _feedbackType.asStateFlow()

    private val _feedbackDirection = MutableStateFlow<String?>(null)
    val feedbackDirection: StateFlow<String?> = _feedbackDirection.asStateFlow()

    private val _feedbackValue = MutableStateFlow<Double?>(null)
    val feedbackValue: StateFlow<Double?> = _feedbackValue.asStateFlow()

    /**
     * Read by getHighlightedMetricDescription to pick the label for the highlighted stat.
     */
    var highlightedMetric: HighlightedMetric = HighlightedMetric.NONE

    val application = Application.getInstance()

    /**
     * Mirrors the service's state and is written only through the compare-and-set loops; the init
     * block collects it.
     */
    private val _state = MutableStateFlow<AbstractShootDelegate.State?>(null)
    val state: StateFlow<AbstractShootDelegate.State?> = _state

    private lateinit var binder: ShootService.Binder
    /**
     * Once the binding has arrived, reads through the binder; before that it falls back to the
     * service held by the application, which may be null.
     */
    val shootService: ShootService?
        get() = if (::binder.isInitialized) binder.service else application.shootService


    val settingsService by lazy {
        AndroidSettingsService_.getInstance_(application)
    }

    val persistenceService = AndroidFirestorePersistenceService_
        .getInstance_(application.applicationContext)
    val player = persistenceService.currentPlayer as Player
    lateinit var simulatorClient: SimulatorClient

    lateinit var gameModule: GameModule
    lateinit var session: Session

    /**
     * Current spot index and shots counted at that spot, posted by NEXT_SPOT and SPOT_PROGRESS and
     * copied into every step that getSessionSteps builds.
     */
    var currentStep = MutableLiveData<Int>(0)
    var currentStepCounter = MutableLiveData<Int>(0)

    /**
     * A StateFlow skips a value equal to the one it holds, so each state change is handled once;
     * the starting null lands in the empty else branch.
     */
    init {
        viewModelScope.launch {
            state.collect { newState ->
                TAG.d { "Collect state $newState" }
                when (newState) {
                    AbstractShootDelegate.State.LOADED -> {
                        // Suspends this collector until the screen receives, so later states wait
                        // behind it.
                        showBallConnectionScreen.send(Unit)
                    }
                    AbstractShootDelegate.State.IN_GAME -> {
                        _showStats.update { true }
                    }
                    AbstractShootDelegate.State.ENDED ->
                        _isGameEnded.update { true }
                    AbstractShootDelegate.State.CANCELLED ->
                        navigationGoBack.send(Unit)
                    AbstractShootDelegate.State.FINALIZED -> {
                        // Only a FINALIZED state that carries a session UUID in its substates can
                        // lead to a summary; openSummary makes the remaining checks.
                        newState.substates?.get("com.miletor.basketball.extra.SESSION_UUID")?.let {
                            openSummary(it)
                        }
                    }
                    else -> {

                    }
                }
            }
        }
    }

    /**
     * Callbacks for the binding that setupGameModule starts.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            binder = service as ShootService.Binder
            shootService?.apply {
                // A service still in AUTHORIZED is moved back to NOT_LOADED before this view model
                // becomes its delegate.
                val priorState = state
                if (priorState == AbstractShootDelegate.State.AUTHORIZED)
                    changeState(AbstractShootDelegate.State.NOT_LOADED)
            }
            shootService?.activity = application.currentActivity
            shootService?.setDelegate(this@ShootViewModel)
            // gameModule is set by setupGameModule before it binds, so it is initialised by the
            // time this runs.
            val abbr = gameModule.abbr
            val appPref = AppPreferences
            // For the SID module with a stored non-blank session id, that session is resumed; in
            // every other case the service receives the game module.
            if (abbr == "SID" && !appPref.sidSession.isBlank()) {
                TAG.d { "onServiceConnected: " + appPref.sidSession }
                shootService?.resumeSession(appPref.sidSession)
            }
            else shootService?.setGameModule(gameModule)
            TAG.d { "gameModule: $gameModule" }

            // Retries until the read value is still current at the moment of the swap, so a value
            // written by another thread in between is not lost; the net effect is that _state
            // holds the service's state, or null without one.
            var oldValue: AbstractShootDelegate.State?
            do {
                oldValue = _state.value
            } while (!_state.compareAndSet(oldValue, shootService?.state))
            // On rebinding to a game already in progress, shooters and then shots are refreshed at
            // once rather than waiting for the next event, so the shots reach every shooter and
            // are posted last.
            if (shootService?.state == AbstractShootDelegate.State.IN_GAME) {
                updateShooters()
                updateShots()
            }
        }

        // Detaches the service from this view model; binder stays assigned, so shootService still
        // reads through it afterwards.
        override fun onServiceDisconnected(componentName: ComponentName) {
            shootService?.apply {
                activity = null
                setDelegate(null)
            }
        }
    }

    /**
     * Only the PDM game reacts, refreshing with the current session UUID as text, or null when
     * there is no session.
     */
    private fun onSpotsCompleted(gameId: String?) {
        when (gameId) {
            "PDM" -> {
                PdmModule.getInstance().refreshPdm(shootService?.sessionUUID?.toString())
            }
        }
    }

    /**
     * Named shotMakes, the flag is true when the attempts summed over all shooters are 0; for
     * example {a: 0, b: 0} gives 0 and no summary. A null map counts as false and lets the checks
     * continue.
     */
    private fun openSummary(sessionUUID: String) {
        val shotMakes =
            shotAttempts.value?.values?.let { it.sum() == 0L }
                ?: false

        if (shotMakes)
            return

        // SID and PDM never open a summary here; ATW opens one only when every step is complete;
        // any other module opens one.
        when (gameModule.abbr) {
            "SID", "PDM" -> {
                return
            }
            "ATW" -> {
                if (getSessionStepsIncomplete().isNotEmpty())
                    return
            }
        }

        // Sent from a new coroutine, so the state collector that called this is not held up while
        // the channel waits for the screen.
        viewModelScope.launch {
            showSummary.send(sessionUUID)
        }
    }

    /**
     * Uses postValue throughout, so it can run on the persistence callback's thread; each filter
     * sees the same list.
     */
    private fun updateBallsInternal(balls: List<Equipment>) {
        this.balls.postValue(balls)
        recentBalls.postValue(balls.filter { it.isIdle })
        nearbyBalls.postValue(balls.filter { it.isPendingConnect })
        connectingBalls.postValue(balls.filter { it.isConnecting })
        connectedBalls.postValue(balls.filter { it.isConnected })
        unwantedDisconnectedBalls.postValue(balls.filter { it.hasUnwantedDisconnect })
    }

    // Each map is copied, changed and posted: Compose compares the posted value with the shown
    // one, so a map changed in place would never show. This works off the main thread. Per-shot
    // values come from the shot and become null when it is null; averages come from the service.
    private fun updatePlayerShots(shooterName: String, shot: AbstractShootDelegate.Shot?) {
        // Without a service nothing is posted and the maps keep their old values.
        val shootService = shootService ?: return
        shotAttempts.value?.toMutableMap()?.run {
            this[shooterName] = shootService.getAttempts(shooterName)
            shotAttempts.postValue(this)
        }
        shotMakes.value?.toMutableMap()?.run {
            this[shooterName] = shootService.getMakes(shooterName)
            shotMakes.postValue(this)
        }
        shotPercentage.value?.toMutableMap()?.run {
            this[shooterName] = shootService.getShootingPercentage(shooterName) // Percentage
            shotPercentage.postValue(this)
        }
        swish.value?.toMutableMap()?.run {
            this[shooterName] = shootService.getSwishes(shooterName) // Swish count
            swish.postValue(this)
        }
        avgSwish.value?.toMutableMap()?.run {
            this[shooterName] = shootService.getSwishAvg(shooterName) // Swish average
            avgSwish.postValue(this)
        }
        distance.value?.toMutableMap()?.run {
            this[shooterName] = shot?.distance // Distance
            distance.postValue(this)
        }
        avgDistance.value?.toMutableMap()?.run {
            this[shooterName] = shootService.getDistanceAvg(shooterName) // Distance average
            avgDistance.postValue(this)
        }
        quickness.value?.toMutableMap()?.run {
            this[shooterName] = shot?.quickness // Quickness
            quickness.postValue(this)
        }
        avgQuickness.value?.toMutableMap()?.run {
            this[shooterName] = shootService.getQuicknessAvg(shooterName) // Quickness average
            avgQuickness.postValue(this)
        }
        releaseAngle.value?.toMutableMap()?.run {
            this[shooterName] = shot?.releaseAngle // Release angle
            releaseAngle.postValue(this)
        }
        avgReleaseAngle.value?.toMutableMap()?.run {
            this[shooterName] = shootService.getAngleAvg(shooterName) // Release angle average
            avgReleaseAngle.postValue(this)
        }
        entryAngle.value?.toMutableMap()?.run {
            this[shooterName] = shot?.displayEntryAngle // Entry angle
            entryAngle.postValue(this)
        }
        avgEntryAngle.value?.toMutableMap()?.run {
            this[shooterName] = shootService.getDisplayEntryAngleAvg(shooterName) // Entry angle average
            avgEntryAngle.postValue(this)
        }
        spinRate.value?.toMutableMap()?.run {
            // Keep the previous spin rate when the new shot has none
            this[shooterName] = shot?.let {
                if (it.spinRate.isNaN()) this[shooterName] as Double? else it.spinRate
            } // Spin rate
            spinRate.postValue(this)
        }
        avgSpinRate.value?.toMutableMap()?.run {
            val spinRateAvg = shootService.getSpinRateAvg(shooterName) // Spin rate average
            // An average of 0 is stored as null, so a shooter with no spin readings shows no
            // value; for example 0 becomes null and 2.5 stays 2.5.
            this[shooterName] = if (spinRateAvg.toDouble() == 0.0) null else spinRateAvg
            avgSpinRate.postValue(this)
        }
        consistency.value?.toMutableMap()?.run {
            // The first attempt has no consistency yet
            this[shooterName] = shot?.let { ShotConsistencyModule.toConsistencyLevel(if (shootService.getAttempts(shooterName) == 1L) 0.0 else it.consistency) }
            consistency.postValue(this)
        }
    }

    /**
     * Reports false through completion and shows a toast when the selected ball is not connected
     * or is the only connected one; for example, with connected balls [A, B] and A selected, A is
     * disconnected, but with only [A] connected nothing happens.
     */
    fun disconnectBall(completion: (success: Boolean) -> Unit) {
        val selectedEquipment = selectedBall.value
        // The connected ids come from balls and each ball's own status, not from connectedBalls.
        val connectedBallsIds = balls.value?.filter { it.isConnected }?.map { it.identifier } ?: emptyList()
        if (!connectedBallsIds.contains(selectedEquipment!!.identifier)) {
            completion(false)
            Toast.makeText(
                application.applicationContext,
                "This ball is already disconnected.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (connectedBallsIds.size < 2) { // If less than two connected balls.
            completion(false)
            Toast.makeText(
                application.applicationContext,
                "There is only 1 ball connected. Please end the session to disconnect the ball!",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val ballManager =
            AndroidBallManager_.getInstance_(application.applicationContext)
        // The ball is looked up again in the ball manager by identifier, and completion(true)
        // follows the disconnect call directly.
        val equipment = ballManager.findEquipment(selectedEquipment.identifier)
        equipment.disconnect()
        completion(true)
    }

    /**
     * Clears the ignored and warning state so the next session starts empty; the feedback flows
     * are left as they are.
     */
    fun endSession() {
        shootService?.endSession()

        ignoredShotId = null
        ignoredShotFeatures.update { mutableMapOf() }

        warningShotId = null
        warningShotFeatures.update { mutableMapOf() }
    }

    /**
     * The event service asks which actions to deliver for each category that getEventTypes
     * returns; any other category gets an empty list.
     */
    override fun getActions(eventType: String): MutableList<String> {
        return when(eventType) {
            "NEW_ACHIEVEMENT_CATEGORY" -> mutableListOf("NEW_ACHIEVEMENT_CATEGORY")
            "com.miletor.basketball.category.SESSION_EVENT" -> mutableListOf(
                "com.miletor.basketball.action.SESSION_ACTIVATE_BALL",
                "com.miletor.basketball.action.SESSION_START",
                "com.miletor.basketball.action.SESSION_STARTED",
                "com.miletor.basketball.action.SESSION_PAUSED",
                "com.miletor.basketball.action.SESSION_RESUMED",
                "com.miletor.basketball.action.SESSION_ENDED")
            "com.miletor.basketball.category.GAME_EVENT" -> mutableListOf(
                "com.miletor.shared.equipment.action.MAKE",
                "com.miletor.basketball.action.SHOT_CONFIRMED",
                "com.miletor.basketball.action.SHOT_IGNORED",
                "com.miletor.basketball.action.SHOT_WARNING",
                "com.miletor.basketball.action.SPOT_PROGRESS",
                "com.miletor.basketball.action.NEXT_SPOT",
                "com.miletor.basketball.action.TIMER_UPDATED",
                "com.miletor.basketball.action.SHOT_FEEDBACK",
                "com.miletor.basketball.action.SPOTS_COMPLETED"
            )
            "com.miletor.shared.equipment.category.DISCOVERY" -> mutableListOf(
                "com.miletor.shared.equipment.action.EQUIPMENT_BLUETOOTH_STATUS",
                "com.miletor.shared.equipment.action.EQUIPMENT_FOUND")
            "com.miletor.shared.equipment.category.SESSION" -> mutableListOf(
                "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTING",
                "com.miletor.shared.equipment.action.EQUIPMENT_NEGOTIATING",
                "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED",
                "com.miletor.shared.equipment.action." + ShotClassifier.EventType.SHOT.name,
                "com.miletor.shared.equipment.action." + ShotClassifier.EventType.MAKE.name,
                "com.miletor.shared.equipment.action." + ShotClassifier.EventType.SWISH.name,
                "com.miletor.shared.equipment.action." + ShotClassifier.EventType.SHOT_CANCELLED.name,
                "com.miletor.shared.equipment.action." + ShotClassifier.EventType.SHOT_TAKEN.name,
                "com.miletor.shared.equipment.action." + ShotClassifier.EventType.RELEASE_TIME.name,
                "com.miletor.shared.equipment.action." + ShotClassifier.EventType.RELEASE_ANGLE.name,
                "com.miletor.shared.equipment.action." + ShotClassifier.EventType.FLAT_BEGIN.name,
                "com.miletor.shared.equipment.action." + ShotClassifier.EventType.FLAT_END.name)
            else -> mutableListOf()
        }
    }

    /**
     * Each category listed here has a matching branch in getActions.
     */
    override fun getEventTypes(): MutableList<String> {
        return mutableListOf(
            "com.miletor.basketball.category.SESSION_EVENT",
            "com.miletor.basketball.category.GAME_EVENT",
            "com.miletor.shared.equipment.category.DISCOVERY",
            "com.miletor.shared.equipment.category.SESSION",
            "NEW_ACHIEVEMENT_CATEGORY")
    }

    // Screen interactions
    /**
     * Mutes or unmutes the session: "volume_master" goes from any level to 0 and from 0 to 10,
     * the two values the volume toggle stores.
     */
    fun toggleVolume() {
        // A missing value or one that is not an Int counts as 0, so it is set to 10; a stored 7
        // becomes 0.
        val volume = settingsService.settingForPreferenceKey("volume_master") as? Int ?: 0
        settingsService.setPreferenceKey("volume_master", if (volume > 0) 0 else 10)
    }

    /**
     * NONE yields an empty string and TIMER a fixed English text; all other metrics come from
     * string resources.
     */
    fun getHighlightedMetricDescription(): String {
        return when(highlightedMetric) {
            HighlightedMetric.SHOTS_MADE -> application.getString(R.string.shoot_shots_made)
            HighlightedMetric.SWISHES -> application.getString(R.string.shoot_swish)
            HighlightedMetric.DISTANCE -> application.getString(R.string.shoot_distance)
            HighlightedMetric.QUICKNESS -> application.getString(R.string.shoot_quickness)
            HighlightedMetric.RELEASE_ANGLE -> application.getString(R.string.shoot_release_angle)
            HighlightedMetric.ENTRY_ANGLE -> application.getString(R.string.shoot_entry_angle)
            HighlightedMetric.SPIN_RATE -> application.getString(R.string.shoot_spin_rate)
            HighlightedMetric.CONSISTENCY -> application.getString(R.string.shoot_consistency)
            HighlightedMetric.TIMER -> "Time Left"
            HighlightedMetric.NONE -> ""
        }
    }

    /**
     * Rebuilds the whole list from the module's params on every call, so each step carries the
     * spot index and counter current at that moment.
     */
    fun getSessionSteps(): MutableList<SessionStep> {
        val module = gameModule
        val params = module.params
        TAG.d { "params: $params" }
        val steps = ArrayList<SessionStep>()
        // A module without a "steps" entry yields an empty list, and then no step counts as
        // incomplete.
        val spots = (params["steps"] as ArrayList<*>?) ?: return ArrayList()

        for ((i, spot) in spots.withIndex()) {
            spot as Map<*, *>
            val sessionStep = SessionStep().apply {
                id = i
                stepCount = spots.size
                gameModule = module.abbr
                /* Set params */
                limit = (spot["limit"] as? Number ?: 0).toInt()
                type = (spot["type"] as? Number ?: 0).toInt()
                location = (spot["location"] as? Number ?: -1).toInt()
                /* Compute the distance if x and y are given */
                distance = spot["distance"].let { (it as? Number)?.toDouble() } ?: if (spot["x"] != null && spot["y"] != null) {
                    val x = (spot["x"] as Number).toDouble()
                    val y = (spot["y"] as Number).toDouble()
                    getDistanceFromLocation(x, y)
                } else null
            }
            sessionStep.currentStep = currentStep.value ?: 0
            sessionStep.currentStepCounter = currentStepCounter.value ?: 0
            steps.add(sessionStep)
            TAG.d { "spot $i : ${sessionStep.counter} / ${sessionStep.limit}, map: $spot" }
        }

        return steps
    }
    /**
     * Each of these two calls rebuilds the steps before filtering on isCompleted.
     */
    fun getSessionStepsComplete(): List<SessionStep> {
        return getSessionSteps().filter{ it.isCompleted }
    }
    fun getSessionStepsIncomplete(): List<SessionStep> {
        return getSessionSteps().filter{ !it.isCompleted }
    }

    /**
     * The lookup answers through a callback; the first item found replaces any ball with the same
     * identifier, the list is sorted by name, and the split lists are rebuilt. For example, balls
     * [A(id1), B(id2)] and a reload of id1 give [A', B]. An empty result changes nothing.
     */
    private fun loadEquipment(id: String) {
        persistenceService.get(id, Equipment::class.java) { items ->
            items.firstOrNull()?.also {
                TAG.d { "loadEquipment $id" }
                val balls = this.balls.value
                    ?.filter { ball -> ball.identifier != id } ?: emptyList()
                this@ShootViewModel.updateBallsInternal(
                    (balls + it)
                        .sortedBy { ball -> ball.name }
                )
            }
        }
    }

    override fun askToResumeSession(
        sessionId: String?,
        id: AbstractShootDelegate.JoinSessionResult?
    ) { }

    override fun canStartNewSession(): Boolean {
        return newSessionStartEnabled
    }

    override fun error(code: Int) { }

    /**
     * Unbinds and detaches in the reverse order of setupGameModule and onServiceConnected, then
     * returns the service to NOT_LOADED; shootService still reads through the old binder here.
     */
    override fun onCleared() {
        application.applicationContext.unbindService(connection)
        shootService?.activity = null
        shootService?.setDelegate(null)
        AndroidEventService_.getInstance_(application.applicationContext)
            .unregisterEventListener(this)
        DfuServiceListenerHelper.unregisterProgressListener(application.applicationContext, this)
        shootService?.changeState(AbstractShootDelegate.State.NOT_LOADED)
        if (::simulatorClient.isInitialized) simulatorClient.close()
    }

    /**
     * Each DFU callback below passes a matching DfuStatus for that device address to the service;
     * a completed device connection sets no status.
     */
    override fun onDeviceConnected(deviceAddress: String) { }

    override fun onDeviceConnecting(deviceAddress: String) {
        shootService?.setDfuStatus(deviceAddress, DfuStatus.CONNECTING)
    }

    override fun onDeviceDisconnected(deviceAddress: String) {
        shootService?.setDfuStatus(deviceAddress, DfuStatus.DISCONNECTING)
    }

    override fun onDfuAborted(deviceAddress: String) {
        shootService?.setDfuStatus(deviceAddress, DfuStatus.ABORTED)
    }

    override fun onDfuCompleted(deviceAddress: String) {
        shootService?.setDfuStatus(deviceAddress, DfuStatus.COMPLETED)
    }

    override fun onDfuProcessStarted(deviceAddress: String) {
        shootService?.setDfuStatus(deviceAddress, DfuStatus.UPLOADING)
    }

    override fun onDfuProcessStarting(deviceAddress: String) {
        shootService?.setDfuStatus(deviceAddress, DfuStatus.STARTING)
    }

    override fun onEnablingDfuMode(deviceAddress: String) {
        shootService?.setDfuStatus(deviceAddress, DfuStatus.ENABLING_DFU_MODE)
    }

    override fun onError(deviceAddress: String, errorType: Int, errorCode: Int, message: String?) {
        // Only errorType is passed on, scaled by 100, so type 2 becomes 200; errorCode and message
        // are dropped.
        shootService?.setDfuError(deviceAddress, errorType * 100)
    }

    /**
     * Dispatches on the action alone; a null event or action returns at once, and actions not
     * listed below have no effect.
     */
    override fun onEvent(event: Event?) {
        TAG.d { "received event ${event?.type}:${event?.action}" }
        when (event?.action ?: return) {
            "NEW_ACHIEVEMENT_CATEGORY" -> {
            }

            "com.miletor.basketball.action.SHOT_CONFIRMED" -> {
                (event.getValue("com.miletor.basketball.extra.UUID") as? String).also {
                    // A null UUID also differs from any stored id and clears the state. A
                    // confirmation for the shot that raised the warning, ignore or feedback keeps
                    // that state; any other shot clears it. The stored ids themselves stay as they
                    // were.
                    if (it != ignoredShotId) ignoredShotFeatures.update { mutableMapOf() }
                    if (it != warningShotId) warningShotFeatures.update { mutableMapOf() }
                    if (it != feedbackShotId) {
                        _feedbackType.update { null }
                        _feedbackDirection.update { null }
                        _feedbackValue.update { null }
                    }
                }
            }

            "com.miletor.basketball.action.SHOT_WARNING" -> {
                (event.getValue("com.miletor.basketball.extra.UUID") as? String)?.also {
                    // The first warning for a shot replaces the map with one entry; later warnings
                    // for that same shot add their type into the existing map.
                    if (it != warningShotId) {
                        warningShotId = it
                        warningShotFeatures.update {
                            mutableMapOf(
                                event.getValue("com.miletor.basketball.extra.TYPE") as String to
                                        event.getValue("com.miletor.basketball.extra.VALUE").toString()
                            )
                        }
                    } else warningShotFeatures.update { shot ->
                        shot[event.getValue("com.miletor.basketball.extra.TYPE") as String] =
                            event.getValue("com.miletor.basketball.extra.VALUE").toString()
                        shot
                    }
                }
            }

            "com.miletor.basketball.action.SHOT_IGNORED" -> {
                (event.getValue("com.miletor.basketball.extra.UUID") as? String)?.also {
                    // Follows the same rule as warnings: a new shot starts a one-entry map and
                    // repeats for that shot add to it.
                    if (it != ignoredShotId) {
                        ignoredShotId = it
                        ignoredShotFeatures.update {
                            mutableMapOf(
                                event.getValue("com.miletor.basketball.extra.TYPE") as String to
                                        event.getValue("com.miletor.basketball.extra.VALUE").toString()
                            )
                        }
                    } else ignoredShotFeatures.update { shot ->
                        shot[event.getValue("com.miletor.basketball.extra.TYPE") as String] =
                            event.getValue("com.miletor.basketball.extra.VALUE").toString()
                        shot
                    }
                }
            }

            "com.miletor.basketball.action.SHOT_FEEDBACK" -> {
                // The shot id is stored on every feedback event, but the shown feedback changes
                // only for a higher-priority type; e.g. with quickness (1) shown, entry_angle (3)
                // replaces it, while a later spin_rate (2) is dropped. An unknown or null type has
                // priority 0 and never replaces anything.
                feedbackShotId = event.getValue("com.miletor.basketball.extra.UUID") as? String
                val newType = event.getValue("com.miletor.basketball.extra.TYPE") as? String
                if (feedbackPriority(newType) > feedbackPriority(feedbackType.value)) {
                    _feedbackType.update { newType }
                    _feedbackDirection.update { event.getValue("com.miletor.basketball.extra.DIRECTION") as? String }
                    // The value is kept only when the event carries a Double; any other type
                    // stores null.
                    _feedbackValue.update { event.getValue("com.miletor.basketball.extra.VALUE") as? Double }
                }
            }

            "com.miletor.basketball.action.NEXT_SPOT" -> {
                // Moving to a new spot resets its counter to 0; a missing or non-numeric step
                // becomes spot 0.
                event.getValue("com.miletor.basketball.extra.STEP").let { (it as? Number) ?: 0 }.let {
                    currentStepCounter.postValue(0)
                    currentStep.postValue(it.toInt())
                }
            }

            "com.miletor.basketball.action.SPOT_PROGRESS" -> {
                // Posts both the counter and the spot index, each defaulting to 0 when missing or
                // not a number.
                event.getValue("com.miletor.basketball.extra.COUNTER").let { (it as? Number) ?: 0 }.let { counter ->
                    event.getValue("com.miletor.basketball.extra.STEP").let { (it as? Number) ?: 0 }.let { step ->
                        currentStepCounter.postValue(counter.toInt())
                        currentStep.postValue(step.toInt())
                    }
                }
            }

            "com.miletor.shared.equipment.action.EQUIPMENT_BLUETOOTH_STATUS" -> {
                // The status is read but not acted on
                event.getValue("com.miletor.shared.equipment.extra.VALUE") as Boolean
            }

            "com.miletor.basketball.action.SPOTS_COMPLETED" -> event.getValue("com.miletor.basketball.extra.GAME")
                .let { it as? String }.let {
                    onSpotsCompleted(it)
                }

            "com.miletor.basketball.action.GAME_ENDED",
            "com.miletor.basketball.action.SESSION_STARTED",
            "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED" -> {
            }
        }
    }

    /**
     * Ranks feedback types so the most important one stays on screen until the next shot:
     * entry_angle above spin_rate above quickness, everything else 0.
     */
    private fun feedbackPriority(type: String?): Int {
        return when (type) {
            "quickness" -> 1
            "spin_rate" -> 2
            "entry_angle" -> 3
            else -> 0
        }
    }

    override fun onFirmwareValidating(deviceAddress: String) {
        shootService?.setDfuStatus(deviceAddress, DfuStatus.VALIDATING)
    }

    override fun onProgressChanged(
        deviceAddress: String,
        percent: Int,
        speed: Float,
        avgSpeed: Float,
        currentPart: Int,
        partsTotal: Int
    ) {
        // Converts the percentage into a fraction, e.g. 45 becomes 0.45.
        shootService?.setDfuProgress(deviceAddress, percent / 100.0)
    }

    /**
     * An empty ball list from the service clears everything at once; otherwise each listed id is
     * reloaded, and the lists update as each lookup answers. With no service nothing happens.
     */
    override fun updateBalls() {
        val shootService = shootService
        TAG.d { "Update balls ${shootService?.balls?.size}" }
        when {
            shootService?.balls?.isEmpty() ?: false -> updateBallsInternal(emptyList())
        }
        shootService?.balls?.forEach {
            loadEquipment(it)
        }
    }

    /**
     * Reloads just the one ball whose connection changed, so its new status lands in the split
     * lists.
     */
    override fun updateConnection(ballId: String) {
        TAG.d { "updateConnection ballId:$ballId" }
        loadEquipment(ballId)
    }

    override fun updateFriends() {
        // Do nothing
    }

    /**
     * Loads each shooter's Player from the service's persistence service and sorts by a text key
     * that starts with "true" for the signed-in player and "false" for others, so others come
     * first because "false" sorts before "true".
     */
    override fun updateShooters() {
        val shootService = shootService ?: return
        TAG.d { "shooters: ${shootService.shooters}" }
        val shooters = shootService.shooters.map {
            shootService.persistenceService.get(it, Player::class.java) as Player
        }.sortedBy { "${it.isCurrentPlayer}${it.guest}${it.name}" }
        // Uses setValue, which LiveData allows only on the main thread, unlike the postValue calls
        // around it.
        players.value = shooters

        // Known shooters keep their values; a new shooter starts at 0 in the count maps and null
        // in the others.
        shotAttempts.value?.run {
            shootService.shooters.forEach {
                if (this[it] == null) this[it] = 0L
            }
            shotAttempts.postValue(this)
        }

        shotMakes.value?.run {
            shootService.shooters.forEach {
                if (this[it] == null) this[it] = 0L
            }
            shotMakes.postValue(this)
        }

        shotPercentage.value?.run {
            shootService.shooters.forEach {
                // Putting null adds the key, so a new shooter is present in the map with no value
                // yet.
                if (this[it] == null) this[it] = null
            }
            shotPercentage.postValue(this)
        }

        swish.value?.run {
            shootService.shooters.forEach {
                if (this[it] == null) this[it] = 0L
            }
            swish.postValue(this)
        }

        // Every map listed here and in the second list gets the same treatment: a key with a null
        // value for each new shooter, then a post.
        listOf(
            avgSwish,
            avgDistance,
            avgQuickness,
            avgReleaseAngle,
            avgEntryAngle,
            spinRate,
            avgSpinRate,
            consistency
        ).forEach {
            it.value?.run {
                shootService.shooters.forEach { player ->
                    if (this[player] == null) this[player] = null
                }
                it.postValue(this)
            }
        }

        listOf(
            distance,
            quickness,
            releaseAngle,
            entryAngle
        ).forEach {
            it.value?.run {
                shootService.shooters.forEach { player ->
                    if (this[player] == null) this[player] = null
                }
                it.postValue(this)
            }
        }
    }

    /**
     * With a previous shot that was not ignored, only its shooter is refreshed and the method
     * returns. Otherwise every player is refreshed with a null shot, which clears the per-shot
     * values and reloads the averages from the service.
     */
    override fun updateShots() {
        val shootService = shootService ?: return
        TAG.d { "updateShots attempts ${shootService.attempts}" }
        shootService.previousShot?.run {
            val sh = if (ignored) null else this
            if (sh != null) {
                TAG.d { "shooter: ${sh.shooter.toString()}" }
                updatePlayerShots(sh.shooter, sh)
                TAG.d { "updateShots spinRate: ${sh.spinRate}" }
                return
            }
        }
        players.value?.forEach {
            updatePlayerShots(it.identifier!!, null)
        }
    }

    /**
     * Logs the application's service state but copies shootService's, using the same
     * compare-and-set loop as the connection callback.
     */
    override fun updateState() {
        TAG.d { "state: ${application.shootService?.state}" }
        var oldValue: AbstractShootDelegate.State?
        do {
            oldValue = _state.value
        } while (!_state.compareAndSet(oldValue, shootService?.state))
    }

    /**
     * Posts the service's time, or null when there is no service.
     */
    override fun updateTimer() {
        timer.postValue(shootService?.time)
    }

    /**
     * Must be called before the binding arrives, because onServiceConnected reads gameModule;
     * BIND_AUTO_CREATE starts the service if it is not running. The listeners registered here are
     * removed in onCleared.
     */
    fun setupGameModule(gameModule: GameModule) {
        this.gameModule = gameModule
        application.applicationContext.bindService(Intent(
            application.applicationContext,
            ShootService::class.java
        ), connection, Context.BIND_AUTO_CREATE)
        AndroidEventService_.getInstance_(application.applicationContext)
            .registerEventListener(this)
        DfuServiceListenerHelper.registerProgressListener(application.applicationContext, this)

        // Without a current activity the set is empty; a stored value of another type throws
        // ClassCastException and falls back to the default, and blank ids are skipped below.
        val ownBallIds: Set<String> = try {
            application.currentActivity?.getSharedPreferences(
                /* name = */ AndroidSettingsService.SHARED_PREF_KEY, /* mode = */
                Context.MODE_PRIVATE
            )
                ?.getStringSet("equipmentConfig.ownBallId", setOf(""))
        } catch (e: ClassCastException) {
            setOf("")
        } ?: emptySet()
        if (ownBallIds.isNotEmpty())
            for (it in ownBallIds) if (it.isNotBlank()) loadEquipment(it)
        // The simulator client is created only once, and only when the "simulationBall" setting is
        // true.
        if (!::simulatorClient.isInitialized && settingsService.settingForPreferenceKey("simulationBall") == true) setupSimulatorClient()
    }

    fun setupSimulatorClient() {
        // The server address comes from the "simulator_url" remote config value; shootService is
        // read at this call, so it may still be the application's service or null if the binding
        // has not yet arrived.
        simulatorClient = SimulatorClient(java.net.URI(com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString("simulator_url")))
        simulatorClient.ballManager = AndroidBallManager_.getInstance_(application.applicationContext)
        simulatorClient.shootService = shootService
        simulatorClient.persistenceService = persistenceService
        simulatorClient.connect()
    }

    /**
     * Same mapping as onDeviceDisconnected, for a path that may be null.
     */
    override fun onDeviceDisconnecting(path: String?) {
        shootService?.setDfuStatus(path, DfuStatus.DISCONNECTING)
    }

    override fun getPriority(): EventListener.Priority {
        return EventListener.Priority.UI
    }

    /**
     * Full ball list in name order, the source that disconnectBall checks and that loadEquipment
     * merges into.
     */
    val balls = MutableLiveData<List<Equipment>?>(emptyList())

    companion object {

        // Held in the companion, so one value is shared by every instance; canStartNewSession
        // reports it to the service.
        var newSessionStartEnabled = false

        val TAG: String = ShootViewModel::class.java.simpleName

        // States in which leaving the shoot screen is allowed; no code in this class reads the
        // list.
        val canLeaveScreenStates: List<AbstractShootDelegate.State> = listOf(
            AbstractShootDelegate.State.ENDED,
            AbstractShootDelegate.State.CANCELLED,
            AbstractShootDelegate.State.DISCONNECTED
        )

        // Disconnect substatus codes that mark a ball for unwantedDisconnectedBalls through
        // hasUnwantedDisconnect.
        val unwantedDisconnectCodes: List<Int> = listOf(6, 8, 133)
    }

}
