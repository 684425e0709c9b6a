/*
 * Looks up the back stack entry for navGraphId via the fragment's nav controller each time it is
 * invoked.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.fragment.app.Fragment
import androidx.navigation.NavBackStackEntry
import androidx.navigation.fragment.findNavController

private class NavBackStackEntryProvider5(
    private val fragment: Fragment,
    private val navGraphId: Int
) : () -> NavBackStackEntry {
    override fun invoke(): NavBackStackEntry {
        // Fails when the graph id is not on the current back stack.
        return fragment.findNavController().getBackStackEntry(navGraphId)
    }
}
