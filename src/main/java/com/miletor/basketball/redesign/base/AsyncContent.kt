/*
 * Shows one of four views chosen by the current state of a Loadable's state flow, starting a load
 * when that state is idle and offering a retry on failure. Loads run in a new coroutine on the
 * default dispatcher.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miletor.basketball.redesign.ui.components.Loader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun <T> ColumnScope.AsyncContent(
    source: Loadable<T>,
    loadingView: @Composable () -> Unit = {
        Loader(isShowing = true, modifier = Modifier.padding(16.dp))
    },
    exceptionView: @Composable ColumnScope.(Exception, () -> Unit) -> Unit = AsyncContentSingletons.exceptionView,
    content: @Composable ColumnScope.(T) -> Unit,
) {
    // Starts loading outside of the composition so it outlives the current effect scope
    fun load() {
        CoroutineScope(Dispatchers.Default).launch {
            source.load()
        }
    }

    // Idle() is the starting value, so before the flow emits, the Idle branch runs and begins
    // loading.
    when (val result = source.state.collectAsState(Idle()).value) {
        is Failed -> exceptionView(result.exception) {
            // Retry callback given to exceptionView; each call launches another load coroutine.
            load()
        }

        is Idle -> LaunchedEffect(Unit) {
            // Keyed on Unit, so this runs once each time composition enters the Idle branch.
            load()
        }

        is Loading -> loadingView()
        is Loaded -> content(result.value)
    }
}
