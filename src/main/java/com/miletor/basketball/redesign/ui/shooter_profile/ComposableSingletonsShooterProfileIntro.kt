/*
 * Holds one shared composable that draws a fingerprint drawable, 135 dp square, centred inside a
 * Column and tinted with the app's text colour, so every caller gets the same lambda instance.
 */
package com.miletor.basketball.redesign.ui.shooter_profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.miletor.basketball.R

internal object ComposableSingletonsShooterProfileIntro {
  @JvmField
  val fingerprintIcon: @Composable (() -> Unit) = {
    Column(
		modifier = Modifier.Companion,
		verticalArrangement = Arrangement.Center,
		horizontalAlignment = Alignment.Companion.CenterHorizontally
	) {
		// A null contentDescription makes accessibility services treat the image as decorative,
		// and the tint replaces the drawable's own colours with textColor.
		Image(
			modifier = Modifier.Companion.size(135.dp),
			painter = painterResource(id = R.drawable.ic_fingerprint),
			contentDescription = null,
			colorFilter = ColorFilter.tint(colorResource(id = R.color.textColor))
		)
	}
  }
}
