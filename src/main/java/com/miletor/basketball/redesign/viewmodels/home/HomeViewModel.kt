/*
 * Gives the home screen the current player as LiveData, plus two one-shot triggers for opening the
 * weekly challenge and starting a session. It registers with the shared event service in init and
 * unregisters in onCleared, so it receives events only while the ViewModel is alive. When a
 * session is finalized, it refreshes the first-time-use carousel state.
 */
package com.miletor.basketball.redesign.viewmodels.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.models.FirstTimeUseCarouselItemAction
import com.miletor.basketball.redesign.utils.SingleLiveData
import com.miletor.shared.model.firebase.Player
import com.miletor.shared.services.AndroidEventService_
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.Event
import com.miletor.shared.services.EventListener

class HomeViewModel : ViewModel(), EventListener {

    var openWeeklyChallengeView = SingleLiveData<Boolean>()
    var startSession = SingleLiveData<Boolean>()

    val persistenceService: AndroidFirestorePersistenceService_ =
            AndroidFirestorePersistenceService_.getInstance_(
                    Application.instance.applicationContext
            )
    /**
     * The current player is cast to Player and wrapped with asLiveData, so observers follow that
     * player object.
     */
    val player: LiveData<Player?> =
            (persistenceService.getCurrentPlayer() as Player).asLiveData<Player>() as LiveData<Player?>

    init {
        AndroidEventService_.getInstance_(Application.instance).registerEventListener(this)
    }

    override fun getEventTypes(): List<String> {
        return listOf("com.miletor.basketball.category.SESSION_EVENT")
    }

    /**
     * Only session events are subscribed to, and only their finalized action; any other type gets
     * an empty list.
     */
    override fun getActions(eventType: String?): List<String> {
        return if (eventType == "com.miletor.basketball.category.SESSION_EVENT") {
            listOf("com.miletor.basketball.action.SESSION_FINALIZED")
        } else ArrayList()
    }

    override fun onCleared() {
        AndroidEventService_.getInstance_(Application.instance).unregisterEventListener(this)
    }

    override fun onEvent(event: Event) {
        // The action is checked again here, so other actions that reach this listener are ignored.
        if (event.getAction() == "com.miletor.basketball.action.SESSION_FINALIZED") {
            FirstTimeUseCarouselItemAction.updateFirstTimeUse()
        }
    }

    companion object {
        val TAG: String = HomeViewModel::class.java.simpleName
    }
}
