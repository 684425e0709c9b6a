/*
 * Wraps a loading-state flow so that every collect starts collecting the source and receives one
 * ratio per upstream state, produced by an AspectRatioCollector.
 */
package com.miletor.basketball.redesign.viewmodels.base

import com.miletor.basketball.redesign.base.LoadingState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AspectRatioFlow(
    private val source: Flow<LoadingState<VimeoInfo>>,
    private val model: VideoLoaderViewModel
) : Flow<Float?> {
    override suspend fun collect(collector: FlowCollector<Float?>) {

        source.collect(
            AspectRatioCollector(collector, model)
        )
    }
}
