/*
 * Turns each loading state into an aspect ratio. A loaded state yields the ratio from its info.
 * Any other state falls back to the cached thumbnail's width over height, or to null when nothing
 * is cached.
 */
package com.miletor.basketball.redesign.viewmodels.base

import com.miletor.basketball.redesign.base.Loaded
import com.miletor.basketball.redesign.base.LoadingState
import kotlinx.coroutines.flow.FlowCollector

class AspectRatioCollector(private val collector: FlowCollector<Float?>, private val model: VideoLoaderViewModel) :
    FlowCollector<LoadingState<VimeoInfo>> {
    override suspend fun emit(value: LoadingState<VimeoInfo>) {
        if (value is Loaded) {
            val loaded = value as Loaded
            collector.emit(loaded.value.aspectRatio)
        } else {
            val bmp = model.getThumbnail()
            if (bmp != null) {
                // For example, a 1280x720 thumbnail gives about 1.78.
                val ratio: Float = bmp.width.toFloat() / bmp.height.toFloat()
                collector.emit(ratio)
            } else {
                collector.emit(null)
            }
        }
    }
}
