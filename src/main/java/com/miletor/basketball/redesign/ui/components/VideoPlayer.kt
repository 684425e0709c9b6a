/*
 * Compose UI that shows a video from a URL, either as a full player or as a still preview.
 * VideoPlayer gets a VideoPlayerViewModel and lets AsyncContent pick among three views: the
 * thumbnail with a spinner while loading, the thumbnail with a tap-to-retry error icon, or a
 * PlayerView bound to the loaded ExoPlayer. Once the player is shown, listeners save finished
 * video ids to shared preferences, pass playback errors to the model, pause playback on stop and
 * restore it on start or resume. The overlay extension turns player events into a State holding
 * the icon to draw over the video. VideoPlayerPreview loads through VideoLoaderViewModel but only
 * ever shows the thumbnail with a play button.
 */
package com.miletor.basketball.redesign.ui.components

import android.util.Log
import android.widget.FrameLayout
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.AsyncContent
import com.miletor.basketball.redesign.base.LoadingView
import com.miletor.basketball.redesign.utils.AppHelper.OnChanged
import com.miletor.basketball.redesign.utils.AppPreferences
import com.miletor.basketball.redesign.utils.isNetworkAvailable
import com.miletor.basketball.redesign.viewmodels.base.VideoLoaderViewModel
import com.miletor.basketball.redesign.viewmodels.base.VideoPlayerViewModel

/**
 * Size of the spinner, play and error icons drawn over the full player.
 */
private val PLAYER_OVERLAY_ICON_SIZE = 64.dp
/**
 * Smaller error icon size used by VideoPlayerPreview.
 */
internal val PREVIEW_OVERLAY_ICON_SIZE = 32.dp

private const val TAG = "VideoPlayer"

/** Debug log whose message is only built when the line is reached. */
private inline fun d(tag: String, message: () -> String) {
    Log.d(tag, message())
}
/**
 * Shared-preferences key for the string set of video ids whose playback reached the end.
 */
const val VIDEO_FINISHED_KEY = "videoPlayer.finished"

/**
 * White spinner at player overlay size, faded by OVERLAY_ICON_ALPHA.
 */
@Composable
fun LoadingIndicator() {
    LoadingView(
        modifier = Modifier
            .size(PLAYER_OVERLAY_ICON_SIZE)
            .alpha(OVERLAY_ICON_ALPHA),
        color = R.color.alwaysWhite,
    )
}

@Composable
fun PlayButton() {
    OverlayIcon(
        id = R.drawable.play_circle_fill,
        size = PLAYER_OVERLAY_ICON_SIZE,
    )
}

@Composable
fun BoxScope.VideoPlayer(
    modifier: Modifier,
    url: String,
    exoPlayer: ExoPlayer? = null,
    respondToLifecycleEvents: Boolean = true,
    thumbNail: String? = null,
) {
    // The factory runs only when the current ViewModel store has no VideoPlayerViewModel yet, so a
    // later url or exoPlayer value does not reach an existing model.
    val model = viewModel<VideoPlayerViewModel>(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return VideoPlayerViewModel(url, exoPlayer) as T
            }
        }
    )
    // Remembered without keys, so the thumbnail is picked once for as long as this call stays in
    // the composition.
    val imageModel = remember { thumbNail ?: model.getThumbnail() }
    val contentScale = remember { ContentScale.Crop }
    // Falls back to 16:9 until the video reports its own aspect ratio
    val aspectRatio = model.aspectRatio.collectAsState(null).value ?: 16f / 9f
    // AsyncContent lays its states out in a column; the Box scope has none.
    Column {
        AsyncContent(
            model,
            loadingView = {
                BackgroundImageLoadingView(
                    modifier = modifier.aspectRatio(aspectRatio),
                    iconModifier = Modifier.size(PLAYER_OVERLAY_ICON_SIZE),
                    imageModel = imageModel,
                    contentScale = contentScale,
                )
            },
            exceptionView = { _, onRetry ->
                val iconResId =
                    if (isNetworkAvailable()) R.drawable.ic_alert else R.drawable.ic_wifi_disconnected
                BackgroundImage(
                    modifier = modifier
                        .aspectRatio(aspectRatio)
                        .clickable(onClick = onRetry),
                    imageModel = imageModel,
                    contentScale = contentScale,
                ) {
                    OverlayIcon(
                        id = iconResId,
                        size = PLAYER_OVERLAY_ICON_SIZE,
                        hasBackground = imageModel != null,
                    )
                }
            },
        ) { (videoInfo, player) ->
            val overlay = player.overlay().value
            // Keyed on Unit, so the listener is added once per entry into the composition and
            // removed when the content leaves it.
            DisposableEffect(Unit) {
                val listener = object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        d(TAG) { "onPlaybackStateChanged $playbackState" }
                        if (playbackState == Player.STATE_ENDED) {
                            val id = videoInfo.id
                            val preferences = AppPreferences.sharedPreferences
                            // Builds a new set from this id plus the stored ids and leaves the
                            // returned set untouched. Duplicates collapse: with {"a","b"} stored
                            // and id "b", the saved set is still {"a","b"}.
                            val currentlyFinished = preferences
                                .getStringSet(VIDEO_FINISHED_KEY, emptySet())
                                .let { mutableSetOf(id).plus(it.orEmpty()) }
                            d(TAG) { "Currently finished $currentlyFinished" }
                            preferences.edit {
                                putStringSet(VIDEO_FINISHED_KEY, currentlyFinished)
                            }
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        d(TAG) { "onPlayerError $error" }
                        // Hands the playback error to the model instead of handling it here.
                        model.setException(error)
                    }
                }
                player.addListener(listener)
                onDispose {
                    player.removeListener(listener)
                }
            }
            // Starts from the player's state at first composition and is updated only on ON_STOP,
            // so it holds the play state from before the app was stopped.
            var wasPlaying by remember { mutableStateOf(player.isPlaying) }
            // Pauses playback when this content leaves the composition. The player is not released
            // here, so an exoPlayer passed in by the caller stays usable.
            DisposableEffect(Unit) {
                onDispose {
                    player.playWhenReady = false
                }
            }
            if (respondToLifecycleEvents) {
                LocalLifecycleOwner.current.lifecycle.OnChanged { event ->
                    when (event) {
                        // Start and resume both restore the saved state. If the video was playing
                        // at ON_STOP, wasPlaying is true and playback resumes; if it was paused,
                        // it stays paused.
                        Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_START -> {
                            player.playWhenReady = wasPlaying
                        }

                        // The state is saved before pausing, because reading isPlaying after
                        // playWhenReady = false would always give false.
                        Lifecycle.Event.ON_STOP -> {
                            wasPlaying = player.isPlaying
                            player.playWhenReady = false
                        }

                        else -> Unit
                    }
                }
            }
            Box(
                modifier = modifier
                    .aspectRatio(aspectRatio)
                    .clickable(onClick = {
                        player.playWhenReady = if (player.playbackState == Player.STATE_ENDED) {
                            player.seekTo(0)
                            true
                        } else {
                            !player.isPlaying
                        }
                    }),
                contentAlignment = Alignment.Center,
            ) {
                // The factory runs only once, so the view keeps the player it was given when first
                // created.
                AndroidView(
                    factory = { context ->
                        PlayerView(context).apply {
                            // The built-in controller is hidden and turned off, so the Box click
                            // and the overlay are the only playback controls.
                            hideController()
                            useController = false
                            setShutterBackgroundColor(
                                ContextCompat.getColor(
                                    context,
                                    android.R.color.transparent
                                )
                            )
                            // Keeps the last frame on screen when the player is reset rather than
                            // clearing to the shutter.
                            setKeepContentOnPlayerReset(true)
                            this.player = player
                            // Fills the Box, whose size comes from the aspect ratio modifier.
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT,
                            )
                        }
                    },
                )
                // Drawn after the PlayerView, so the icon sits on top of the video, centred by the
                // Box.
                overlay?.invoke()
            }
        }
    }
}

