/*
 * Holds one shared composable that draws a transparent divider, giving a divider slot that shows
 * nothing on screen.
 */
package com.miletor.basketball.redesign.ui.components

import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared composable lambda instances used by TabLayout.
object TabLayoutComposables {

	/**
	 * The transparent color is what hides the divider; the zero thickness alone would not hide it.
	 */
	internal val invisibleDivider: @Composable () -> Unit = {
		Divider(
			color = Color.Transparent,
			thickness = 0.dp
		)
	}
}
