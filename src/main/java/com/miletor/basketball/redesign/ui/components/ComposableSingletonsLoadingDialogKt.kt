package com.miletor.basketball.redesign.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared composable lambda instances used by LoadingDialog.
// (Named apart from the ComposableSingletons class the Compose compiler generates for LoadingDialog.kt.)
object LoadingDialogComposables {

	/**
	 * Only the dialog body, with no backdrop or padding; lambda_2 wraps the same body in a
	 * full-screen container.
	 */
	internal val lambda_1: @Composable () -> Unit = {
		DialogContent()
	}

	// Full-size content that centers the dialog body.
	internal val lambda_2: @Composable (PaddingValues) -> Unit = {
		Box(
			modifier = Modifier
				.fillMaxSize()
				.background(Color.Black)
				.padding(20.dp),
			contentAlignment = Alignment.Center
		) {
			// Padding comes after background, so black fills the whole screen while this body
			// stays 20 dp from each edge.
			DialogContent()
		}
	}
}
