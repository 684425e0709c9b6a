/*
 * Emits whether an announcement's leaderboard cutoff item should show for one leaderboard index.
 * It queries the player's sessions for a module, reads the leaderboard definitions from the
 * Firebase Remote Config string "leaderboards", loads that board's reference percentile and
 * compares it with the player's shot count. It chains three async callbacks, and the flow emits
 * only from the innermost one.
 */
package com.miletor.basketball.redesign.models

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.utils.LeaderboardLoader
import com.miletor.shared.model.Session
import com.miletor.shared.services.AndroidFirestorePersistenceService_

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.channels.awaitClose

class LeaderboardCutoffVisibility(
    private val announcement: Announcement,
    private val idx: Int
) : ActionViewVisibility {

    /**
     * Announcements with null or empty leaderboard ids emit true right away. When the config is
     * blank, fails to parse or gives no numeric percentile, nothing is emitted.
     */
    override fun isVisible(): Flow<Boolean> = callbackFlow {
        announcement.leaderboardIds?.let {
            if (it.isNotEmpty()) {
                val persistence = AndroidFirestorePersistenceService_.getInstance_(Application.instance.applicationContext)
                // Players without an identifier are looked up as "guest".
                val playerId = persistence.currentPlayer.identifier ?: "guest"
                val conditions = listOf(
                    persistence.arrayContains("indices.players", playerId),
                    persistence.equalTo("module", announcement.gameModule ?: announcement.leaderboardIds!![idx])
                )
                persistence.get(Session::class.java, conditions, listOf()) { sessions ->
                    FirebaseRemoteConfig.getInstance().getString("leaderboards").takeIf {
                        it.isNotBlank()
                    }?.let { leaderboardsString ->
                        try {
                            val type = object : TypeToken<List<BoardItem>>() {}.type
                            Gson().fromJson<List<BoardItem>>(leaderboardsString, type)
                        } catch (e: IllegalStateException) {
                            null
                        }?.let { boards ->
                            val params = boards.first { it.identifier == announcement.leaderboardIds!![idx] }.params!!
                            // Entries with null values are dropped before the params are passed to
                            // the loader.
                            LeaderboardLoader.loadLeaderboard(params.filterValues { v -> v != null }.mapValues { e -> e.value!! }.toMutableMap(), Application.instance.applicationContext, shouldCancelPrevious = false) {
                                val result = it.data?.get("refPercentile") as? Map<*, *>
                                (result?.get("value") as? Double)?.let { value ->
                                    val count = if ("ShotsMade" == announcement.operation) {
                                        sessions.sumOf { session -> session.shots.filter { shot -> !shot.ignored && shot.make }.size }
                                    } else {
                                        sessions.sumOf { session -> session.shots.filter { shot -> shot.ignored == false }.size }
                                    }
                                    // Only the call for the last index writes the count into
                                    // calcValueHelper.
                                    if (idx == announcement.leaderboardIds!!.size - 1) {
                                        announcement.calcValueHelper.value = count.toString()
                                    }
                                    // Visible while the reference percentile value is above the player's count
                                    trySend(value > count)
                                }
                            }
                        }
                    }
                }
            } else {
                trySend(true)
            }
        } ?: run {
            trySend(true)
        }
        // callbackFlow needs awaitClose to keep the channel open until the collector cancels.
        // Nothing is registered here, so the block is empty.
        awaitClose {

        }
    }
}
