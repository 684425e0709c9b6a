package com.miletor.basketball.redesign.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.toFontFamily
import androidx.compose.ui.unit.sp

import com.miletor.basketball.R

import java.util.Locale

// Shared composable lambda instances used by EmptyView; lambda_1 is the retry button label.
// (Named apart from the ComposableSingletons class the Compose compiler generates for EmptyView.kt.)
object EmptyViewComposables {

	/**
	 * Uppercasing uses Locale.ROOT so the label comes out the same on every device language,
	 * avoiding locale-specific casing rules such as Turkish dotted i.
	 */
	internal val lambda_1: @Composable RowScope.() -> Unit = {
		val text = stringResource(R.string.invite_retry).uppercase(Locale.ROOT)
		Text(
			text = text,
			color = Color.White,
			fontSize = 12.sp,
			fontFamily = Font(R.font.arco_pro_bold).toFontFamily()
		)
	}
}
