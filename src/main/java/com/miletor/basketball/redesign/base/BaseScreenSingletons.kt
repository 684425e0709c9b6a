/*
 * Provides fixed composable lambdas that screens pass into slot parameters: a round back icon, a
 * fallback avatar image, and several empty lambdas that draw nothing where a slot must be filled
 * but nothing should show.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.miletor.basketball.R
import com.skydoves.landscapist.glide.GlideImageState

object BaseScreenSingletons {
    val roundBackIcon: @Composable () -> Unit = @Composable {
        // Clipped to a 30 dp circle with Crop scaling, so the drawable fills the circle.
        Image(
            painter = painterResource(R.drawable.ic_back_round), contentDescription = "avatar",
            Modifier
                .size(30.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    }

    /**
     * The empty body emits no UI, and the same holds for every no-op lambda below.
     */
    val emptyBallCircle: @Composable () -> Unit = @Composable { }

    val noDialogButtons: @Composable () -> Unit = @Composable { }

    val noMainDialogButtons: @Composable () -> Unit = @Composable { }

    val noSuccessDialogButtons: @Composable () -> Unit = @Composable { }

    /**
     * Ignores the Failure argument and always shows the ic_user_circle drawable, whatever the
     * error was.
     */
    val failureAvatar: @Composable BoxScope.(GlideImageState.Failure) -> Unit = @Composable {
        Image(painter = painterResource(R.drawable.ic_user_circle), contentDescription = "avatar")
    }

    val emptyIndicatorDot: @Composable () -> Unit = @Composable { }

}
