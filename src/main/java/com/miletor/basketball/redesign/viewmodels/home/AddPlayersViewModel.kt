/*
 * Builds the player picker from the current player's friends list, which is fetched by key through
 * the persistence service. It splits the result into two groups according to
 * FriendsModule.hasFriend and adds a third group holding one new LivePlayer as a guest. It also
 * records a mutual exclusion between the second group and the guest group. The selection counts as
 * valid once anything at all is picked.
 */
package com.miletor.basketball.redesign.viewmodels.home

import com.miletor.basketball.Application
import com.miletor.basketball.redesign.viewmodels.base.MutualExclusion
import com.miletor.basketball.redesign.viewmodels.base.SelectionGroup
import com.miletor.basketball.redesign.viewmodels.base.SelectionItem
import com.miletor.basketball.redesign.viewmodels.base.SelectionViewModel
import com.miletor.shared.model.Player
import com.miletor.shared.modules.FriendsModule
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import unnamed.LivePlayer

class AddPlayersViewModel : SelectionViewModel<Player>() {
    val application: Application = Application.instance
    val persistenceService: AndroidFirestorePersistenceService_ = AndroidFirestorePersistenceService_.getInstance_(application.applicationContext)
    private val friendsModule: FriendsModule = FriendsModule.getValue(application.applicationContext)

    lateinit var guestUser:LivePlayer

    /**
     * Valid when the counts add up to more than zero. For example, [0, 0, 1] sums to 1 and is
     * valid, while [0, 0, 0] is not.
     */
    override fun countsToValidity(counts: Array<Int>): Boolean {
        return counts.sum() > 0
    }

    override suspend fun loadInternal(callback: (List<SelectionGroup<Player>>) -> Unit) =
        persistenceService.getAll(persistenceService.currentPlayer.friends.keys.toList(),Player::class.java) {
            val sidFriends = SelectionGroup(
                "add_players_friends_with_sid",
                it.filter { friendsModule.hasFriend(it.identifier) }
                    .map { SelectionItem(it) }, true
            )
            val friends = SelectionGroup(
                "add_players_friends_without_sid",
                it.filter { !friendsModule.hasFriend(it.identifier) }
                .map { SelectionItem(it) })
            // A fresh guest is created on every load, and guestUser stays uninitialized until the
            // first callback runs. Reading it before then throws
            // UninitializedPropertyAccessException.
            guestUser = LivePlayer()
            val guest = SelectionGroup("add_players_guest_user", listOf(SelectionItem(guestUser as Player)))

            // Friends without a SID and the guest user cannot be selected together
            exclusions = (listOf(
                MutualExclusion(listOf(friends,guest), "add_players_cannot_add_player_desc"),
            ))
            // The groups are passed in the order sidFriends, friends, guest.
            callback(listOf(sidFriends, friends, guest))
        }
}
