/*
 * Announcement holds a remote-config announcement whose fields are filled from outside this class.
 * Its visibility combines the parent's visibility with rules built from the `visibility` strings.
 * Its description formats `desc` with a value computed according to `operation`. Dismissing it
 * stores a true flag in the app DataStore under a key derived from `id`.
 */
package com.miletor.basketball.redesign.models

import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.miletor.basketball.Application
import com.miletor.basketball.dataStore
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import unnamed.format
import unnamed.formatCountdown

class Announcement : RemoteConfigItem() {
    var id = ""
    var title = ""
    var desc: String? = null
    var image: String? = null
    var vimeo: String? = null
    var vimeoDesc: String? = null
    var link: String? = null
    var operation: String? = null
    var value: String? = null
    var dismissable: Boolean? = null
    private val dismissKey: String
        get() = "announcement.$id"
    var showBorders = false
    var fullScreen: Boolean? = null
    var visibility = arrayOf("UserDefaultsVisibility")
    var visibilityKey: String? = null

    var gameModule: String? = null

    var leaderboardIds: Array<String>? = null


    // Visible only when every configured visibility rule is visible
    private val isVisibleByKey: Flow<Boolean> = flow {
        // Nothing is emitted until every rule's flow has emitted at least once; after that, each
        // change re-evaluates the AND.
        emitAll(combine(getVisibilities().map { it.isVisible() }) { values -> values.all { it } })
    }

    private fun wrap(avv:ActionViewVisibility, negate:Boolean): ActionViewVisibility {
        return if (negate) NegatingVisibility(avv) else PassThroughVisibility(avv)
    }

    /**
     * Entries are matched by substring in the order of the if-chain, and a leading "!" wraps the
     * rule in a negation; for example, "!AnyShotsTaken" yields
     * NegatingVisibility(AnyShotsTakenVisibility(gameModule)).
     */
    private fun getVisibilities(): ArrayList<ActionViewVisibility> {
        val ret = ArrayList<ActionViewVisibility>()
        var lbCount = 0

        for (v in visibility) {
            val negate = v.startsWith("!")
            if (v.contains("UserDefaults")) {
                // A missing visibilityKey is passed on as an empty string.
                ret.add(wrap(UserDefaultsVisibility(visibilityKey?:""), negate))
            } else if (v.contains("AnyShotsTaken")) {
                ret.add(wrap(AnyShotsTakenVisibility(this.gameModule ?: ""), negate))
            } else if (v.contains("LeaderboardCutoff")){
                    // lbCount numbers the LeaderboardCutoff entries in order, so the first gets 0
                    // and the second gets 1.
                    ret.add(wrap(LeaderboardCutoffVisibility(this, lbCount), negate))
                lbCount++
            } else {
                ret.add(wrap(DefaultVisibility(), negate))
            }
        }

        return ret
    }

    /**
     * The getter builds a new combined flow on every access.
     */
    override val isVisible: Flow<Boolean>
        get() =  combine(
            super.isVisible,
            isVisibleByKey
        ) { a, b -> a and b }


    /**
     * For ShotsMade and ShotsTaken, values are pushed in here from outside, and calcValue relays
     * each one.
     */
    var calcValueHelper : MutableStateFlow<String> = MutableStateFlow("")


    /**
     * awaitClose keeps the flow open, so CountDown sends a single value and then waits until the
     * collector cancels.
     */
    private fun calcValue(): Flow<String> = callbackFlow {
        when (operation) {
            "CountDown" -> {
                // A null or unparseable value counts down to the current time.
                trySend(formatCountdown(parseDate(value) ?: Date()))
            }
            "ShotsMade", "ShotsTaken" -> {
                calcValueHelper.collect{
                       trySend(it)
                }
            }
            else -> {
                trySend("")
            }
        }

        awaitClose {  }
    }



    fun description(): Flow<String?> {
          return flow {
              calcValue().collect {
                  // Each computed value is formatted into desc; a null desc emits null.
                  emit(desc?.format(it))
              }
          }
    }

    fun dismiss() {
        // Only an explicit true allows dismissal; null counts as not dismissable.
        if (dismissable != true) {
            Log.d(TAG, "Called dismiss on Announcement $id that is not dismissable")
            return
        }

        // The write runs on a new scope, so dismiss returns before it finishes.
        CoroutineScope(Dispatchers.Default).launch {
            val dataStore = Application.instance.dataStore
            dataStore.edit { settings ->
                val dismissKey = booleanPreferencesKey(dismissKey)
                settings[dismissKey] = true
            }
        }
    }
}
