package com.miletor.basketball.redesign.viewmodels.base

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.media3.exoplayer.ExoPlayer
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.models.CarouselItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The player is created with the view model and is released by the first onCarouselFinished
 * call, or when the view model is cleared.
 */
abstract class CarouselViewModel : ViewModel() {
    companion object {
        private val TAG = CarouselViewModel::class.java.simpleName
    }

    private var isFinished = false
    private val isFinishedMutex = Mutex()

    protected val itemsInternal = MutableStateFlow<List<CarouselItem>>(emptyList())

    val items: StateFlow<List<CarouselItem>> = itemsInternal

    val exoPlayer: ExoPlayer = ExoPlayer.Builder(Application.getInstance()).build()

    abstract val carouselPages: List<CarouselItem>

    suspend fun onCarouselFinished(context: Context) {
        // Only the first call releases the player and runs the finish logic
        isFinishedMutex.withLock {
            if (isFinished) {
                return
            }
            // Only the flag flip is locked; later callers return before touching the already
            // released player.
            isFinished = true
        }
        exoPlayer.playWhenReady = false
        exoPlayer.stop()
        exoPlayer.release()
        // Subclass finish logic runs after release, at most once per instance.
        onCarouselFinishedInternal(context)
    }

    abstract suspend fun onCarouselFinishedInternal(context: Context)

    override fun onCleared() {
        exoPlayer.release()
        super.onCleared()
    }
}
