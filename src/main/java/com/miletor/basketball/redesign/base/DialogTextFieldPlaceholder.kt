/*
 * Draws a text field's placeholder by passing the stored text through localizedText() and showing
 * it in lightBlack at 16sp with arco_pro_regular.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R
import unnamed.localizedText

internal class DialogTextFieldPlaceholder(private val placeholder: String) {
    @Composable
    operator fun invoke() {
        Text(
            text = placeholder.localizedText(),
            color = colorResource(id = R.color.lightBlack),
            fontSize = 16.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )
    }
}
