/*
 * Applies a confirmed height: shows it in the chosen unit, stores centimetres in the fragment,
 * keeps the Height object and closes the dialog.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState
import com.miletor.basketball.ui.Height

internal class HeightSelectedHandler(
	private val heightField: MutableState<String>,
	private val fragment: EditProfileFragment,
	private val heightObject: MutableState<Height>,
	private val heightDialog: MutableState<Boolean>
) : (Boolean, Height) -> Unit {

	override fun invoke(isInches: Boolean, height: Height) {
		heightField.value = if (isInches) height.inInchesString() else height.inCmString()
		// The fragment always gets the centimetre value from inCm(), whichever unit the field
		// displays.
		fragment.height = height.inCm().toString()
		heightObject.value = height
		heightDialog.value = false
	}


}
