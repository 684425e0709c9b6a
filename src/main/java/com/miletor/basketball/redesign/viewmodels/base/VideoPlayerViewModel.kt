/*
 * Pairs a VideoLoaderViewModel with an ExoPlayer: when the loader yields info, mapSource loads
 * that video into the player. A caller may supply the player; otherwise one is built from the
 * application context and released in onCleared.
 */
package com.miletor.basketball.redesign.viewmodels.base

import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.base.CompositeLoadable
import kotlinx.coroutines.flow.Flow

class VideoPlayerViewModel(url: String, exoPlayer: ExoPlayer? = null) : ViewModel(),
    CompositeLoadable<VimeoInfo, Pair<VimeoInfo, ExoPlayer>> {
    override val source: VideoLoaderViewModel = VideoLoaderViewModel(url)
    private val player: ExoPlayer
    /**
     * True only when this model built the player, so a player supplied by a caller is never
     * released here.
     */
    private val ownsPlayer: Boolean = exoPlayer == null
    override fun mapSource(value: VimeoInfo): Pair<VimeoInfo, ExoPlayer> {
        // The video is set only while the player is empty, so later mappings leave the current
        // media alone.
        if (player.mediaItemCount == 0) {
            player.addVideo(value)
        }
        return Pair(value, player)
    }

    init {
        player = exoPlayer ?: ExoPlayer.Builder(
            Application.instance.applicationContext
        ).build()
    }

    val aspectRatio: Flow<Float?>
        get() = source.aspectRatio


    fun getThumbnail() : Bitmap?{
        return source.getThumbnail()
    }

    override fun onCleared() {
        super.onCleared()
        if (ownsPlayer) {
            player.release()
        }
    }

}
val ExoPlayer.TAG: String
    get() = ExoPlayer::class.java.simpleName

/**
 * Replaces the media with the video stream, seeks to zero and prepares, playing once ready if
 * autoplay is set. Info without a URL leaves the player untouched.
 */
fun ExoPlayer.addVideo(video: VimeoInfo) {
    val videoUrl = video.videoUrl
    if (videoUrl != null) {
        Log.i(TAG, "Adding video with $videoUrl")
        playWhenReady = video.autoplay
        val mediaItem = MediaItem.fromUri(videoUrl)
        setMediaItem(mediaItem)
        seekTo(0)
        prepare()
    } else {
        Log.i(TAG, "does not add video because it's null")
    }
}
