package com.miletor.basketball.redesign.base

import ck.e_2

/**
 * Covariant in T, so a Loadable of a subtype can stand in.
 */
interface Loadable<out T> {

    val state: e_2<LoadingState<out T>>

    suspend fun load()

    fun setException(exception: Exception)
}
