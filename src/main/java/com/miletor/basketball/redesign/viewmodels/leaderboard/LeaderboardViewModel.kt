/*
 * Holds the leaderboard screen state. Items from the shared board container are split into
 * permanent leaderboards and competitions, and a tab flag follows from whether any competitions
 * exist. On creation it reads request parameters from Firebase Remote Config on the IO dispatcher
 * and passes them to LeaderboardLoader. Each loader callback is turned into a NetworkResult posted
 * to topPlayers.
 */
package com.miletor.basketball.redesign.viewmodels.leaderboard

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.models.BoardItemsContainer
import com.miletor.basketball.redesign.utils.LeaderboardLoader
import com.miletor.basketball.redesign.utils.NetworkResult
import com.miletor.basketball.redesign.utils.SingleLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.map

class LeaderboardViewModel : ViewModel() {
    companion object {
        val TAG = LeaderboardViewModel::class.java.name
    }

    private val container = BoardItemsContainer.instance
    private val items = container.items

    val topPlayers = MutableLiveData<NetworkResult<List<*>>>()
    /**
     * The two filters are complements, so each item appears in exactly one of the two lists.
     */
    val leaderboardItems = items.map { items -> items.filter { it.isPermanent } }
    val leaderboardCompetitions = items.map { items -> items.filter { !it.isPermanent } }

    val showCompetitionTab = leaderboardCompetitions.map { it.isNotEmpty() }

    var showLocalLeaders: SingleLiveData<Boolean> = SingleLiveData<Boolean>()
    var loadCompetition: SingleLiveData<Boolean> = SingleLiveData<Boolean>()

    /**
     * Loading starts once per ViewModel instance and is cancelled with viewModelScope when the
     * ViewModel is cleared.
     */
    init {
        viewModelScope.launch {
            loadTopPlayers()
        }
    }

    private suspend fun loadTopPlayers() {
        withContext(Dispatchers.IO) {
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            // The "top_players" remote config value is a JSON object whose "params" entry holds the leaderboard request parameters
            val config = remoteConfig.getString("top_players").takeIf { it.isNotBlank() }?.let { Gson().fromJson(it, Map::class.java) } as? Map<String, Any?>
            // A blank or unparsable config, or one without "params", yields an empty map, so the
            // method returns and topPlayers never gets a value.
            val params = (config?.getOrDefault("params", LinkedHashMap<String, Any>()) as MutableMap<String, Any>?) ?: LinkedHashMap<String, Any>()
            if(params.isEmpty()) return@withContext
            LeaderboardLoader.loadLeaderboard(params, Application.instance.applicationContext) {
                when (it) {
                    is NetworkResult.Error -> {
                        // postValue is used because this code runs off the main thread under
                        // Dispatchers.IO.
                        topPlayers.postValue(NetworkResult.Error(it.exception, null))
                    }

                    is NetworkResult.Loading -> {
                        topPlayers.postValue(NetworkResult.Loading())
                    }

                    is NetworkResult.Success -> {
                        // Only the payload's "entries" list is kept; if it is missing or not a
                        // list, Success carries an empty list.
                        topPlayers.postValue(NetworkResult.Success((it.data?.get("entries") as? List<*>) ?: listOf<Any>()))
                    }
                }
            }
        }
    }
}
