/*
 * Provides three small Compose pieces: a rounded, cropped remote image loaded through Glide, a 5dp
 * dot showing selected or unselected state, and a centered circular loading spinner. The pieces
 * share no state. The image card remembers only its own aspect ratio and image options. The
 * image's failure slot and the empty dot's content both come from BaseScreenSingletons.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import com.miletor.basketball.R

/**
 * Shows the image at imageUrl cropped inside a card with 6dp rounded corners, a transparent
 * background and no elevation.
 */
@Composable
fun ImageCard(modifier: Modifier = Modifier, imageUrl: String) {
    // Kept across recompositions; at its starting value of 1.0f the image box is as tall as it is
    // wide.
    var aspectRatio by remember {
        mutableStateOf(1.0f)
    }
    // Remembered so the same ImageOptions instance is passed to GlideImage on every recomposition.
    val imageOptions = remember {
        ImageOptions(
            contentScale = ContentScale.Crop
        )
    }
    Card(
        modifier = modifier, shape = RoundedCornerShape(
            6.dp
        ), backgroundColor = colorResource(
            R.color.transparent
        ), elevation = 0.dp
    ) {
        // If the load fails, GlideImage shows BaseScreenSingletons.failureAvatar instead of the
        // image.
        GlideImage(
            imageModel = { imageUrl },
            modifier = Modifier.aspectRatio(
                aspectRatio
            ),
            imageOptions = imageOptions,
            failure = BaseScreenSingletons.failureAvatar
        )
    }
}

@Composable
fun IndicateIcon(isSelected: Boolean) {
    // In both branches the padding comes before the size, so the dot is 5dp across inside a 9dp
    // footprint (2 + 5 + 2). This keeps selected and unselected dots aligned in a row.
    if (isSelected) {
        Spacer(
            modifier = Modifier.padding(
                2.dp
            ).height(
                5.dp
            ).width(
                5.dp
            ).clip(
                CircleShape
            ).background(
                colorResource(
                    R.color.textColor
                )
            )
        )
    } else {
        // The unselected dot is a hollow ring: a backgroundColor fill inside a 1.1dp textColor
        // border, with zero elevation so it casts no shadow.
        Card(
            modifier = Modifier.padding(
                2.dp
            ).height(
                5.dp
            ).width(
                5.dp
            ).clip(
                CircleShape
            ),
            backgroundColor = colorResource(
                R.color.backgroundColor
            ),
            elevation = 0.dp,
            border = BorderStroke(
                1.1.dp, colorResource(
                    R.color.textColor
                )
            ),
            content = BaseScreenSingletons.emptyIndicatorDot
        )
    }
}

/**
 * color is a color resource id, resolved with colorResource. The caller's modifier goes to the
 * indicator, while the Column always fills the available space with 15dp padding and centers the
 * spinner.
 */
@Composable
fun LoadingView(modifier: Modifier = Modifier, color: Int = R.color.textColor) {
    Column(
        modifier = Modifier.fillMaxSize().padding(
            15.dp
        ), Arrangement.Center, Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = modifier,
            color = colorResource(
                color
            ),
            strokeWidth = 3.dp
        )
    }
}
