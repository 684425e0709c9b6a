package com.miletor.basketball.redesign.ui.home

import com.miletor.shared.model.firebase.Player

class ShowFullScreenCoverComparator : Comparator<Player> {
    // Non-guests sort before guests ("false" < "true"), then by lowercase name.
    override fun compare(p1: Player, p2: Player): Int {
        val p1Key = "${p1.guest}${p1.name.lowercase()}"
        val p2Key = "${p2.guest}${p2.name.lowercase()}"

        // Uses the same key as PlayerNamesComparator, so both give identical orderings.
        return p1Key.compareTo(p2Key)
    }
}
