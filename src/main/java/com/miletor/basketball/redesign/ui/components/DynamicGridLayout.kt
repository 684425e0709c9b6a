/*
 * Lays two composable slots out in a lazy vertical grid whose column count follows the current
 * screen orientation. Portrait gives one column, which stacks the slots. Other orientations give
 * two columns, which place them side by side with 15dp gaps. Reading LocalConfiguration makes
 * rotation recompose the grid with the new count.
 */
package com.miletor.basketball.redesign.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

/**
 * A Grid component that adjusts the number of columns based on the screen orientation
 */

@Composable
fun DynamicGridLayout(
    modifier: Modifier = Modifier,
    content1: @Composable () -> Unit,
    content2: @Composable () -> Unit
) {
    val configuration = LocalConfiguration.current
    val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    // Landscape and an undefined orientation both fall through to two columns.
    val column = if (isPortrait) 1 else 2
    LazyVerticalGrid(
        columns = GridCells.Fixed(column),
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalArrangement = Arrangement.spacedBy(15.dp),
        modifier = modifier,
    ) {
        item {
            content1()
        }
        item {
            content2()
        }
    }
}
