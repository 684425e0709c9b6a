/*
 * Holds profile screen state: the current player as LiveData from the Firestore persistence
 * service, a teams list filled from that player and a friends-opening flag with a string. At
 * creation a coroutine fills teams from whatever player value is present at that moment.
 */
package com.miletor.basketball.redesign.viewmodels.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.miletor.basketball.Application
import com.miletor.shared.model.firebase.Player
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileViewModel(val application: Application) : AndroidViewModel(application) {

    companion object {
        val TAG: String = ProfileViewModel::class.java.name
    }

    /**
     * Resolved during construction, because the player initializer below reads it.
     */
    val persistenceService by lazy {
        AndroidFirestorePersistenceService_.getInstance_(Application.getInstance())
    }

    /**
     * Starts as an empty list and becomes null if the player LiveData has no value or no teams
     * when getPlayerTeams runs.
     */
    val teams = MutableLiveData<List<Any?>?>(ArrayList())
    val player = (persistenceService.currentPlayer as Player).asLiveData<Player>() as LiveData<Player>

    /**
     * Pair of a flag and a string, starting as false and an empty string.
     */
    var openFriends = MutableLiveData<Pair<Boolean, String>>(false to "")

    init {
        viewModelScope.launch {
            getPlayerTeams()
        }
    }

    /**
     * Posts an empty list and then the teams of the player's current value, both from the IO
     * dispatcher; the player is not observed, so later player changes do not refresh teams.
     */
    suspend fun getPlayerTeams() {
        withContext(Dispatchers.IO) {
            teams.postValue(ArrayList())
            teams.postValue(player.value?.teams)
        }
    }
}
