/*
 * Draws the birthday field's label in one of two styles, reading three shared Compose states so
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

internal class BirthdayLabel(
	private val isBirthdayFocused: MutableState<Boolean>,
	private val birthdayField: MutableState<String>,
	private val isBirthdayError: MutableState<Boolean>
) {

	@Composable
	fun Content() {
		// A focused or non-blank field shows the small uppercase caption, red while
		// isBirthdayError is set; otherwise the larger grey placeholder is shown. Whitespace-only
		// input therefore counts as empty.
		if (isBirthdayFocused.value || birthdayField.value.isNotBlank()) {
			val textColor = if (isBirthdayError.value) Color.Red else colorResource(R.color.textColor)
			Text(
				text = "Birthday".uppercase(),
				color = textColor,
				fontSize = 10.sp,
				fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold))
			)
		} else {
			Text(
				text = "Birthday",
				color = colorResource(R.color.lightBlack),
				fontSize = 16.sp,
				fontFamily = FontFamily(Font(R.font.arco_pro_regular))
			)
		}
	}


}
