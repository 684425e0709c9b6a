/*
 * Stores edited name text in the field state and the fragment, then sets onValueChanged true, a
 * flag that nothing here ever resets.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState

internal class FullNameTextChangedHandler(
	private val fullNameField: MutableState<String>,
	private val fragment: EditProfileFragment,
	private val onValueChanged: MutableState<Boolean>
) : (String) -> Unit {

	override fun invoke(it: String) {
		fullNameField.value = it
		fragment.name = it
		onValueChanged.value = true
	}
}
