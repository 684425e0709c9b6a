package com.miletor.basketball

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miletor.shared.model.firebase.Player

/**
 * Fills the friends list in a fixed order: a header, then pending invites, invitations, nearby
 * non-friends and friends. An empty list adds neither its section header nor any rows.
 */
internal class FriendsListContent(
    private val pendingInvites: List<Player>,
    private val invitations: List<Player>,
    private val nearbyNonFriends: List<Player>,
    private val friends: List<Player>,
    private val fragment: FriendsFragment
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The header item is always added, even when all four lists are empty.
        scope.item(key = -1183699191, content = FriendsInviteItem(fragment))
        if (pendingInvites.isNotEmpty()) {
            scope.item(content = FriendsFragmentComposables.lambda_1)
            // The row lambda reads from the same list whose size set the item count, so each index
            // stays in range.
            val list = pendingInvites
            scope.items(list.size, contentType = ItemContentTypeAt(DefaultContentType, list)) { index ->
                val player = list[index]
                // Pending invites and invitations share PendingItem with the same height
                // and modifier. Only the click action differs.
                fragment.PendingItem(
                    player,
                    Modifier.fillMaxWidth().height(75.dp),
                    FriendInviteProfileAction(fragment, player)
                )
            }
        }
        if (invitations.isNotEmpty()) {
            scope.item(key = -1599112198, content = FriendsFragmentComposables.lambda_2)
            val list = invitations
            scope.items(list.size, contentType = ItemContentTypeAt(DefaultContentType, list)) { index ->
                val player = list[index]
                // Uses the same row as pending invites, but with InvitationAction as its
                // action.
                fragment.PendingItem(
                    player,
                    Modifier.fillMaxWidth().height(75.dp),
                    FriendInvitationProfileAction(fragment, player)
                )
            }
        }
        if (nearbyNonFriends.isNotEmpty()) {
            scope.item(key = 402397671, content = FriendsFragmentComposables.lambda_3)
            val list = nearbyNonFriends
            scope.items(
                list.size,
                contentType = ItemContentTypeAt(DefaultContentType, list),
                itemContent = FriendsNearbyItemContent(list, fragment)
            )
        }
        if (friends.isNotEmpty()) {
            scope.item(key = -600094315, content = FriendsFragmentComposables.lambda_4)
            val list = friends
            scope.items(
                list.size,
                contentType = ItemContentTypeAt(DefaultContentType, list),
                itemContent = FriendsListItemContent(list, fragment)
            )
        }
    }
}
