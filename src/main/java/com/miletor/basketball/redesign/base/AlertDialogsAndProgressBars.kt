/*
 * Shared Compose pieces for screens: a Material3 alert dialog in two overloads, two progress rings
 * drawn on a Canvas, an activity surface and a sealed model of update kinds. Both dialogs read the
 * caller's content color before opening the dialog and use it for the confirm label and body. They
 * show a cancel button only when a dismiss callback is given. The progress rings keep no state and
 * redraw from their parameters on each pass, and their draw order matters because later shapes
 * paint over earlier ones.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.Surface
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.miletor.basketball.R
import com.miletor.basketball.redesign.theme.green0
import com.miletor.basketball.redesign.theme.green100

/**
 * Mandatory carries no data, while Optional can carry a message that defaults to null.
 */
sealed class UpdateType {
    object Mandatory : UpdateType()
    data class Optional(val message: UiText? = null) : UpdateType()
}

/**
 * Always labels the confirm button with the confirm string resource; the header is required but
 * may be empty.
 */
@Composable
fun MainAlertDialog(
    modifier: Modifier = Modifier,
    header: String,
    body: String,
    onConfirm: () -> Unit,
    onDismissRequest: (() -> Unit)?,
) {
    // Read outside AlertDialog so the text uses the content color around the call site instead of
    // the one the dialog's own scope provides.
    val originalTextColor = LocalContentColor.current

    AlertDialog(
        modifier = modifier,
        onDismissRequest = { onDismissRequest?.invoke() },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    text = stringResource(id = R.string.confirm),
                    style = Theme.stylebook.captionS1.semiBold,
                    color = originalTextColor
                )
            }
        },
        dismissButton = {
            if (onDismissRequest != null) {
                // The null check above smart-casts the parameter, so it can be passed straight in
                // as the click handler.
                TextButton(onClick = onDismissRequest) {
                    Text(
                        text = stringResource(id = R.string.cancel),
                        style = Theme.stylebook.captionS1.medium(),
                        color = Theme.colors.secondaryText
                    )
                }
            }
        },
        icon = {
            header.takeIf {
                // An empty header becomes null and leaves the icon slot blank; otherwise the
                // header text is placed in the slot above the body.
                it.isNotEmpty()
            }?.let {
                Text(text = it, style = Theme.stylebook.bodyL1.semiBold)
            }
        },
        text = {
            Text(
                text = body, style = Theme.stylebook.captionS1.medium(),
                textAlign = TextAlign.Center
            )
        },
        shape = Theme.shapes.rounded16,
        containerColor = Theme.colors.background,
        textContentColor = originalTextColor,
    )
}


/**
 * Same layout as the overload above, but the header defaults to empty and confirmText can replace
 * the confirm label.
 */
@Composable
fun MainAlertDialog(
    modifier: Modifier = Modifier,
    header: String = "",
    body: String,
    confirmText: String? = null,
    onConfirm: () -> Unit,
    onDismissRequest: (() -> Unit)?,
) {
    val originalTextColor = LocalContentColor.current

    AlertDialog(
        modifier = modifier,
        onDismissRequest = { onDismissRequest?.invoke() },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // A null confirmText falls back to the confirm string resource.
                Text(
                    text = confirmText ?: stringResource(id = R.string.confirm),
                    style = Theme.stylebook.captionS1.semiBold,
                    color = originalTextColor
                )
            }
        },
        dismissButton = {
            if (onDismissRequest != null) {
                TextButton(onClick = onDismissRequest) {
                    Text(
                        text = stringResource(id = R.string.cancel),
                        style = Theme.stylebook.captionS1.medium(),
                        color = Theme.colors.secondaryText
                    )
                }
            }
        },
        icon = {
            header.takeIf {
                it.isNotEmpty()
            }?.let {
                Text(text = it, style = Theme.stylebook.bodyL1.semiBold)
            }
        },
        text = {
            Text(
                text = body, style = Theme.stylebook.captionS1.medium(),
                textAlign = TextAlign.Center
            )
        },
        shape = Theme.shapes.rounded16,
        containerColor = Theme.colors.background,
        textContentColor = originalTextColor,
    )
}

/**
 * Draws a fixed target band near the edge, a thin marker for percentage, an outer outline, a
 * filled disc and an inner outline, in that order.
 */
