/*
 * Composes the profile tab with the activity's profile, subscription, friends and settings view
 * models.
 */
package com.miletor.basketball

import androidx.compose.runtime.Composable
import com.miletor.basketball.redesign.ui.tabbar.ProfileScreen

@Composable
internal fun ProfileDestination(activity: MainActivity) {
    ProfileScreen(
        activity.profileViewModel,
        activity.subscriptionViewModel,
        activity.friendsViewModel,
        activity.settingsViewModel,
    )
}
