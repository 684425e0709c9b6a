/*
 * Callable action that hides the session dialog by setting the shared Compose flag to false.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.compose.runtime.MutableState

internal class HideDialogFromSessionAction(
    private val dialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dialog.value = false
    }
}
