package com.miletor.basketball

import androidx.navigation.NavOptionsBuilder

/** Navigation options applied when switching tabs from the bottom bar. */
internal class BottomBarNavigateOptions(private val activity: MainActivity) : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // Resolved on each tab switch rather than at construction, so it reflects the controller
        // at click time.
        activity.navController.graph.startDestinationRoute?.let { navigate.popUpTo(it, PopUpToSaveStateBuilder) }
        navigate.launchSingleTop = true
        navigate.restoreState = true
    }
}
