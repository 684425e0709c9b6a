package unnamed

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.flow.MutableStateFlow

/** Applies the modifier chain only when the condition holds. */
fun Modifier.conditional(condition: Boolean, modifier: Modifier.() -> Modifier): Modifier =
    if (condition) then(modifier(Modifier)) else this

/**
 * Cards that share one height state grow to the tallest of them: each reports its measured height
 * into the state, and none is drawn lower than the state.
 */
fun Modifier.heightAtLeastState(height: MutableState<Dp>): Modifier = composed {
    val density = LocalDensity.current
    heightIn(min = height.value).onSizeChanged { size ->
        val measured = with(density) { size.height.toDp() }
        if (measured > height.value) height.value = measured
    }
}

/** The same as heightAtLeastState, for a height shared through a flow across screens. */
fun Modifier.sharedHeight(height: MutableStateFlow<Dp>): Modifier = composed {
    val density = LocalDensity.current
    val shared = height.collectAsState().value
    heightIn(min = shared).onSizeChanged { size ->
        val measured = with(density) { size.height.toDp() }
        if (measured > height.value) height.value = measured
    }
}
