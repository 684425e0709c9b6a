/*
 * Composes the leaderboard tab screen with the activity's leaderboard view model.
 */
package com.miletor.basketball

import androidx.compose.runtime.Composable
import com.miletor.basketball.redesign.ui.tabbar.LeaderboardScreen

@Composable
internal fun LeaderboardDestination(activity: MainActivity) {
    LeaderboardScreen(activity.leaderboardViewModel)
}
