/*
 * Composes the stats tab screen with the activity's stats view model.
 */
package com.miletor.basketball

import androidx.compose.runtime.Composable
import com.miletor.basketball.redesign.ui.tabbar.StatsScreen

@Composable
internal fun StatsDestination(activity: MainActivity) {
    StatsScreen(activity.statsViewModel)
}
