/*
 * Draws a dialog's negative button label as uppercased, localized text in alwaysBlack at 14sp with
 * the arco_pro_bold font.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R
import unnamed.localizedText

internal class DialogNegativeButtonContent(private val negativeButton: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = negativeButton.localizedText().uppercase(),
            color = colorResource(id = R.color.alwaysBlack),
            fontSize = 14.sp,
            fontFamily = FontFamily(
                Font(R.font.arco_pro_bold)
            )
        )
    }
}
