package com.miletor.basketball.redesign.ui.components

import androidx.compose.runtime.Composable

// Shared composable lambda instances used by MenuItemLarge.
object MenuItemLargeComposables {

	/**
	 * Empty content, so any slot given this lambda draws nothing.
	 */
	internal val emptyContent: @Composable () -> Unit = {
	}
}
