package com.miletor.basketball.redesign.ui.home

import com.miletor.shared.model.firebase.Player

class PlayerNamesComparator : Comparator<Player> {
    // Non-guests sort before guests ("false" < "true"), then by lowercase name.
    override fun compare(first: Player, second: Player): Int {
        // Key example: non-guest Zoe gives "falsezoe", which sorts before guest Abe's "trueabe".
        val player1Key = "${first.guest}${first.name.lowercase()}"
        val player2Key = "${second.guest}${second.name.lowercase()}"

        return player1Key.compareTo(player2Key)
    }
}
