/*
 * Displays a title at 14sp in the arco_pro_semi_bold font, capitalising its first character with
 * the default locale.
 */
package com.miletor.basketball.redesign.ui.leaderboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R
import java.util.Locale

@Composable
internal fun TitleText(title: String) {
    Text(
        text = if (title.isNotEmpty()) {
            title.replaceFirstChar {
        // Only a lowercase first letter changes, so "points" becomes "Points" while "3pt" and
        // "Points" pass through unchanged.
        if (it.isLowerCase()) it.titlecase(
            Locale.getDefault()
        ) else it.toString()
            }
        } else {
            title
        },
        fontSize = 14.sp,
        fontFamily = FontFamily(
            Font(R.font.arco_pro_semi_bold)
        )
    )
}
