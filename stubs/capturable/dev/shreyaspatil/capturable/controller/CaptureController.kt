// Stand-in for Capturable's CaptureController (dev.shreyaspatil.capturable.controller), which no registry serves.
package dev.shreyaspatil.capturable.controller

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.channels.Channel

/**
 * Asks the Capturable it is given to for a bitmap of its content. Requests are conflated: asking
 * again before a capture is made yields one capture.
 */
class CaptureController internal constructor() {

    /** Not Compose state, so capture() can be called during composition without recomposing. */
    internal val requests = Channel<Unit>(Channel.CONFLATED)

    fun capture() {
        requests.trySend(Unit)
    }
}

@Composable
fun rememberCaptureController(): CaptureController = remember { CaptureController() }
