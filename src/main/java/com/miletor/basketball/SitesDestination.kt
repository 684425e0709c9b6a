/*
 * Composes the sites tab screen with the activity's sites view model.
 */
package com.miletor.basketball

import androidx.compose.runtime.Composable
import com.miletor.basketball.redesign.ui.tabbar.SitesScreen

@Composable
internal fun SitesDestination(activity: MainActivity) {
    SitesScreen(activity.sitesViewModel)
}
