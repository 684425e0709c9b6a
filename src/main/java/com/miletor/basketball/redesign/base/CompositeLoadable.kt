/*
 * Defines a Loadable whose state mirrors another Loadable's state, converting loaded values
 * through mapSource while passing load and setException straight to the source.
 */
package com.miletor.basketball.redesign.base

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

interface CompositeLoadable<E, T> : Loadable<T> {
    val source: Loadable<E>
    override val state: Flow<LoadingState<T>>
        get() = source.state.map {
            when (it) {
                is Idle -> Idle()
                is Loading -> Loading()
                is Failed -> Failed(it.exception)
                is Loaded -> Loaded(mapSource(it.value))
            }
        }

    override suspend fun load() {
        source.load()
    }

    override fun setException(e: Exception) {
        source.setException(e)
    }

    fun mapSource(value: E): T
}
