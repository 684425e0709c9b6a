package com.miletor.basketball

import androidx.compose.runtime.Composable
import com.miletor.basketball.redesign.models.BottomNavItem
import d2.l_2
import d2.p_2
import j2.t_2
import k0.b3_2
import l2.s_2

/** Bottom bar item label: upper-cased title on a single line. */
@Composable
internal fun BottomNavLabel(item: BottomNavItem) {
    // uppercase() uses the invariant locale, so labels don't change with device language, and one
    // line keeps items level.
    b3_2.b(
        text = item.title.uppercase(),
        fontSize = s_2.e(10),
        fontFamily = l_2.a(p_2.b(R.font.action_sans_bold)),
        overflow = t_2.a.b(),
        maxLines = 1,
    )
}
