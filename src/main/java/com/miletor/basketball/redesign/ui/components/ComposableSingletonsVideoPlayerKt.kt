package com.miletor.basketball.redesign.ui.components

import androidx.compose.runtime.Composable

import com.miletor.basketball.R

// Shared composable lambda instances used by VideoPlayer.
// (Named apart from the ComposableSingletons class the Compose compiler generates for VideoPlayer.kt.)
object VideoPlayerComposables {

	internal val lambda_1: @Composable () -> Unit = {
		LoadingIndicator()
	}

	/**
	 * lambda_2, lambda_3 and lambda_4 render the same PlayButton as separate instances.
	 */
	internal val lambda_2: @Composable () -> Unit = {
		PlayButton()
	}

	internal val lambda_3: @Composable () -> Unit = {
		PlayButton()
	}

	internal val lambda_4: @Composable () -> Unit = {
		PlayButton()
	}

	/**
	 * Empty content, so this slot shows nothing.
	 */
	internal val lambda_5: @Composable () -> Unit = {
	}

	internal val lambda_6: @Composable () -> Unit = {
		OverlayIcon(
			R.drawable.play_circle_fill,
			PREVIEW_OVERLAY_ICON_SIZE
		)
	}
}
