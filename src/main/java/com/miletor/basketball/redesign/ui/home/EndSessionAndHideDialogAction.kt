/*
 * Callable action that ends the view model's session and then closes the dialog by setting its
 * shared Compose flag to false.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.compose.runtime.MutableState
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel

internal class EndSessionAndHideDialogAction(
    private val viewModel: ShootViewModel,
    private val dialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.endSession()
        dialog.value = false
    }
}
