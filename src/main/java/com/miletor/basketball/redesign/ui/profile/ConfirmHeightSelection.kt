/*
 * Confirm callback that passes the picker's current Height, together with the unit flag fixed at
 * construction, to onSelected, which decides what gets stored.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState
import com.miletor.basketball.ui.Height

internal class ConfirmHeightSelection(
	private val onSelected: (isInches: Boolean, Height) -> Unit,
	private val isInches: Boolean,
	private val pickerValue: MutableState<Height>
) : () -> Unit {
	override fun invoke() {
		onSelected(isInches, pickerValue.value)
	}
}
