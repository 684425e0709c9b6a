package com.miletor.basketball

import androidx.compose.foundation.layout.o_2
import androidx.compose.runtime.Composable
import androidx.compose.ui.d_2
import com.miletor.basketball.redesign.models.BottomNavItem
import g1.c_2
import k0.b1_2
import l2.g_2
import v1.e_2

/** Bottom bar item icon, showing the selected or unselected artwork. */
@Composable
internal fun BottomNavIcon(
    selected: Boolean,
    item: BottomNavItem,
) {
    val painter: c_2 = e_2.d(
        if (selected) item.selectedIcon else item.unselectedIcon,
    )
    // The title doubles as the content description, so the icon is announced with the same text
    // its label shows.
    b1_2.a(
        painter = painter,
        contentDescription = item.title,
        modifier = o_2.t(
            o_2.i(d_2.a_5, g_2.k(24f)),
            g_2.k(24f),
        ),
    )
}
