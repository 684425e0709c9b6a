/*
 * Composable lambda that draws a divider for the stats tab.
 */
package com.miletor.basketball.redesign.ui.tabbar

import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The color is a fixed white, not a color resource as in the other files.
 */
internal val statsTabDivider: @Composable () -> Unit = {
    Divider(color = Color.White, thickness = 0.dp)
}
