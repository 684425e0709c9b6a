/*
 * Sends a back press to the fragment's activity, and does nothing when that activity is null.
 */
package com.miletor.basketball.redesign.ui.profile

class NavigateBackAction(
    private val fragment: DeleteAccountFragment
) : () -> Unit {

    override fun invoke() {
        fragment.activity?.onBackPressedDispatcher?.onBackPressed()
    }
}
