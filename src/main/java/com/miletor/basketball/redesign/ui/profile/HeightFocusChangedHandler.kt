/*
 * Focus callback that keeps isHeightFocused equal to the field's current focus, both when focus is
 * gained and when it is lost.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class HeightFocusChangedHandler(
	private val isHeightFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
	override fun invoke(it: FocusState) {
		isHeightFocused.value = it.isFocused
	}
}
