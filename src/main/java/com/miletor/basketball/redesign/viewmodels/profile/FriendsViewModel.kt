/*
 * Turns the signed-in player's friends, pending and invites maps into three observable lists of
 * full player records, and holds Compose state for a search bar. Each list is a switchMap over the
 * player LiveData. On every emission, the ids whose counter is above zero are fetched one by one.
 * Each fetched player's own LiveData is then attached as a source, so a change to any one of them
 * reposts the whole list. The search values sit in private MutableState, exposed as read-only
 * State and changed only through the two update methods.
 */
package com.miletor.basketball.redesign.viewmodels.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.switchMap
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.Application
import com.miletor.basketball.FriendsFragment
import com.miletor.basketball.redesign.utils.SingleLiveData
import com.miletor.shared.model.firebase.Player
import com.miletor.shared.modules.FriendsModule
import com.miletor.shared.services.AndroidFirestorePersistenceService_

class FriendsViewModel(application: Application) : AndroidViewModel(application){

    val error = SingleLiveData<Exception>()

    /**
     * Construction needs a signed-in user; with none, the !! throws a NullPointerException.
     */
    val playerId = FirebaseAuth.getInstance().currentUser!!.uid

    val db = FirebaseFirestore.getInstance()


    val friendsModule by lazy {
        FriendsModule.getValue(application)
    }

    val persistenceService by lazy {
        AndroidFirestorePersistenceService_.getInstance_(application)
    }

    /**
     * The three lists below all switchMap on this value, so it must be initialised before them,
     * which declaration order ensures.
     */
    val player = (persistenceService
        .getCurrentPlayer() as Player)
        .asLiveData<Player>() as LiveData<Player>



    val nearbyNonFriends = friendsModule.getNearbyPlayers()

    /**
     * switchMap stops observing the previous result when the player emits again, so each emission
     * starts a fresh MediatorLiveData and friend list.
     */
    val friends = player.switchMap { p: Player ->
        val result = MediatorLiveData<List<Player>>()
        val friendList = ArrayList<Player>()

        // Map values must be Long or the cast throws. Only entries above zero count, so {a=1, b=0}
        // yields just a. With a null map or no positive entries, an empty list is posted so
        // observers still get a value.
        if (p.friends?.filterValues { (it as Long) > 0L }.isNullOrEmpty()) {
            result.postValue(emptyList())
        }

        p.friends?.filterValues { (it as Long) > 0L }?.keys?.forEach {
            // A lookup that returns no player adds nothing. A found player is not posted here,
            // only once its own LiveData emits to the source below.
            persistenceService.get(it, Player::class.java) { list ->
                list.firstOrNull()?.also { f ->
                    friendList.add(f)
                    result.addSource(f.asLiveData<Player>()) { friend ->
                        val updated = friend as Player
                        // Swap in the fresh copy of the player that changed
                        friendList.replaceAll {
                            // Matching is by identifier, so the refreshed player keeps the stale
                            // entry's place in the list.
                            if (updated.identifier == it.identifier) updated.getDataClass<Player>() else it
                        }
                        // Posting a new list rather than friendList itself keeps later edits to
                        // friendList out of what observers already hold.
                        result.postValue(listOf<Player>() + friendList)
                    }
                }
            }
        }
        return@switchMap result
    } as MediatorLiveData<List<Player>>

    /**
     * Same pipeline as friends, read from the pending map.
     */
    val pendingInvites = player.switchMap { p: Player ->
        val result = MediatorLiveData<List<Player>>()
        val friendList = ArrayList<Player>()

        if (p.pending?.filterValues { (it as Long) > 0L }.isNullOrEmpty()) {
            result.postValue(emptyList())
        }

        p.pending?.filterValues { (it as Long) > 0L }?.keys?.forEach {
            persistenceService.get(it, Player::class.java) { list ->
                list.firstOrNull()?.also { f ->
                    friendList.add(f)
                    result.addSource(f.asLiveData<Player>()) { friend ->
                        val updated = friend as Player
                        friendList.replaceAll {
                            if (updated.identifier == it.identifier) updated.getDataClass<Player>() else it
                        }
                        result.postValue(listOf<Player>() + friendList)
                    }
                }
            }
        }
        return@switchMap result
    } as MediatorLiveData<List<Player>>

    /**
     * Same pipeline as friends, read from the invites map.
     */
    val invitations = player.switchMap { p: Player ->
        val result = MediatorLiveData<List<Player>>()
        val friendList = ArrayList<Player>()

        if (p.invites?.filterValues { (it as Long) > 0L }.isNullOrEmpty()) {
            result.postValue(emptyList())
        }

        p.invites?.filterValues { (it as Long) > 0L }?.keys?.forEach {
            persistenceService.get(it, Player::class.java) { list ->
                list.firstOrNull()?.also { f ->
                    friendList.add(f)
                    result.addSource(f.asLiveData<Player>()) { friend ->
                        val updated = friend as Player
                        friendList.replaceAll {
                            if (updated.identifier == it.identifier) updated.getDataClass<Player>() else it
                        }
                        result.postValue(listOf<Player>() + friendList)
                    }
                }
            }
        }
        return@switchMap result
    } as MediatorLiveData<List<Player>>




    private val _searchWidgetState: MutableState<FriendsFragment.SearchWidgetState> =
        mutableStateOf(value = FriendsFragment.SearchWidgetState.CLOSED)
    val searchWidgetState: State<FriendsFragment.SearchWidgetState> = _searchWidgetState

    private val _searchTextState: MutableState<String> =
        mutableStateOf(value = "")
    val searchTextState: State<String> = _searchTextState

    fun updateSearchTextState(newValue: String) {
        _searchTextState.value = newValue
    }

    fun updateSearchWidgetState(newValue: FriendsFragment.SearchWidgetState) {
        _searchWidgetState.value = newValue
    }



}
