/*
 * Hides a dialog when invoked by writing false into its shared visibility state.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState

class DismissDialogAction(
    private val showDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showDialog.value = false
    }
}
