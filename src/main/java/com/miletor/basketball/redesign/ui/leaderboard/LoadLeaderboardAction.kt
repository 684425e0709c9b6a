/*
 * Forwards directly to loadLeaderboard with the same scope, tab name and view model, adding no
 * behaviour.
 */
package com.miletor.basketball.redesign.ui.leaderboard

import com.miletor.basketball.redesign.viewmodels.leaderboard.LeaderboardDetailsViewModel
import kotlinx.coroutines.CoroutineScope

internal fun loadLeaderboardAction(
    coroutineScope: CoroutineScope,
    tabName: String,
    viewModel: LeaderboardDetailsViewModel
) {
    loadLeaderboard(coroutineScope, tabName, viewModel)
}
