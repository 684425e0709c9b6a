/*
 * Callable action that closes the dialog by clearing its shared Compose Boolean state.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.compose.runtime.MutableState

internal class HideDialogFromOptionsAction(
    private val dialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dialog.value = false
    }
}
