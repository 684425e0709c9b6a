/*
 * Backs the settings screen: section flags for fingerprint, the sid model and balls, plus a
 * loading state for the player's own ball equipment. At creation it reads the friend flags and
 * stored ball ids, starts a load and registers as an event listener. Friend events then refresh
 * isSidModelEnabled, ball-setting changes reload the equipment, and onCleared unregisters the
 * listener.
 */
package com.miletor.basketball.redesign.viewmodels.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.base.Idle
import com.miletor.basketball.redesign.base.Loaded
import com.miletor.basketball.redesign.base.Loading
import com.miletor.basketball.redesign.base.LoadingState
import com.miletor.basketball.redesign.base.PrimaryLoadable
import com.miletor.shared.model.Equipment
import com.miletor.shared.model.firebase.Player
import com.miletor.shared.modules.FriendsModule
import com.miletor.shared.services.AndroidEventService_
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.AndroidSettingsService_
import com.miletor.shared.services.Event
import com.miletor.shared.services.EventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SettingsViewModel : ViewModel(), EventListener,
    PrimaryLoadable<List<Equipment>> {

    companion object {
        private val TAG: String = SettingsViewModel::class.java.simpleName
    }

    val application: Application = Application.getInstance()
    val persistenceService: AndroidFirestorePersistenceService_ =
        AndroidFirestorePersistenceService_.getInstance_(application.applicationContext)

    val settingsService: AndroidSettingsService_ =
        AndroidSettingsService_.getInstance_(application.applicationContext)

    val friendsModule: FriendsModule =
        FriendsModule.getValue(application.applicationContext)
    val player = (persistenceService.currentPlayer as Player).asLiveData<Player>() as LiveData<Player>
    val showFingerprintSection = MutableStateFlow(false)
    val isSidModelEnabled = MutableStateFlow(false)
    val showBallsSection = MutableStateFlow(false)

    /**
     * Ids read from the "equipmentConfig.ownBallId" setting; load fetches exactly these.
     */
    private var ballIds: Set<String> = emptySet()
    /**
     * Idle until the first load, then Loading, then Loaded with the fetched equipment; each reload
     * passes through Loading again.
     */
    override val state: MutableStateFlow<LoadingState<List<Equipment>>> = MutableStateFlow(Idle())

    /**
     * updateBalls must set ballIds before load reads them, which is why it runs before
     * registration.
     */
    init {
        showFingerprintSection.update { friendsModule.isPending(player.value?.identifier) }
        isSidModelEnabled.update { friendsModule.hasFriend(player.value?.identifier) }
        updateBalls()
        AndroidEventService_.getInstance_(application.applicationContext).registerEventListener(this)
    }

    /**
     * Updates ballIds and the section flag synchronously, then runs load in a new IO scope that is
     * not viewModelScope, so onCleared does not cancel it.
     */
    private fun updateBalls(){
        // A missing value or one that is not a Set yields an empty set; element types are not
        // checked at runtime.
        ballIds = settingsService.settingForPreferenceKey("equipmentConfig.ownBallId") as? Set<String> ?: emptySet()
        showBallsSection.update { ballIds.isNotEmpty() }
        CoroutineScope(Dispatchers.IO).launch {
            load()
        }
    }

    /**
     * Returns the single action handled for each known category, so the event service delivers
     * only those; an unknown category gets an empty list.
     */
    override fun getActions(eventType: String): List<String> {
        val arrayList = arrayListOf<String>()
        when (eventType) {
            "com.miletor.basketball.category.FRIEND_EVENT" -> {
                arrayList.add("com.miletor.basketball.action.FRIEND_MODEL_UPDATED")
            }
            "com.miletor.shared.services.category.SETTINGS_EVENT" -> {
                arrayList.add("com.miletor.shared.services.action.SETTINGS_UPDATED")
            }
        }
        return arrayList
    }

    /**
     * These categories match the branches in getActions and onEvent.
     */
    override fun getEventTypes(): List<String> {
        return listOf(
            "com.miletor.basketball.category.FRIEND_EVENT",
            "com.miletor.shared.services.category.SETTINGS_EVENT"
        )
    }

    /**
     * An empty ballIds still goes through getAll, with an empty id list.
     */
    override suspend fun load() {
        state.update { Loading() }
        persistenceService.getAll(ballIds.toList(), Equipment::class.java, false, true){
            // The callback replaces whatever state is current, including one from a newer load.
            state.update { _ -> Loaded(it!!) }
        }
    }

    /**
     * Unregisters so the event service stops calling onEvent on a cleared model.
     */
    override fun onCleared() {
        super.onCleared()
        AndroidEventService_.getInstance_(application.applicationContext)
            .unregisterEventListener(this)
    }

    /**
     * A null event or any other action falls through the when and does nothing.
     */
    override fun onEvent(event: Event?) {
        when (event?.action) {
            "com.miletor.basketball.action.FRIEND_MODEL_UPDATED" -> {
                isSidModelEnabled.update { friendsModule.hasFriend(player.value?.identifier) }
            }
            "com.miletor.shared.services.action.SETTINGS_UPDATED" -> {
                val key = event.details.get("com.miletor.shared.services.extra.SETTINGS_KEY")
                // Only changes to the ball setting trigger a refetch; other settings events are
                // ignored.
                if (key == "equipmentConfig.ownBallId"){
                    updateBalls()
                }
            }
        }
    }
}