@Composable
fun CustomCircularProgressBar(
    modifier: Modifier = Modifier,
    percentage: Float,
    targetRange: Pair<Float, Float> = Pair(30f, 60f),
    circleColor: Color,
    arcColor: Color,
) {
// Apply the stroke using DrawStyle parameter
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .padding(1.dp)
    ) {
        // The marker's on-screen angle is progressAngle minus angle, which equals -360 ×
        // percentage. For 0.25 this gives 90 − 180 = −90, so the marker sits at twelve o'clock and
        // moves counter-clockwise from three o'clock as the value grows.
        val progressAngle = 360 * percentage
        val angle =
            360 * percentage * 2

        // The band thickness scales with the canvas, e.g. a 100 px width gives 7 px.
        val strokeWidth = size.width * 0.07f

        // Draw the outer range arc
        rotate(degrees = -90f) {
            // After the −90° rotation, 0° points to twelve o'clock, so the default 30 to 60 range
            // covers 30° to 60° clockwise from the top. Insetting by half the stroke keeps the
            // stroke inside the bounds, and size here is the inset size.
            inset(strokeWidth / 2, strokeWidth / 2) {
                // The gradient runs green0, green100, green0 around the point (width / 1.5,
                // height) of the inset, rotated area.
                drawArc(
                    brush = Brush.radialGradient(
                        listOf(
                            green0,
                            green100,
                            green0,
                        ),

                        center = Offset(size.width / 1.5f, size.height)

                    ),
                    startAngle = targetRange.first,
                    sweepAngle = targetRange.second - targetRange.first,
                    useCenter = false,
                    size = Size(size.width, size.height),
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Butt)
                )
            }
        }
        // Draws no marker at zero.
        if (progressAngle != 0f) {
            // Progress marker
            inset(strokeWidth / 7.5f, strokeWidth / 7.5f) {
                // The small inset, e.g. 7 / 7.5 ≈ 0.93 px at a 100 px width, places the marker
                // just inside the outer outline.
                rotate(degrees = -angle) {
                    // A 1° sweep with useCenter outlines a thin wedge from the center out to the
                    // edge. The disc drawn later covers its inner part, so only the piece over the
                    // band stays visible.
                    drawArc(
                        color = arcColor,
                        startAngle = progressAngle,
                        sweepAngle = 1f,
                        useCenter = true,
                        size = Size(size.width, size.height),
                        style = Stroke(width = 5f, cap = StrokeCap.Butt)
                    )
                }
            }
        }
        // Draw the outer border
        drawArc(
            color = arcColor,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            size = Size(size.width, size.height),
            style = Stroke(width = 1.dp.toPx(), cap = StrokeCap.Butt)
        )


        // Painted after the marker to hide its inner part. The radius is (width − 2 × stroke) / 2,
        // e.g. (100 − 14) / 2 = 43 px.
        drawCircle(
            color = circleColor,
            radius = (size.width - strokeWidth * 2f) / 2,
            center = size.center,
            style = Fill
        )

        // Outlines the disc edge, which is the inner boundary of the band.
        drawArc(
            color = arcColor,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = Offset(strokeWidth, strokeWidth),
            size = Size(
                size.width - strokeWidth * 2f,
                size.height - strokeWidth * 2f
            ),
            style = Stroke(width = 1.dp.toPx(), cap = StrokeCap.Butt)
        )

    }
}

/**
 * Draws a progress arc between two 1 dp outlines, with the arc's stroke taken as the fraction
 * padding of the width.
 */
@Composable
fun CustomSmallCircleProgressBar(
    modifier: Modifier = Modifier,
    progress: Float,
    padding: Float,
    circleColor: Color,
    arcColor: Color,
) {
    val density = LocalDensity.current

    // Apply the stroke using DrawStyle parameter
    Canvas(
        modifier = modifier
            .aspectRatio(1f)
            .fillMaxSize()
            .padding(1.dp)
    ) {

        // Skips drawing when the canvas reports a negative dimension.
        if (size.width < 0 || size.height < 0) return@Canvas
        // For example, a 40 px width and padding 0.1 give a 4 px stroke.
        val strokeWidth = size.width * padding
        // No rotation is applied, so the arc starts at three o'clock and runs clockwise; progress
        // 0.5 sweeps 180°.
        val sweepAngle =
            360 * progress
        // Draw outer arc
        inset(strokeWidth / 2, strokeWidth / 2) {
            // Round caps add half the stroke width past each end of the sweep.
            drawArc(
                color = circleColor,
                startAngle = 0f,
                sweepAngle = sweepAngle,
                useCenter = false,
                size = size,
                style = Stroke(width = with(density) { strokeWidth.toDp().toPx() }, cap = StrokeCap.Round)
            )
        }

        // The outer outline follows the full canvas bounds.
        drawArc(
            color = arcColor,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            size = size,
            style = Stroke(width = 1.dp.toPx(), cap = StrokeCap.Butt)
        )

        // The inner outline is inset by one full stroke on each side, so the two outlines frame
        // the progress arc's band.
        drawArc(
            color = arcColor,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            size = Size(
                size.width - strokeWidth * 2f,
                size.height - strokeWidth * 2f
            ),
            topLeft = Offset(x = strokeWidth, y = strokeWidth),
            style = Stroke(width = 1.dp.toPx(), cap = StrokeCap.Butt)
        )
    }

}

/**
 * Fills the window, keeps content clear of the system bars and paints the background color
 * resource behind it.
 */
@Composable
fun DefaultActivitySurface(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        color = colorResource(id = R.color.backgroundColor)
    ) { content() }
}
