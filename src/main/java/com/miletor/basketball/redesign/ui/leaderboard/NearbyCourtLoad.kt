/*
 * Suspends while the view model fetches its nearby court, always passing "local".
 */
package com.miletor.basketball.redesign.ui.leaderboard

import com.miletor.basketball.redesign.viewmodels.leaderboard.LeaderboardDetailsViewModel

internal suspend fun loadNearbyCourt(viewModel: LeaderboardDetailsViewModel) {
    viewModel.getNearbyCourt("local")
}
