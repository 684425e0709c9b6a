/*
 * Dismiss callback that hides the date dialog by setting its shared visibility flag false.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState

internal class CloseDateDialog(private val dateDialog: MutableState<Boolean>) : () -> Unit {
	override fun invoke() {
		dateDialog.value = false
	}
}
