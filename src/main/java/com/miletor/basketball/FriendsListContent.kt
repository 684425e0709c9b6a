/*
 * Fills a lazy list for the friends screen: a fixed invite row, then up to four sections (pending
 * invites, invitations, nearby non-friends, friends). Each section adds a header and one row per
 * player, but only when its list is non-empty. Every player row's content type comes from
 * DefaultContentType, so all of them report null.
 */
package com.miletor.basketball

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miletor.shared.model.firebase.Player

internal class FriendsListContent(
    private val pendingInvites: List<Player>,
    private val invitations: List<Player>,
    private val nearbyNonFriends: List<Player>,
    private val friends: List<Player>,
    private val fragment: FriendsFragment
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The invite row is always first and has a constant key. For example, with two pending
        // invites and all other lists empty, the list holds four items: this row, the pending
        // header and two rows.
        scope.item(key = -1183699191, content = FriendsInviteItem(fragment))
        if (pendingInvites.isNotEmpty()) {
            scope.item(content = FriendsFragmentComposables.pendingHeader)
            scope.items(pendingInvites.size, contentType = ItemContentTypeAt(DefaultContentType, pendingInvites)) { index ->
                val player = pendingInvites[index]
                // Pending and invitation rows use the same composable at a fixed 75 dp height and
                // differ only in the action object passed in.
                fragment.PendingItem(
                    player,
                    Modifier.fillMaxWidth().height(75.dp),
                    FriendInviteProfileAction(fragment, player)
                )
            }
        }
        if (invitations.isNotEmpty()) {
            scope.item(key = -1599112198, content = FriendsFragmentComposables.invitationsHeader)
            scope.items(invitations.size, contentType = ItemContentTypeAt(DefaultContentType, invitations)) { index ->
                val player = invitations[index]
                fragment.PendingItem(
                    player,
                    Modifier.fillMaxWidth().height(75.dp),
                    FriendInvitationProfileAction(fragment, player)
                )
            }
        }
        if (nearbyNonFriends.isNotEmpty()) {
            scope.item(key = 402397671, content = FriendsFragmentComposables.nearbyHeader)
            // Nearby and friend rows hand their content to objects built from the whole list and
            // the fragment, not from a single player.
            scope.items(
                nearbyNonFriends.size,
                contentType = ItemContentTypeAt(DefaultContentType, nearbyNonFriends),
                itemContent = FriendsNearbyItemContent(nearbyNonFriends, fragment)
            )
        }
        if (friends.isNotEmpty()) {
            scope.item(key = -600094315, content = FriendsFragmentComposables.myFriendsHeader)
            scope.items(
                friends.size,
                contentType = ItemContentTypeAt(DefaultContentType, friends),
                itemContent = FriendsListItemContent(friends, fragment)
            )
        }
    }
}
