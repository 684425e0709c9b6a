/*
 * Draws the full-name field's label in one of two styles, reading three shared Compose states so
 * that it recomposes whenever any of them changes.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

internal class FullNameLabel(
	private val isNameFocused: MutableState<Boolean>,
	private val fullNameField: MutableState<String>,
	private val isNameError: MutableState<Boolean>
) {

	@Composable
	fun Content() {
		// A focused or non-blank field shows the small "FULL NAME" caption, red while isNameError
		// is set; otherwise the larger grey "Full name" placeholder is shown. Whitespace-only
		// input counts as empty.
		if (isNameFocused.value || fullNameField.value.isNotBlank()) {
			val textColor = if (isNameError.value) {
				Color.Red
			} else {
				colorResource(R.color.textColor)
			}
			Text(
				text = "Full Name".uppercase(),
				color = textColor,
				fontSize = 10.sp,
				fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold))
			)
		} else {
			Text(
				text = "Full name",
				color = colorResource(R.color.lightBlack),
				fontSize = 16.sp,
				fontFamily = FontFamily(Font(R.font.arco_pro_regular))
			)
		}
	}


}
