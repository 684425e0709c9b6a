/*
 * Leaves the shoot screen only when the flag given at construction allows it. It empties the shoot
 * service's shooter list, if a service exists, and pops back toward the session mode or weekly
 * challenge destination. Otherwise, invoking does nothing.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.navigation.fragment.findNavController
import com.miletor.basketball.R
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import unnamed.popToDestinations

internal class ShootScreenLeaveAction(
    private val canLeaveScreen: Boolean,
    private val viewModel: ShootViewModel,
    private val fragment: ShootSessionFragment,
) : () -> Unit {
    override fun invoke() {
        if (canLeaveScreen) {
            viewModel.shootService?.shooters = mutableListOf()
            fragment.findNavController().popToDestinations(
                listOf(R.id.sessionModeFragment, R.id.weeklyChallengeFragment),
                false,
            )
        }
    }
}
