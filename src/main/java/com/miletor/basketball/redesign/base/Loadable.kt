/*
 * Exposes loading states as a flow, with a suspending load and an error setter.
 */
package com.miletor.basketball.redesign.base

import kotlinx.coroutines.flow.Flow

interface Loadable<out T> {

    val state: Flow<LoadingState<out T>>

    suspend fun load()

    fun setException(exception: Exception)
}
