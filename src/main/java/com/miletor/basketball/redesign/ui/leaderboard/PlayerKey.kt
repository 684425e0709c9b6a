/*
 * Keys each player by playerId, and Compose lazy lists require these keys to be unique.
 */
package com.miletor.basketball.redesign.ui.leaderboard

import com.miletor.basketball.redesign.models.LeaderboardPlayer

internal val PlayerKey: (LeaderboardPlayer) -> Any = { player ->
    player.playerId
}
