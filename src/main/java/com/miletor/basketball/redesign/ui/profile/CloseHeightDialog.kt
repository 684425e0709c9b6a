/*
 * Dismiss callback that clears the shared height-dialog flag, hiding the dialog without applying
 * any picker value.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState

internal class CloseHeightDialog(private val heightDialog: MutableState<Boolean>) :
	() -> Unit {
	override fun invoke() {
		heightDialog.value = false
	}
}
