package com.miletor.basketball.redesign.ui.components

import androidx.compose.runtime.Composable

// Shared composable lambda instances used by MenuItemLarge.
object `ComposableSingletons$MenuItemLargeKt` {

	/**
	 * Empty content, so any slot given this lambda draws nothing.
	 */
	internal val lambda_1: @Composable () -> Unit = {
	}
}
