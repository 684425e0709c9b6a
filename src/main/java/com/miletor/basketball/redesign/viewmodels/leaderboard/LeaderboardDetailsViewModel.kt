/*
 * Loads a leaderboard for the signed-in player and publishes the filtered, annotated rows, the
 * loading flag and errors through LiveData. loadLeaderboard builds a parameter map from
 * selectedBoard and the requested scope, first looking up the player's newest session through a
 * Firestore snapshot listener when no session id is cached, then calls getPlayers. getPlayers
 * hands the map to LeaderboardLoader and post-processes the returned entries. getNearbyCourt turns
 * the stored home court into a CourtModel, publishes it and loads around it. selectedBoard should
 * be set before loading, because its params and unit feed both steps.
 */
package com.miletor.basketball.redesign.viewmodels.leaderboard

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.models.BoardItem
import com.miletor.basketball.redesign.models.CourtModel
import com.miletor.basketball.redesign.models.LeaderboardPlayer
import com.miletor.basketball.redesign.utils.LeaderboardLoader
import com.miletor.basketball.redesign.utils.NetworkResult
import com.miletor.basketball.redesign.utils.SingleLiveData
import com.miletor.shared.model.Player
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LeaderboardDetailsViewModel(val application: Application) : AndroidViewModel(application) {
    val error = SingleLiveData<Exception>()
    val isLoading = MutableLiveData(true)
    /**
     * Construction needs a signed-in Firebase user, because the non-null assertion throws
     * otherwise.
     */
    val playerId = FirebaseAuth.getInstance().currentUser!!.uid
    /**
     * Read from the persistence service on first access only, which getNearbyCourt does on the IO
     * dispatcher.
     */
    val player: Player by lazy {
        AndroidFirestorePersistenceService_.getInstance_(application.applicationContext)
            .get(playerId, Player::class.java)
    }
    val leaderboardPlayers = MutableLiveData<List<LeaderboardPlayer>>()
    /**
     * Reset on each successful load, then set either from the response's percentile cut-off or
     * from the row matching the playerRef param.
     */
    var reference: LeaderboardReference? = null

    var currentCourt = MutableLiveData<CourtModel>()
    var loadHomeCourt = false
    var loadLocal = false

    var location : LatLng? = null
    var selectedBoard : BoardItem = BoardItem()

    /**
     * Once a session id is found it is cached, and later loads skip the Firestore lookup; if none
     * is found it stays null and the next load queries again.
     */
    var lastSessionId: String? = null
    val pages = ArrayList<String>()
    private var sessionListener: ListenerRegistration? = null


    fun setPages(list : List<String>){
        pages.clear()
        pages.addAll(list)
    }
    /**
     * The loader callback may run off the main thread, so every LiveData update here uses
     * postValue.
     */
    fun getPlayers(params: MutableMap<String, Any>) {
        LeaderboardLoader.loadLeaderboard(
            params, application.applicationContext
        ) {
            when (it) {
                is NetworkResult.Error -> {
                    isLoading.postValue(false)
                    it.exception?.let { it1 -> error.postValue(it1) }
                }
                is NetworkResult.Loading -> {
                    isLoading.postValue(true)
                }
                is NetworkResult.Success -> {
                    reference = null
                    // Both value and rank must be Doubles or no cut-off is made; a rank of 12.0
                    // becomes 12.
                    val avg =
                        (it.data?.get("refPercentile") as? Map<String, Any?>)?.get("value") as? Double
                    val rank =
                        (it.data?.get("refPercentile") as? Map<String, Any?>)?.get("rank") as? Double

                    if (avg != null && rank != null) {
                        reference =
                            LeaderboardReference.CutOff(avg, rank.toInt())
                    }

                    // Keeps rows with a positive value plus the signed-in player and the playerRef
                    // player even at zero, so other zero-score rows are dropped.
                    val players = (it.data?.get("entries") as? List<LeaderboardPlayer>)
                        ?.filter { play ->
                            (play.value > 0.0
                                    || play.playerId == playerId
                                    || play.playerId == params["playerRef"] as? String)
                        }
                    players?.forEachIndexed { index, _ ->
                        players[index].apply {
                            // Scales the entries in place when calcPerc is set, so 0.42 becomes
                            // 42.0.
                            if (params["calcPerc"] as? Boolean == true) {
                                this.value = this.value.times(100)
                            }
                            this.unit = selectedBoard.unit ?: selectedBoard.identifier
                            isCurrentPlayer = (this@LeaderboardDetailsViewModel.playerId == this.playerId)
                        }
                    }
                    // Group consecutive players sharing a rank and mark where rank sections break
                    var prevValue: LeaderboardPlayer? = null
                    // Links each row to the one before it. For ranks 3, 3, 5 the second row is
                    // marked as the same rank as the first, and its leading count becomes the
                    // first row's count plus one. If that count is 1, the third row gives 5 - (3 +
                    // 1) = 1 < 2, so the section continues; rank 6 would break it.
                    players?.forEachIndexed { index, player ->
                        player.apply {
                            if (prevValue != null) {
                                // The first row never gets isSameRankAsPrev from this loop, and
                                // the last row never gets isSameRankAsNext or isSameSectionAsNext.
                                prevValue?.isSameRankAsNext = this.rank == prevValue?.rank
                                isSameRankAsPrev = prevValue?.isSameRankAsNext == true
                                if (prevValue?.isSameRankAsNext == true) {
                                    leadingPlayersWithSameRank = prevValue!!.leadingPlayersWithSameRank + 1
                                }
                                prevValue?.isSameSectionAsNext =
                                    this.rank - (prevValue!!.rank + prevValue!!.leadingPlayersWithSameRank) < 2
                            }
                            // Inside apply, playerId resolves to the row's own id, not the view
                            // model's, so a matching row replaces any cut-off reference.
                            if (playerId == params["playerRef"] as? String) {
                                reference = LeaderboardReference.PlayerReference(player)
                            }
                            prevValue = player
                        }
                    }
                    // A missing entries list is published as an empty list, so observers still get
                    // an update.
                    leaderboardPlayers.postValue(players ?: emptyList())

                    isLoading.postValue(false)
                }
            }

        }
    }

    fun setCurrentCourt(){
        if (location == null) return
        viewModelScope.launch {
            location?.let { latlng ->
                CourtModel.createCourt("id.${latlng.latitude}", latlng.latitude, latlng.longitude, null).run {
                    currentCourt.postValue(this)
                }
            }
        }

    }
    /**
     * Returns null without loading when the player has no home court; missing home-court
     * coordinates fall back to 0.0.
     */
    suspend fun getNearbyCourt(type: String) =
        withContext(Dispatchers.IO){
            val location = player.homeCourt?.run {
                CourtModel().apply {
                    name = this@run.name ?: ""
                    latitude = this@run.latitude ?: 0.0
                    longitude = this@run.longitude ?: 0.0
                    address = this@run.address ?: ""
                    isHomeCourt = true
                    isEditable = true
                    isPrivate = this@run.private ?: false
                }
            }?.run {
                currentCourt.postValue(this)
                LatLng(this.latitude, this.longitude)
            } ?: return@withContext null
            loadLeaderboard(type, location)
        }
    suspend fun loadLeaderboard(type:String, location: LatLng?  = null) {
        withContext(Dispatchers.IO){
            val params: MutableMap<String, Any> = mutableMapOf(
                "playerId" to playerId
            )
            // Board params with null values are dropped, so only non-null values reach the loader.
            params.putAll(selectedBoard.params?.filterValues { v -> v != null }?.mapValues { e -> e.value!! } ?: mapOf())
            // The "local" scope needs a location; the non-null assertions throw when it is
            // missing.
            if (type == "local") {
                params.putAll(
                    mapOf(
                        "latRef" to location!!.latitude.toFloat(),
                        "lonRef" to location!!.longitude.toFloat(),
                        "maxGeoDist" to 250
                    )
                )
            } else if (type == "friends") {
                // Re-reads the player instead of using the lazy property. A whitelist is added
                // only when the friends map is non-empty, so an empty one loads without a filter.
                AndroidFirestorePersistenceService_.getInstance_(application.applicationContext)
                    .get(playerId, Player::class.java).apply {
                        friends?.let {
                            if (it.isNotEmpty()) {
                                params["playerWhitelist"] = it.keys.toList()
                            }
                        }
                    }
            }
            if (lastSessionId == null) {
                // Look up the player's most recent session before loading
                sessionListener?.remove()
                // Removing the old listener first keeps only one active. The query takes the
                // newest session containing this player with a date above 1. The listener can fire
                // again whenever that result changes, rerunning getPlayers with the same params
                // map.
                sessionListener = FirebaseFirestore.getInstance().collection("sessions")
                    .whereArrayContains("indices.players", playerId)
                    .whereGreaterThan("indices.date", 1)
                    .orderBy("indices.date", Query.Direction.DESCENDING)
                    .limit(1).addSnapshotListener { value, error ->
                        if (error != null) {
                            this@LeaderboardDetailsViewModel.error.postValue(error)
                        } else {
                            lastSessionId = value?.documents?.firstOrNull()?.id
                            "loadLeaderboard: $lastSessionId"
                            lastSessionId?.let {
                                // With no session found, the load runs without a sessionId param.
                                params["sessionId"] = it
                            }
                            // The load runs in a standalone IO scope rather than viewModelScope,
                            // so onCleared does not cancel it.
                            CoroutineScope(Dispatchers.IO).launch {
                                getPlayers(params)
                            }
                        }
                    }
            } else {
                CoroutineScope(Dispatchers.IO).launch {
                    getPlayers(params)
                }
            }
        }

    }

    override fun onCleared() {
        // Detaching the snapshot listener stops further callbacks from posting to this cleared
        // view model.
        sessionListener?.remove()
        sessionListener = null
        super.onCleared()
    }
}
