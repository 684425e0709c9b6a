package com.miletor.basketball

import com.miletor.basketball.friends.FriendContent
import com.miletor.shared.model.firebase.Player
import unnamed.navigateFromFragment

/**
 * The action to perform when a user item should be clicked, by redirecting to the friend profile screen.
 *
 * @param fragment The fragment that handles friends information.
 * @param player The user that is clickable.
 */
class FriendNearbyProfileAction (
    private val fragment: FriendsFragment,
    private val player: Player
) : () -> Unit {

    override fun invoke() {
        // Opens this player's profile marked as nearby; the false flag and the type are fixed,
        // only the player identifier varies.
        fragment.navigateFromFragment(
            FriendsFragmentDirections.actionFriendsFragmentToFriendProfileFragment(
                player.identifier,
                false,
                FriendContent.FriendItem.Type.NEARBY_TYPE
            )
        )
    }
}
