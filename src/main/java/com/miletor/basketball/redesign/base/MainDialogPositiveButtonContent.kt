/*
 * Draws a main dialog's positive button label as the given text uppercased, in white at 12sp with
 * the arco_pro_bold font.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

internal class MainDialogPositiveButtonContent(private val positiveButton: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = positiveButton.uppercase(),
            color = Color.White,
            fontSize = 12.sp,
            fontFamily = FontFamily(
                Font(R.font.arco_pro_bold)
            )
        )
    }
}
