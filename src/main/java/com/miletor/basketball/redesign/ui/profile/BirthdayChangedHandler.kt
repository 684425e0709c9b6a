/*
 * Mirrors each edited birthday string into the field state, the fragment's dateOfBirth and the
 * currentBirthday state, in that order.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState

internal class BirthdayChangedHandler(
	private val birthdayField: MutableState<String>,
	private val fragment: EditProfileFragment,
	private val currentBirthday: MutableState<String>
) : (String) -> Unit {
	override fun invoke(it: String) {
		birthdayField.value = it
		fragment.dateOfBirth = it
		currentBirthday.value = it
	}
}
