package com.miletor.basketball

import w1.t_2
import w1.v_2

private object InviteFriendsSemantics : (v_2) -> Unit {
    override fun invoke(receiver: v_2) {
        // Puts the text "Invite Friend" into this node's semantics.
        t_2.T(receiver, "Invite Friend")
    }
}
