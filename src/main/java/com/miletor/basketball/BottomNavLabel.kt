/*
 * Draws a bottom bar item's title as a 10 sp label in the bold action sans font.
 */
package com.miletor.basketball

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.miletor.basketball.redesign.models.BottomNavItem

/** Bottom bar item label: upper-cased title on a single line. */
@Composable
internal fun BottomNavLabel(item: BottomNavItem) {
    // Ellipsis with maxLines = 1 cuts long titles with a trailing ellipsis rather than wrapping to
    // a second line.
    Text(
        text = item.title.uppercase(),
        fontSize = 10.sp,
        fontFamily = FontFamily(Font(R.font.action_sans_bold)),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
