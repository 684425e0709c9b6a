/*
 * Callable action that opens the dialog by setting its shared Compose flag to true.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.compose.runtime.MutableState

internal class ShowDialogAction(
    private val dialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dialog.value = true
    }
}
