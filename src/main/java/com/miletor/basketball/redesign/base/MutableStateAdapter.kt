/*
 * Wraps a read-only Compose State and a setter callback as a MutableState, so a MutableStateFlow
 * can back two-way composable state where reads come from collection and writes go straight to the
 * flow.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class MutableStateAdapter<T>(
    private val state: State<T>,
    private val mutate: (T) -> Unit,
): MutableState<T> {

    override var value
        get() = state.value
        set(value) = mutate(value)

    override fun component1(): T = value

    /**
     * Assigning through value sends destructured writes to mutate as well.
     */
    override fun component2(): (T) -> Unit = { value = it }
}

@Composable
fun <T> MutableStateFlow<T>.collectAsMutableState(
    context: CoroutineContext = EmptyCoroutineContext,
): MutableState<T> = MutableStateAdapter(collectAsState(context), { value = it })
