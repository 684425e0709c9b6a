/*
 * Maps navigation routes to their screens. Each lambda matches the content signature of a
 * navigation composable destination. The settings and my balls screens ignore the back stack
 * entry, while the other three read one string argument from it and pass it on.
 */
package com.miletor.basketball

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.miletor.basketball.redesign.ui.components.AnnouncementVideoScreen
import com.miletor.basketball.redesign.ui.profile.BallInfoScreen
import com.miletor.basketball.redesign.ui.profile.ChangeBallNameScreen
import com.miletor.basketball.redesign.ui.profile.MyBallsScreen
import com.miletor.basketball.redesign.ui.profile.SettingsScreen

/**
 * Destination content for navigation routes. Each lambda receives the back stack entry of the
 * route it is attached to. (Named apart from the ComposableSingletons class the Compose compiler
 * generates for MainActivity.kt.)
 */
object MainActivityComposables {
    internal val settingsDestination: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        SettingsScreen()
    }
    internal val myBallsDestination: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        MyBallsScreen()
    }
    /**
     * Both !! operators throw NullPointerException when the entry has no arguments bundle or no
     * ballId value, so the route must declare ballId and always supply it.
     */
    internal val ballInfoDestination: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val string = backStackEntry.arguments!!.getString("ballId")!!; BallInfoScreen(string)
    }
    internal val changeBallNameDestination: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val string = backStackEntry.arguments!!.getString("ballId")!!; ChangeBallNameScreen(string)
    }
    /**
     * The same rule applies here, with the key announcementId.
     */
    internal val announcementVideoDestination: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val string = backStackEntry.arguments!!.getString("announcementId")!!; AnnouncementVideoScreen(string)
    }
}
