/*
 * Keeps icon content for an account screen as composable lambdas stored once in a singleton
 * object, so every read returns the same instance.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.miletor.basketball.R

object ComposableSingletonsAccountFragmentKt {
    /**
     * Forces a 21dp square and fits the drawable inside it, centered, whatever the drawable's own
     * size.
     */
    internal val idBadgeIcon: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.ic_identification_badge),
            contentDescription = "playerId",
            modifier = Modifier.size(21.dp),
            alignment = Alignment.Center,
            contentScale = ContentScale.Fit
        )
    }

    /**
     * With no size modifier, the image takes the drawable's intrinsic size.
     */
    internal val copyIcon: @Composable () -> Unit = {
        Image(painter = painterResource(R.drawable.ic_copy), contentDescription = "copy")
    }
}
