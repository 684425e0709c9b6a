/*
 * Resolves a position to a key by applying key to the player at that index; an out-of-range index
 * throws.
 */
package com.miletor.basketball.redesign.ui.tabbar

import com.miletor.basketball.redesign.models.LeaderboardPlayer

internal class TopPlayersKeyAt(
    private val key: (LeaderboardPlayer) -> Any,
    private val items: List<LeaderboardPlayer>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
