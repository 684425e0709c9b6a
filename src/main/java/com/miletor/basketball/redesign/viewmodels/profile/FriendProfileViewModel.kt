/*
 * Backs a friend's profile screen by exposing LiveData holders that observers reach through the
 * getters and that only this class fills, always with postValue. getData starts two independent
 * coroutines: one follows the player's Firestore document and posts shot, percentage, quickness
 * and consistency figures, the other queries recent sessions and posts the official ones.
 * calculateHoursPlayed is fed session items from outside and posts a total in hours.
 * performFriendAction maps a friend-list item type and a yes/no choice onto a FriendsModule call
 * and reports through a callback whether one was made.
 */
package com.miletor.basketball.redesign.viewmodels.profile

import android.icu.util.Calendar
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import com.miletor.basketball.Application
import com.miletor.basketball.friends.FriendContent
import com.miletor.basketball.redesign.utils.SingleLiveData
import com.miletor.basketball.sessions.SessionContent
import com.miletor.shared.model.Session
import com.miletor.shared.model.Statistics
import com.miletor.shared.model.firebase.Player
import com.miletor.shared.modules.FriendsModule
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import unnamed.isOfficialSession

class FriendProfileViewModel: ViewModel() {

    private val sessions: MutableLiveData<List<Session>> = MutableLiveData()
    private val shotsTaken: SingleLiveData<Long> = SingleLiveData()
    private val shotsMade: SingleLiveData<Long> = SingleLiveData()
    private val hoursPlayed: SingleLiveData<Float> = SingleLiveData()
    private val consistency: SingleLiveData<Float> = SingleLiveData()
    private val shootingPerc: SingleLiveData<Float> = SingleLiveData()
    private val quickness: SingleLiveData<Float> = SingleLiveData()

    private val error: SingleLiveData<Exception> = SingleLiveData()
    private val success: SingleLiveData<Boolean> = SingleLiveData()

    /**
     * Read once at construction, so a signed-in Firebase user is required before this ViewModel is
     * created; the !! throws otherwise.
     */
    val playerId: String = FirebaseAuth.getInstance().currentUser!!.uid

    /**
     * The lazy properties defer getting the Firestore, persistence and friends-module instances
     * until first use.
     */
    val db: FirebaseFirestore by lazy {
        FirebaseFirestore.getInstance()
    }
    val persistenceService: AndroidFirestorePersistenceService_ by lazy {
        AndroidFirestorePersistenceService_.getInstance_(Application.getInstance())
    }
    val friendsModule: FriendsModule by lazy {
        FriendsModule.getValue(Application.getInstance())
    }
    fun getSessions(): MutableLiveData<List<Session>> {
        return sessions
    }

