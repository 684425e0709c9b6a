/*
 * Writes typed height text unchanged into both the field state and the fragment's height, with no
 * unit conversion.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState

internal class HeightTextChangedHandler(
	private val heightField: MutableState<String>,
	private val fragment: EditProfileFragment
) : (String) -> Unit {

	override fun invoke(it: String) {
		heightField.value = it
		fragment.height = it
	}
}
