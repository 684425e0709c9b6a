package com.miletor.basketball

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miletor.shared.model.firebase.Player

/**
 * Describes the content for an item in the list of friends.
 *
 * @param items A list of items in the block.
 */
class FriendsListItemContent(
    private val items: List<@JvmSuppressWildcards Any?>,
    private val fragment: FriendsFragment
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // Every entry must be a Player; any other type or a null entry makes this cast throw.
        val player: Player = items[index] as Player
        // Each row fills the width at a fixed 75dp height and opens the friend profile.
        fragment.FriendsItem(
            player,
            Modifier.fillMaxWidth().height(75.dp),
            FriendProfileAction(fragment, player)
        )
    }
}
