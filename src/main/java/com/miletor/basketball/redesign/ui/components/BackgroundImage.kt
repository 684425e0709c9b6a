/*
 * Composables that layer content over an image loaded through Glide. BackgroundImage stacks the
 * image and a foreground slot in a centered Box. The image is declared first, so the foreground
 * paints on top of it. BackgroundImageLoadingView fills that slot with a white loading indicator.
 * OverlayIcon draws a drawable resource as an icon. The loading indicator and a backed OverlayIcon
 * both dim by the shared overlay alpha.
 */
package com.miletor.basketball.redesign.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.LoadingView

/**
 * Shared dimming alpha, so overlay icons and the loading indicator fade by the same amount.
 */
const val OVERLAY_ICON_ALPHA = 0.7f

@Composable
fun BackgroundImage(
    modifier: Modifier = Modifier,
    imageModel: Any?,
    contentScale: ContentScale,
    foreground: @Composable () -> Unit) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        GlideImage(
            imageModel = { imageModel },
            imageOptions = ImageOptions(contentScale = contentScale))
        foreground()
    }
}

@Composable
fun BackgroundImageLoadingView(
    modifier: Modifier = Modifier,
    iconModifier : Modifier,
    imageModel: Any?,
    contentScale: ContentScale,
) {
    BackgroundImage(
        modifier = modifier,
        imageModel = imageModel,
        contentScale = contentScale
    ) {
        // iconModifier applies only to the indicator, while modifier sizes the whole Box including
        // the image.
        LoadingView(modifier = iconModifier.alpha(OVERLAY_ICON_ALPHA), color = R.color.alwaysWhite)
    }
}

@Composable
fun OverlayIcon(@DrawableRes id: Int, size : Dp, hasBackground: Boolean = true) {
    Icon(
        painter =  painterResource(id),
        contentDescription = null,
        modifier = Modifier
            .size(size)
            .alpha(if (hasBackground) OVERLAY_ICON_ALPHA else 1f),
        tint = colorResource(if (hasBackground) R.color.alwaysWhite else R.color.textColor)
    )
}
