package com.miletor.basketball

import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController

/**
 * The action to perform to navigate the user to the invite friends screen.
 *
 * @param fragment The fragment where the invite button is located.
 */
class InviteFriendsNavigate(private val fragment: FriendsFragment) : () -> Unit {

    override fun invoke() {
        // Resolved on each click; findNavController throws if the fragment is not inside a
        // navigation host.
        val navController: NavController = fragment.findNavController()
        val directions: NavDirections =
            FriendsFragmentDirections.actionFriendsFragmentToInviteFriendsFragment()
        navController.navigate(directions)
    }
}
