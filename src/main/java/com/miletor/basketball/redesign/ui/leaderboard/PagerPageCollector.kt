package com.miletor.basketball.redesign.ui.leaderboard

import androidx.compose.runtime.MutableState
import com.miletor.basketball.redesign.viewmodels.leaderboard.LeaderboardDetailsViewModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun PagerPageCollector(
    page: Int,
    firstTime: MutableState<Boolean>,
    viewModel: LeaderboardDetailsViewModel,
    coroutineScope: CoroutineScope
) {
    // The first page is already loaded on start, so its initial emission is skipped once.
    if (page == 0 && firstTime.value) {
        firstTime.value = false
        return
    }
    // Loading is flagged and the previous tab's rows are cleared before fetching. postValue
    // applies both asynchronously, on the main thread.
    viewModel.isLoading.postValue(true)
    viewModel.leaderboardPlayers.postValue(emptyList())
    // page must be a valid index into pages, or this throws.
    val tabName = viewModel.pages[page]
    loadLeaderboard(
        coroutineScope,
        tabName,
        viewModel
    )
}
