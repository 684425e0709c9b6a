/*
 * Provides one shared composable lambda that draws the round back drawable, clipped to a 30 dp
 * circle and cropped to fill it.
 */
package com.miletor.basketball.redesign.ui.shooter_profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.miletor.basketball.R

internal object ComposableSingletonsShooterProfileTask {
  /**
   * Crop scales the drawable to cover the whole 30 dp box, and the CircleShape clip then cuts away
   * the corners outside the circle.
   */
  @JvmField
  val roundBackIcon: @Composable (() -> Unit) = {
    Image(
		modifier = Modifier.Companion
			.size(30.dp)
			.clip(shape = CircleShape),
		painter = painterResource(id = R.drawable.ic_back_round),
		contentDescription = "avatar",
		contentScale = ContentScale.Companion.Crop
	)
  }
}
