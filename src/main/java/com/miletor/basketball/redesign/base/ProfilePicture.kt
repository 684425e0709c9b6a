/*
 * Shows a player's photo in a circle through Glide, with a user-circle icon shown while it loads
 * or if it fails. ProfilePicture turns a player id into an image model and decides whether to
 * cache it on disk. It hands both to CacheableGlideImage, which limits the request to the size it
 * is measured at.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import com.skydoves.landscapist.glide.GlideImageState
import com.miletor.basketball.R
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.shared.services.AndroidFirestorePersistenceService_

private const val TAG = "ProfilePicture"

/**
 * Wraps GlideImage in a BoxWithConstraints so the measured max size can cap the request; the
 * loading and failure slots are forwarded as given.
 */
@Composable
fun CacheableGlideImage(
    modifier: Modifier = Modifier,
    imageModel: kotlin.Any?,
    contentScale: ContentScale,
    loading: @Composable (BoxScope.(imageState: GlideImageState.Loading) -> Unit)? = null,
    failure: @Composable (BoxScope.(imageState: GlideImageState.Failure) -> Unit)? = null,
    cache: Boolean
) {
    BoxWithConstraints(modifier) {
        // Keyed on the cache flag only, so the size limit from the first composition
        // stays in force even if the constraints change later.
        val requestOptions = remember(cache) {
            // override caps the decoded size at the box's max constraints in pixels, so a 96x96 px
            // box decodes at most 96x96. DATA keeps the fetched source data on disk, and without
            // it Glide's default disk strategy applies.
            val options = RequestOptions()
                .override(constraints.maxWidth, constraints.maxHeight)

            (if (cache) options.diskCacheStrategy(DiskCacheStrategy.DATA) else options)
        }

        // Unkeyed, so a later contentScale value is not picked up by this composition.
        val imageOptions = remember {
            ImageOptions(contentScale = contentScale)
        }

        GlideImage(
            imageModel = { imageModel },
            imageOptions = imageOptions,
            requestOptions = { requestOptions },
            loading = loading,
            failure = failure
        )
    }
}

@Composable
fun ProfilePicture(
    modifier: Modifier = Modifier,
    colorFilter: ColorFilter? = null,
    playerId: String? = null
) {
    val context = LocalContext.current
    // Keyed on playerId; a null id gives a null model.
    val imageModel = remember(playerId) {
        if (playerId != null) AppHelper.loadPlayerPhoto(playerId) else null
    }

    // Only the photos of the current player and their friends are cached on disk
    val isFriendOrCurrent = remember(playerId) {
        // Reads the friend list only when playerId changes, so friends added later affect caching
        // only after the id changes.
        val persistenceService = AndroidFirestorePersistenceService_.getInstance_(context)
        val player = persistenceService.currentPlayer
        val identifiers = listOf(player.identifier)
        val friendIds = player.friends.keys.toList()

        (identifiers + friendIds).contains(playerId)
    }

    // Shown both while loading and on failure; colorFilter tints only this icon, never the loaded
    // photo.
    val fallback: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.ic_user_circle),
            contentDescription = null,
            colorFilter = colorFilter
        )
    }

    // The clip sits on the outer box, so both the photo and the fallback icon are cut to a circle.
    CacheableGlideImage(
        modifier = modifier.clip(CircleShape),
        imageModel = imageModel,
        contentScale = ContentScale.Crop,
        loading = { fallback() },
        failure = { fallback() },
        cache = isFriendOrCurrent
    )
}
