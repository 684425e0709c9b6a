/*
 * Draws one bottom bar item's icon, choosing the item's selected or unselected drawable and sizing
 * it to a fixed 24 by 24 dp.
 */
package com.miletor.basketball

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.miletor.basketball.redesign.models.BottomNavItem

/** Bottom bar item icon, showing the selected or unselected artwork. */
@Composable
internal fun BottomNavIcon(
    selected: Boolean,
    item: BottomNavItem,
) {
    // The drawable id is resolved during composition, so a change in selected recomposes the icon
    // with the other artwork.
    val painter: Painter = painterResource(
        if (selected) item.selectedIcon else item.unselectedIcon,
    )
    Icon(
        painter = painter,
        contentDescription = item.title,
        modifier = Modifier.height(24.dp).width(24.dp),
    )
}
