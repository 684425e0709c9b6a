/*
 * Draws the top-player row for a given index, using the opt-in flag fixed at construction.
 */
package com.miletor.basketball.redesign.ui.tabbar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.miletor.basketball.redesign.models.LeaderboardPlayer

internal class TopPlayersItemContent(
    private val items: List<LeaderboardPlayer>,
    private val isUserOptedIn: Boolean,
) {
    @Composable
    fun LazyItemScope.Preview(index: Int) {
        // An index outside items throws.
        topPlayersListItem(items[index], isUserOptedIn)
    }
}
