package com.miletor.basketball

import z5.g0_2

/** Navigation options applied when switching tabs from the bottom bar. */
internal class BottomBarNavigateOptions(private val activity: MainActivity) : (g0_2) -> Unit {
    override fun invoke(navigate: g0_2) {
        // Resolved on each tab switch rather than at construction, so it reflects the controller
        // at click time.
        navigate.c(activity.navController.G().z(), PopUpToSaveStateBuilder)
        navigate.e(true)
        navigate.h(true)
    }
}
