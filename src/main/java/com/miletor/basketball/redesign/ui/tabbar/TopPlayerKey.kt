/*
 * Maps a leaderboard player to its playerId, which may be null.
 */
package com.miletor.basketball.redesign.ui.tabbar

import com.miletor.basketball.redesign.models.LeaderboardPlayer

internal object TopPlayerKey : (LeaderboardPlayer) -> Any? {
    override fun invoke(player: LeaderboardPlayer): Any? = player.playerId
}
