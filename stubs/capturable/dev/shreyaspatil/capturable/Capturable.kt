// Stand-in for Capturable's Capturable composable (dev.shreyaspatil.capturable), which no registry serves.
package dev.shreyaspatil.capturable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalView
import dev.shreyaspatil.capturable.controller.CaptureController

/**
 * Shows content and, on each controller.capture(), hands onCaptured a bitmap of it as drawn on the
 * next frame (or the error that kept it from being drawn). Callers may ask during composition, so
 * the capture waits a frame for the content to be laid out.
 */
@Composable
fun Capturable(
    controller: CaptureController,
    modifier: Modifier = Modifier,
    onCaptured: (ImageBitmap?, Throwable?) -> Unit,
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    val currentOnCaptured by rememberUpdatedState(onCaptured)
    val holder = remember { CoordinatesHolder() }

    LaunchedEffect(controller) {
        for (request in controller.requests) {
            withFrameNanos { }
            // Requests made while waiting are answered by this capture.
            controller.requests.tryReceive()
            val result = runCatching { drawToBitmap(view, holder.coordinates) }
            currentOnCaptured(result.getOrNull(), result.exceptionOrNull())
        }
    }

    Box(modifier = modifier.onGloballyPositioned { holder.coordinates = it }) {
        content()
    }
}

private class CoordinatesHolder {
    var coordinates: LayoutCoordinates? = null
}

/**
 * Draws the compose view in software, shifted so that the content's bounds land on the bitmap.
 */
private fun drawToBitmap(view: View, coordinates: LayoutCoordinates?): ImageBitmap {
    check(coordinates != null && coordinates.isAttached) { "Capturable content is not laid out" }
    val size = coordinates.size
    check(size.width > 0 && size.height > 0) { "Capturable content has no size: $size" }
    val position = coordinates.positionInRoot()
    val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.translate(-position.x, -position.y)
    view.draw(canvas)
    return bitmap.asImageBitmap()
}
