/*
 * Copies each edited name into the field state, the fragment's name and currentName, so all three
 * hold the same text after every change.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState

internal class FullNameChangedHandler(
	private val fullNameField: MutableState<String>,
	private val fragment: EditProfileFragment,
	private val currentName: MutableState<String>
) : (String) -> Unit {
	override fun invoke(it: String) {
		fullNameField.value = it
		fragment.name = it
		currentName.value = it
	}
}
