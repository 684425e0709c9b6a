package com.miletor.basketball

import a0.v_2
import androidx.compose.foundation.layout.o_2
import androidx.compose.ui.d_2
import com.miletor.shared.model.firebase.Player
import l2.g_2
import m0.k_2
import m0.m_2
import t0.c_2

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
) : (v_2) -> Unit {
    override fun invoke(scope: v_2) {
        // The header item is always added, even when all four lists are empty.
        v_2.f(
            scope,
            -1183699191,
            null,
            c_2.c(-440696151, true, FriendsListHeader(fragment)),
            2,
            null
        )
        if (pendingInvites.isNotEmpty()) {
            v_2.f(
                scope,
                null,
                null,
                `ComposableSingletons$FriendsFragmentKt`.lambda_1,
                3,
                null
            )
            // The row lambda reads from the same list whose size set the item count, so each index
            // stays in range.
            val list = pendingInvites
            scope.b(
                list.size,
                null,
                ItemContentTypeAt(DefaultContentType, list),
                c_2.c(-632812321, true, { itemScope: a0.c_2, index: Int, composer: k_2, changed: Int ->
                    var dirty = changed
                    // Skips the item when neither its scope nor its index changed.
                    if ((changed and 0xe) == 0) {
                        // When the caller passed no change bits for the scope, they are worked out
                        // here: 4 means changed and 2 means unchanged.
                        dirty = (if (composer.P(itemScope)) 4 else 2) or changed
                    }
                    if ((changed and 0x70) == 0) {
                        dirty = dirty or (if (composer.c(index)) 32 else 16)
                    }
                    // A row is skipped only when the bits match this pattern and composer.h() also
                    // allows it. Otherwise the row is drawn again.
                    if ((dirty and 0x2db) == 146 && composer.h()) {
                        composer.E()
                    } else {
                        if (m_2.I()) {
                            // Tracing only happens while it is enabled. The matching close below
                            // sits under the same check so that the two calls stay paired.
                            m_2.T(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:144)")
                        }
                        val player = list[index]
                        // Pending invites and invitations share PendingItem with the same height
                        // and modifier. Only the click action differs.
                        fragment.PendingItem(
                            player,
                            o_2.i(o_2.h(d_2.a_5, 0.0f, 1, null), g_2.k(75)),
                            PendingItemAction(fragment, player),
                            composer,
                            4152
                        )
                        // Closes the trace section opened above this row.
                        if (m_2.I()) {
                            m_2.S()
                        }
                    }
                })
            )
        }
        if (invitations.isNotEmpty()) {
            v_2.f(
                scope,
                -1599112198,
                null,
                `ComposableSingletons$FriendsFragmentKt`.lambda_2,
                2,
                null
            )
            val list = invitations
            scope.b(
                list.size,
                null,
                ItemContentTypeAt(DefaultContentType, list),
                c_2.c(-632812321, true, { itemScope: a0.c_2, index: Int, composer: k_2, changed: Int ->
                    var dirty = changed
                    // Skips the item when neither its scope nor its index changed.
                    if ((changed and 0xe) == 0) {
                        dirty = (if (composer.P(itemScope)) 4 else 2) or changed
                    }
                    if ((changed and 0x70) == 0) {
                        dirty = dirty or (if (composer.c(index)) 32 else 16)
                    }
                    if ((dirty and 0x2db) == 146 && composer.h()) {
                        composer.E()
                    } else {
                        if (m_2.I()) {
                            m_2.T(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:144)")
                        }
                        val player = list[index]
                        // Uses the same row as pending invites, but with InvitationAction as its
                        // action.
                        fragment.PendingItem(
                            player,
                            o_2.i(o_2.h(d_2.a_5, 0.0f, 1, null), g_2.k(75)),
                            InvitationAction(fragment, player),
                            composer,
                            4152
                        )
                        if (m_2.I()) {
                            m_2.S()
                        }
                    }
                })
            )
        }
        if (nearbyNonFriends.isNotEmpty()) {
            v_2.f(
                scope,
                402397671,
                null,
                `ComposableSingletons$FriendsFragmentKt`.lambda_3,
                2,
                null
            )
            val list = nearbyNonFriends
            scope.b(
                list.size,
                null,
                ItemContentTypeAt(DefaultContentType, list),
                c_2.c(-632812321, true, NearbyItemContent(list, fragment))
            )
        }
        if (friends.isNotEmpty()) {
            v_2.f(
                scope,
                -600094315,
                null,
                `ComposableSingletons$FriendsFragmentKt`.lambda_4,
                2,
                null
            )
            val list = friends
            scope.b(
                list.size,
                null,
                ItemContentTypeAt(DefaultContentType, list),
                c_2.c(-632812321, true, FriendItemContent(list, fragment))
            )
        }
    }
}
