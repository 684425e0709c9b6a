/*
 * Applies a date picked in the dialog: stores it in the field state and the fragment's
 * dateOfBirth, then sets dateDialog false to close the dialog.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState

internal class BirthdaySelectedHandler(
	private val birthdayField: MutableState<String>,
	private val fragment: EditProfileFragment,
	private val dateDialog: MutableState<Boolean>
) : (String) -> Unit {
	override fun invoke(it: String) {
		birthdayField.value = it
		fragment.dateOfBirth = it
		dateDialog.value = false
	}
}
