/*
 * Handles back on the session tab. While a game is running, it opens the confirmation dialog
 * instead of leaving. Otherwise, it pops the navigation stack or finishes.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.compose.runtime.MutableState
import androidx.navigation.fragment.findNavController
import unnamed.popOrFinish

internal class SessionTabBackAction(
    private val isInGame: Boolean,
    private val dialog: MutableState<Boolean>,
    private val fragment: ShootSessionFragment,
) : () -> Unit {
    override fun invoke() {
        if (isInGame) {
            dialog.value = true
        } else {
            fragment.findNavController().popOrFinish()
        }
    }
}
