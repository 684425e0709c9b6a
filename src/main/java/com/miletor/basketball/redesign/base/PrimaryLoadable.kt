/*
 * Loadable backed by a MutableStateFlow it owns, where setException replaces whatever state is
 * held with Failed.
 */
package com.miletor.basketball.redesign.base

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

interface PrimaryLoadable<T> : Loadable<T> {

    override val state: MutableStateFlow<LoadingState<T>>

    override fun setException(e: Exception) {
        state.update { Failed(e) }
    }
}
