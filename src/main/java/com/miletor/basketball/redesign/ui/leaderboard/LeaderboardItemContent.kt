/*
 * Renders the player at index with LeaderboardItem, also passing the selected board's permanence
 * flag and the view model's reference. The index must be within items or the list access throws.
 */
package com.miletor.basketball.redesign.ui.leaderboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.miletor.basketball.redesign.models.LeaderboardPlayer
import com.miletor.basketball.redesign.viewmodels.leaderboard.LeaderboardDetailsViewModel

@Composable
internal fun LazyItemScope.LeaderboardItemContent(
    items: List<LeaderboardPlayer>,
    index: Int,
    viewModel: LeaderboardDetailsViewModel
) {
    LeaderboardItem(
        items[index],
        viewModel.selectedBoard.isPermanent,
        viewModel.reference
    )
}
