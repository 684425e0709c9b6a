package com.miletor.basketball

import com.miletor.basketball.redesign.models.BottomNavItem

/** Click handler for a bottom bar item: navigates to the item's route. */
internal class BottomNavItemClick(
    private val activity: MainActivity,
    private val item: BottomNavItem,
) : () -> Unit {

    /**
     * New options are built for each click and hold only the activity reference.
     */
    override fun invoke() {
        activity.navController.navigate(item.screen_route, BottomBarNavigateOptions(activity))
    }
}