@Composable
fun BoxScope.VideoPlayerPreview(
    modifier: Modifier,
    url: String,
    thumbNail: String? = null,
) {
    // As in VideoPlayer, the factory runs only when no VideoLoaderViewModel is stored yet, so a
    // later url does not reach an existing model.
    val model = viewModel<VideoLoaderViewModel>(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return VideoLoaderViewModel(url) as T
            }
        }
    )
    val imageModel = remember { thumbNail ?: model.getThumbnail() }
    val contentScale = remember { ContentScale.Crop }
    // AsyncContent lays its states out in a column; the Box scope has none.
    Column {
        AsyncContent(
            model,
            loadingView = {
                BackgroundImage(
                    modifier = modifier,
                    imageModel = imageModel,
                    contentScale = contentScale,
                ) {
                    LoadingIndicator()
                }
            },
            exceptionView = { _, onRetry ->
                val iconResId =
                    if (isNetworkAvailable()) R.drawable.ic_alert else R.drawable.ic_wifi_disconnected
                BackgroundImage(
                    modifier = modifier
                        .clickable(onClick = onRetry),
                    imageModel = imageModel,
                    contentScale = contentScale,
                ) {
                    OverlayIcon(
                        id = iconResId,
                        size = PREVIEW_OVERLAY_ICON_SIZE,
                        hasBackground = imageModel != null,
                    )
                }
            },
        ) {
            // On success there is no player here, only the thumbnail with a play button.
            BackgroundImage(
                modifier = modifier,
                imageModel = thumbNail ?: model.getThumbnail(),
                contentScale = ContentScale.Crop,
            ) {
                PlayButton()
            }
        }
    }
}

// Tracks which overlay to draw above the player for its current playback state
@Composable
fun ExoPlayer.overlay(): State<(@Composable () -> Unit)?> {
    // Starts as null, so no icon shows until the first event batch arrives.
    val overlay = remember { mutableStateOf<(@Composable () -> Unit)?>(null) }
    // Keyed on the receiver, so a different player removes the old listener and adds a new one.
    DisposableEffect(this) {
        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                // Recomputed after every event batch. Buffering shows a spinner while playback is
                // requested and a play button while paused. Ready shows nothing while playing, and
                // ended always shows a play button. Any other state, such as idle, shows nothing.
                overlay.value = when (this@overlay.playbackState) {
                    Player.STATE_BUFFERING -> {
                        if (this@overlay.playWhenReady) {
                            { LoadingIndicator() }
                        } else {
                            { PlayButton() }
                        }
                    }

                    Player.STATE_READY -> {
                        if (this@overlay.isPlaying) {
                            null
                        } else {
                            { PlayButton() }
                        }
                    }

                    Player.STATE_ENDED -> {
                        { PlayButton() }
                    }

                    else -> null
                }
            }
        }
        addListener(listener)
        onDispose {
            removeListener(listener)
        }
    }
    // Returned as State so that callers reading value recompose when the overlay changes.
    return overlay
}
