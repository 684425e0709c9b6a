/*
 * Semantics block that gives the element it modifies the fixed accessibility description "Invite
 * Friend".
 */
package com.miletor.basketball

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private object InviteFriendsSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = "Invite Friend"
    }
}
