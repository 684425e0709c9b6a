/*
 * Suspends until the view model's go-back channel delivers a value, then asks the nav controller
 * to pop back to the session mode or weekly challenge destination.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.navigation.fragment.findNavController
import com.miletor.basketball.R
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import unnamed.popToDestinations

suspend fun shootScreenGoBack(viewModel: ShootViewModel, fragment: ShootSessionFragment) {
    viewModel.navigationGoBack.receive()
    fragment.findNavController().popToDestinations(
        listOf(R.id.sessionModeFragment, R.id.weeklyChallengeFragment),
        false,
    )
}
