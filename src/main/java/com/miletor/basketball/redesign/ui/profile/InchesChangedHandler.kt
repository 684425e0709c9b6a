/*
 * Replaces pickerValue with a Height built from the given inches value through Height's
 * one-argument constructor.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState
import com.miletor.basketball.ui.Height

internal class InchesChangedHandler(
	private val pickerValue: MutableState<Height>
) : (Int) -> Unit {

	override fun invoke(inches: Int) {
		pickerValue.value = Height(inches)
	}
}
