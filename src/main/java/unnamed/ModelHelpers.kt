package unnamed

import android.os.Bundle
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.shared.model.Basket
import com.miletor.shared.model.Equipment
import com.miletor.shared.model.GameModule
import com.miletor.shared.model.Player
import com.miletor.shared.model.Session
import com.miletor.shared.modules.LocationModule
import com.miletor.shared.modules.LocationTracker
import com.miletor.shared.modules.SessionProgressModule.SessionInfo
import com.miletor.shared.viewcontroller.AbstractShootDelegate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Date

/**
 * The subscription field holds the expiry in epoch milliseconds; it is active only while that
 * lies after now, the same rule the shoot delegate's checkSubscription applies.
 */
fun Player?.hasActiveSubscription(): Boolean {
    val expiry = this?.subscription ?: return false
    return expiry > System.currentTimeMillis()
}

val Player?.hasActiveSubscription: Boolean
    get() = hasActiveSubscription()

/**
 * Sessions that count in stats and profiles: a game module was played, and it was neither a
 * court calibration (ATW) nor a shooter-identification run (SID).
 */
val Session.isOfficialSession: Boolean
    get() = !module.isNullOrEmpty() && module !in setOf("ATW", "SID")

@JvmName("isOfficialSessionOf")
fun isOfficialSession(session: Session): Boolean = session.isOfficialSession

/**
 * The extras the session summary reads: the id to load, the module name as title and the date
 * as subtitle.
 */
fun Session.sessionToBundle(): Bundle = Bundle().apply {
    putString("sessionId", identifier)
    putString("module", module?.let { "gamemodule_$it".getLocalizedString(defaultValue = it) } ?: "")
    putString("description", (date ?: Date()).formatSessionDate(Application.instance))
}

@JvmName("sessionToBundleOf")
fun sessionToBundle(session: Session): Bundle = session.sessionToBundle()

/** The module's localized name ("gamemodule_FR"), else its abbreviation. */
fun GameModule.getModuleName(): String = "gamemodule_$abbr".getLocalizedString(defaultValue = abbr)

@JvmName("getModuleNameOf")
fun getModuleName(module: GameModule): String = module.getModuleName()

fun GameModule.getModuleDescription(): String =
    "gamemodule_${abbr}_description".getLocalizedString(defaultValue = description ?: "")

/** The running session's status for this ball, keyed like the shoot service's ball ids. */
fun Equipment.getBallStatus(): AbstractShootDelegate.Status? =
    Application.instance.shootService?.getBallStatus()?.let { it[identifier] ?: it[address] }

/** Status codes follow BluetoothProfile: 1 connecting, 2 connected, 3 disconnecting. */
fun Equipment.getConnectionStatusStringRes(): Int =
    when (getBallStatus()?.status) {
        1 -> R.string.shoot_connecting
        2 -> R.string.shoot_connected
        3 -> R.string.shoot_disconnecting
        else -> R.string.shoot_disconnected
    }

/** Battery level 0..100, as the battery drawable's level. */
fun Equipment.getBatteryPercent(): Int = (batteryLevel ?: 0).coerceIn(0, 100)

@JvmName("getBatteryPercentOf")
fun getBatteryPercent(ball: Equipment): Int = ball.getBatteryPercent()

/** "80%", or empty while the ball hasn't reported its battery. */
fun Equipment.getBatteryStatusText(): String = batteryLevel?.let { "${getBatteryPercent()}%" } ?: ""

@JvmName("getBatteryStatusTextOf")
fun getBatteryStatusText(ball: Equipment): String = ball.getBatteryStatusText()

/** Metres from the last known location to the basket; null while either is unknown. */
fun Basket.getDistanceToBasket(): Double? =
    LocationTracker.distanceBetween(LocationModule.getInstance(Application.instance).lastLocation, location)

/** The game module a weekly challenge is played with: its configured session type. */
fun getFormType(challenge: SessionInfo): String = challenge.sessionType ?: ""

/** Today as yyyy-MM-dd: a deep link carrying today's key opens the weekly challenge. */
fun dayKey(): String = Date().formatIsoDate()

/** Short name of the home menu item that opens the weekly challenge. */
fun weeklyChallengeShortName(): String = "weekly_challenge"

/**
 * The guest entry of the add-players list: a player whose name is edited live in a dialog before
 * the real guest is stored.
 */
class LivePlayer : com.miletor.shared.model.firebase.Player() {
    private val nameFlow = MutableStateFlow("Guest")

    val liveName: StateFlow<String>
        get() = nameFlow

    fun guestNameFlow(): MutableStateFlow<String> = nameFlow

    override fun getName(): String? = nameFlow.value

    override fun setName(name: String?) {
        if (name != null) nameFlow.value = name
    }

    override fun getGuest(): Boolean? = true

    /** Not stored yet, so it has no document; one fixed id stands for it. */
    override fun getIdentifier(): String? = "guest"
}
