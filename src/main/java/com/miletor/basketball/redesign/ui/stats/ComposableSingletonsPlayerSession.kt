/*
 * Holds shared composable lambdas for the player session screen: a thin horizontal-faders icon
 * tinted orangeDark, and a slot that emits nothing.
 */
package com.miletor.basketball.redesign.ui.stats

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.material3.Icon
import com.miletor.basketball.R

internal object ComposableSingletonsPlayerSession {
	/**
	 * No modifier is given, so Icon uses Material's default icon size.
	 */
	@JvmField
  val filterIcon: @Composable ((String) -> Unit) =
      { it ->
      Icon(
					painterResource(id = R.drawable.ic_faders_horizontal_thin),
					contentDescription = "shot filter",
					tint = colorResource(id = R.color.orangeDark)
				)
  }

  @JvmField
  val emptyIndicatorDot: @Composable (() -> Unit) = {

  }
}
