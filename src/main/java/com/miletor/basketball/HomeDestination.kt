/*
 * Composes the home tab screen from the activity's view models and a preference flag.
 */
package com.miletor.basketball

import android.content.Context
import androidx.compose.runtime.Composable
import com.miletor.basketball.redesign.ui.tabbar.HomeScreen

@Composable
internal fun HomeDestination(activity: MainActivity) {
    // The flag reads true until the key is written.
    HomeScreen(
        activity.homeViewModel,
        activity.sitesViewModel,
        activity.shooterProfileViewModel,
        activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            .getBoolean("tensorflow-lite-linked", true),
    )
}