    fun getShotsTaken(): SingleLiveData<Long> {
        return shotsTaken
    }
    fun getShotsMade(): SingleLiveData<Long> {
        return shotsMade
    }
    fun getHoursPlayed(): SingleLiveData<Float> {
        return hoursPlayed
    }
    fun getConsistency(): SingleLiveData<Float> {
        return consistency
    }
    fun getShootingPerc(): SingleLiveData<Float> {
        return shootingPerc
    }
    fun getQuickness(): SingleLiveData<Float> {
        return quickness
    }
    fun getError(): SingleLiveData<Exception> {
        return error
    }
    fun getSuccess(): SingleLiveData<Boolean> {
        return success
    }
    /**
     * Null durations count as 0 and the summed total is divided by 3600; for example, 1800 and
     * 5400 give 7200, posted as 2.0. An empty list posts 0.0.
     */
    fun calculateHoursPlayed(sessions: List<SessionContent.SessionItem>) {
        var hoursPlayed = 0f
        sessions.forEach { session ->
            hoursPlayed += (session.duration ?: 0).toFloat()
        }
        this.hoursPlayed.postValue(hoursPlayed / 3600)
    }
    /**
     * collectLatest keeps collecting for as long as the document snapshot flow is active, so this
     * call does not return while it is listening; getData therefore runs it in its own coroutine,
     * which ends when viewModelScope is cancelled.
     */
    suspend fun getUserStats(playerId: String) {
        val players = FirebaseFirestore.getInstance().document("players/${playerId}")
        players.snapshots().collectLatest {
            // Weeks starting on Sunday read the alternate statistics field
            val statistics = if (Calendar.getInstance().firstDayOfWeek == 1) {
                it.get("statistics0") as Map<String, Any>?
            } else {
                it.get("statistics") as Map<String, Any>?
            }.let {
                if (it != null) {
                    Statistics(it)
                } else {
                    null
                }
            }

            // The safe casts turn a missing value, or one of another numeric type, into the
            // default, so a stored value that is not an Int posts 0.
            val shots = statistics?.stats("shots")?.let { it as? Int } ?: 0
            val makes = statistics?.stats("makes")?.let { it as? Int } ?: 0
            val quickness = statistics?.stats("quickness")?.let { it as? Float } ?: 0f
            val perc = statistics?.stats("perc")?.let { it as? Int} ?: 0
            // NaN marks that no consistency value was found; in that case nothing is posted, and
            // observers keep the last value they had.
            val consistency = statistics?.stats("consistency", Double.NaN)?.let { it as? Double } ?: Double.NaN

            this.shotsTaken.postValue(shots.toLong())
            this.shotsMade.postValue(makes.toLong())
            this.shootingPerc.postValue(perc.toFloat())
            this.quickness.postValue(quickness)
            if (!consistency.isNaN()) {
                this.consistency.postValue(consistency.toFloat())
            }

        }
    }
    fun getData(id: String) {
        // The two launches are separate so that the open-ended snapshot collection cannot hold up
        // the session query.
        viewModelScope.launch {
            getUserStats(id)
        }
        viewModelScope.launch {
            getSessions(id)
        }
    }
    fun getSessions(playerId: String) {
        // Asks for sessions whose indices.players array holds the id, sorted on indices.date, at
        // most 35. Filtering happens after the limit, so fewer than 35 may be posted.
        persistenceService.get(
            Session::class.java,
            listOf(persistenceService.arrayContains("indices.players", playerId)),
            listOf(
                persistenceService.sort("indices.date", true),
                persistenceService.limit(35)
            )
        ) { results: List<Session> ->
            val sessions = ArrayList<Session>()
            results.forEach { session ->
                if (isOfficialSession(session)) {
                    sessions.add(session)
                }
            }
            this.sessions.postValue(sessions)
        }
    }

    /**
     * A false completion means no FriendsModule call was made. Otherwise completion(true) runs
     * right after the module call returns. An INVITATION item always reports true, adding the
     * player on true and clearing them on false. An INVITE item works the other way round: it
     * calls updatePlayer only when status is false.
     */
    fun performFriendAction(
        status: Boolean,
        type: FriendContent.FriendItem.Type,
        player: Player?,
        completion: ((Boolean)->Unit)
    ) {
        when(type) {
            FriendContent.FriendItem.Type.ACTION_TYPE,
            FriendContent.FriendItem.Type.NEARBY_TYPE -> {
                if (status) {
                    friendsModule.sendInvite(player)
                    completion(true)
                } else {
                    completion(false)
                }
            }
            FriendContent.FriendItem.Type.INVITE_TYPE -> {
                if (status) {
                    completion(false)
                } else {
                    friendsModule.updatePlayer(player)
                    completion(true)
                }
            }
            FriendContent.FriendItem.Type.INVITATION_TYPE -> {
                if (status) {
                    friendsModule.addPlayer(player)
                } else {
                    friendsModule.clearPlayer(player)
                }
                completion(true)
            }
            FriendContent.FriendItem.Type.FRIEND_TYPE -> {
                if (status) {
                    friendsModule.removePlayer(player)
                    completion(true)
                } else {
                    completion(false)
                }
            }
        }
    }

}
