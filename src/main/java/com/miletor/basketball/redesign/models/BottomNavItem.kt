/*
 * Defines the fixed set of bottom navigation entries as singleton objects, each pairing a title, a
 * filled icon for the selected state, an outline icon otherwise, and a route string.
 */
package com.miletor.basketball.redesign.models

import com.miletor.basketball.R

/**
 * Sealed, so a when over BottomNavItem can be exhaustive across the five objects below.
 */
sealed class BottomNavItem(
    var title: String,
    var selectedIcon: Int,
    var unselectedIcon: Int,
    var screen_route: String
) {
    object Home : BottomNavItem("Home", R.drawable.ic_home_filled, R.drawable.ic_home, "home")
    object Courts :
        BottomNavItem("Courts", R.drawable.ic_court_filled, R.drawable.ic_court, "courts")

    object Leaders :
        BottomNavItem("Leaders", R.drawable.ic_leaders_filled, R.drawable.ic_leaders, "leaders")

    object Stats :
        BottomNavItem("Stats", R.drawable.ic_stats_filled, R.drawable.ic_stats, "stats")
    object Profile :
        BottomNavItem("Profile", R.drawable.ic_nav_profile_filled, R.drawable.ic_nav_profile, "profile")
}
