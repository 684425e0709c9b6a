/*
 * Suspends until the view model's ball-connection channel delivers a value, waits 500 ms, then
 * navigates to the connect-ball screen on the UI thread.
 */
package com.miletor.basketball.redesign.ui.home

import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import kotlinx.coroutines.delay
import unnamed.navigateFromFragment

suspend fun connectBallAfterDelay(viewModel: ShootViewModel, fragment: ShootSessionFragment) {
    viewModel.showBallConnectionScreen.receive()
    delay(500)
    // If the fragment is detached, activity is null and no navigation happens.
    fragment.activity?.runOnUiThread {
        fragment.navigateFromFragment(ShootSessionFragmentDirections.actionShootSessionFragmentToConnectBallFragment())
    }
}
