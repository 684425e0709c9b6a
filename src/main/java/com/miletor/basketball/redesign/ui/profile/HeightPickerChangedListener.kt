/*
 * Bridges the view-based HeightPicker to Compose: every feet and inches change replaces
 * pickerValue with a new Height(feet, inches).
 */
package com.miletor.basketball.redesign.ui.profile

import android.view.View
import androidx.compose.runtime.MutableState
import com.miletor.basketball.ui.Height
import com.miletor.basketball.ui.HeightPicker

class HeightPickerChangedListener(
	private val pickerValue: MutableState<Height>
) : HeightPicker.OnHeightChangedListener {
	override fun onHeightChanged(view: View, feet: Int, inches: Int) {
		pickerValue.value = Height(feet, inches)
	}
}
