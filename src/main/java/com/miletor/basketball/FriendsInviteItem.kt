package com.miletor.basketball

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The invite friends button shown at the top of the friends list.
 *
 * @param fragment The fragment that handles friends information.
 */
class FriendsInviteItem(private val fragment: FriendsFragment) : @Composable
(LazyItemScope) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope) {
        // The item scope is unused; a new navigate action is created on each composition.
        fragment.InviteFriends(InviteFriendsNavigate(fragment))
    }

}
