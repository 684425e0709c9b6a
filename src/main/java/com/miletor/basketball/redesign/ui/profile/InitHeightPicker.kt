/*
 * Initialises an inflated HeightPicker from pickerValue's feet and inches, and registers a
 * listener that writes later picker changes back to pickerValue.
 */
package com.miletor.basketball.redesign.ui.profile

import android.view.View
import androidx.compose.runtime.MutableState
import com.miletor.basketball.ui.Height
import com.miletor.basketball.ui.HeightPicker

internal class InitHeightPicker(
	private val pickerValue: MutableState<Height>
) : (View) -> Unit {

	/**
	 * The view must be a HeightPicker, because the cast throws otherwise.
	 */
	override fun invoke(view: View) {
		(view as HeightPicker).init(
			pickerValue.value.feet(),
			pickerValue.value.inches(),
			HeightPickerChangedListener(pickerValue)
		)
	}
}
