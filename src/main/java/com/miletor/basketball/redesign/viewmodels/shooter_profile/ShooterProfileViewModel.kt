/*
 * Builds the state of a shooter-profile screen from the current player held by the persistence
 * service. The player LiveData is observed forever from construction. Each update stores the
 * player's last "sid" session in AppPreferences and sets hasStartedSidSession. That flag is
 * combined with the FriendsModule enabled flow to drive isVisible. sidSessionAttempts turns each
 * player update into the "sid_fga" stat count, and onCleared removes the forever observer.
 */
package com.miletor.basketball.redesign.viewmodels.shooter_profile

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.utils.AppPreferences
import com.miletor.shared.model.Statistics
import com.miletor.shared.model.firebase.Player
import com.miletor.shared.modules.FriendsModule
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import unnamed.PublicObserverWrapper

class ShooterProfileViewModel(val application: Application) : AndroidViewModel(application)  {

    private val persistenceService =  AndroidFirestorePersistenceService_.getInstance_(application.applicationContext)

    val isModelEnabled: StateFlow<Boolean?> = FriendsModule.getValue(application.applicationContext).stateFlow

    /**
     * A fixed count returned by a getter, not read from settings.
     */
    val fingerprintShotsRequired: Int
        get() = 500

    private val hasStartedSidSession = MutableStateFlow(false)

    private lateinit var playerObserver: Observer<Player>

    /**
     * The forever observer keeps the preference and flag current even when no UI observes player,
     * so it must be removed in onCleared or the source keeps holding it.
     */
    val player: LiveData<Player> = (persistenceService.currentPlayer.asLiveData<Player>() as LiveData<Player>).also {
        playerObserver = Observer<Player> {
            val sidSession = Statistics(it.statistics).getLastSession("sid")
            // A player with no sid session stores an empty string rather than null.
            AppPreferences.sidSession = sidSession ?: ""
            hasStartedSidSession.value = sidSession != null
        }
        it.observeForever(playerObserver)
    }

    // Shown only while the model is explicitly disabled and a sid session was started or is pending
    val isVisible: Flow<Boolean> = isModelEnabled.combine(hasStartedSidSession) { modelEnabled, startedSidSession ->
        (modelEnabled == false
                && (startedSidSession
                || FriendsModule.getValue(application.applicationContext).isPending(player.value?.identifier)))}

    /**
     * Posts 0 when the stat is missing; postValue delivers the value on the main thread, possibly
     * after this update returns.
     */
    val sidSessionAttempts: LiveData<Int> = MediatorLiveData<Int>().apply {
        addSource(player, PublicObserverWrapper {
            val fieldGoalAttempts = Statistics(it.statistics).stats("sid_fga")
            postValue(fieldGoalAttempts?.toInt() ?: 0)
        })
    }

    override fun onCleared() {
        player.removeObserver(playerObserver)
        // The observer is removed before calling the superclass, so no player update arrives
        // during clearing.
        super.onCleared()
    }

}
