/*
 * Keeps the current player's personal best and the overall high score for one game module, and
 * publishes both as formatted LiveData strings. setGameModule must be called before getHighScores,
 * which does nothing while the module is null. getHighScores first shows values cached in
 * settings, then looks for a matching board in the "leaderboards" remote config JSON and, if one
 * has params, loads that leaderboard asynchronously. Leaderboard results and external calls both
 * flow through updateScore, which writes the values back to settings only while shouldStoreScore
 * is true.
 */
package com.miletor.basketball.redesign.viewmodels.home

import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.models.BoardItem
import com.miletor.basketball.redesign.models.LeaderboardPlayer
import com.miletor.basketball.redesign.utils.LeaderboardLoader
import com.miletor.basketball.redesign.utils.NetworkResult
import com.miletor.shared.model.GameModule
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.AndroidSettingsService_
import unnamed.localizedString
import unnamed.lookupString
import kotlin.math.max

class HighScoreViewModel(val application: Application) : AndroidViewModel(application) {

    companion object {
        val TAG: String = HighScoreViewModel::class.java.simpleName
    }

    private var gameModule: GameModule? = null
    /**
     * Read once at construction; it is used both in the personal-best settings key and to pick out
     * this player's leaderboard entry.
     */
    private val playerId = application.let { AndroidFirestorePersistenceService_.getInstance_(it.applicationContext).getCurrentPlayer().identifier }
    private var personalBest = 0.0
    private var highScore = 0.0
    var shouldStoreScore = false

    val personalBestString = MutableLiveData<String>("-")
    val highScoreString = MutableLiveData<String>("-")

    /**
     * Holds a string key rather than a pattern: localizedString formats a number with it. The
     * shot-count default is kept unless the board's unit has its own formatter.
     */
    var formatterString = "shots_taken_formatter"
    var unitString: String = "shots_taken_unit".localizedString()
    var personalBestKey = ""
    var highScoreKey = ""

    fun getHighScores() {
        gameModule?.let { gameModule ->
            personalBestKey = "highScores.${gameModule.abbr}_$playerId"
            highScoreKey = "highScores.${gameModule.abbr}_all"
            // A missing or non-numeric setting falls back to 0.0.
            personalBest =
                    (AndroidSettingsService_.getInstance_(application.applicationContext)
                            .settingForPreferenceKey(personalBestKey) as? Number)?.toDouble() ?: 0.0

            highScore =
                    (AndroidSettingsService_.getInstance_(application.applicationContext)
                            .settingForPreferenceKey(highScoreKey) as? Number)?.toDouble() ?: 0.0
            personalBestString.postValue(formatterString.localizedString(personalBest))
            highScoreString.postValue(formatterString.localizedString(highScore))

            // A blank config string, JSON with no matching identifier, or a board with null params
            // all fall through to the log at the end.
            FirebaseRemoteConfig.getInstance().getString("leaderboards").takeUnless { it.isBlank() }?.let {
                val boardItems: List<BoardItem>? = Gson().fromJson(it, object : TypeToken<List<BoardItem>>() {}.type)
                boardItems?.firstOrNull { item -> item.identifier == gameModule.abbr }?.let { boardItem ->
                    boardItem.params?.let { params ->
                        boardItem.unit?.let { unit ->
                            unitString = "${unit}_unit".localizedString()
                            // A unit with no formatter of its own (shots_made) keeps the default count.
                            if (lookupString("${unit}_formatter") != null) formatterString = "${unit}_formatter"
                        }

                        shouldStoreScore = true
                        // Entries whose value is null are dropped before the params are passed to
                        // the loader.
                        LeaderboardLoader.loadLeaderboard(params.filterValues { v -> v != null }.mapValues { e -> e.value!! }.toMutableMap(), application.applicationContext) { result ->
                            when (result) {
                                is NetworkResult.Error ->
                                    Log.d(TAG, "Error getting high scores: ${result.exception}")

                                is NetworkResult.Loading -> {
                                    Log.d(TAG, "Getting high scores")
                                }

                                is NetworkResult.Success -> {
                                    Log.d(TAG, "Got high scores")
                                    // The first entry is taken as the top score and replaces
                                    // highScore directly, not through max, so it can lower a
                                    // cached value.
                                    result.data?.get("entries")?.let { data ->
                                        (data as? List<LeaderboardPlayer>)?.forEachIndexed { idx, it ->
                                            (params["calcPerc"] as? Boolean)?.let { calcPerc ->
                                                if (calcPerc) it.value *= 100
                                            }
                                            if (idx == 0) {
                                                Log.d(TAG, "Got high score ${it.value}")
                                                highScore = it.value
                                                highScoreString.postValue(formatterString.localizedString(highScore))
                                            }

                                            // The player's own entry goes through updateScore, so
                                            // it is compared with the cached best and persisted.
                                            if (it.playerId == playerId) {
                                                Log.d(TAG, "Got personal best ${it.value}")
                                                updateScore(it.value)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Leaves getHighScores, so the no-leaderboard log runs only when no usable
                        // board was found.
                        return
                    }
                }
            }

            Log.d(TAG, "No leaderboard entry for gameModule ${gameModule.abbr}")
        }
    }

    fun updateScore(score: Number) {
        Log.d(TAG, "updateScore $score")
        // Both values only ever rise here; with a cached best of 12 and a score of 10, the best
        // stays 12.
        personalBest = max(personalBest, score.toDouble())
        highScore = max(highScore, score.toDouble())
        personalBestString.postValue(formatterString.localizedString(personalBest))
        highScoreString.postValue(formatterString.localizedString(highScore))
        // The keys stay empty until getHighScores has run for a module.
        if (shouldStoreScore) {
            AndroidSettingsService_.getInstance_(application.applicationContext)
                .setPreferenceKey(personalBestKey, personalBest)
            AndroidSettingsService_.getInstance_(application.applicationContext)
                .setPreferenceKey(highScoreKey, highScore)
        }
    }

    fun setGameModule(gameModule: GameModule?) {
        this.gameModule = gameModule
    }

    fun getGameModule(): GameModule? {
        return gameModule
    }
}
