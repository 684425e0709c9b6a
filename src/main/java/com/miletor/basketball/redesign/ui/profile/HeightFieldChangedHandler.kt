/*
 * Copies edited height text into heightField and currentHeight.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState
import com.miletor.basketball.ui.Height

internal class HeightFieldChangedHandler(
	private val heightField: MutableState<String>,
	private val fragment: EditProfileFragment,
	private val heightObject: MutableState<Height>,
	private val currentHeight: MutableState<String>
) : (String) -> Unit {
	override fun invoke(it: String) {
		heightField.value = it
		// The fragment receives heightObject's centimetre string, not the typed text.
		fragment.height = heightObject.value.inCmString()
		currentHeight.value = it
	}
}
