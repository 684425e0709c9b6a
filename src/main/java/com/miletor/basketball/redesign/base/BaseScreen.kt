/*
 * Shared Compose building blocks for screens: a single-string auto-resizing text, a toolbar with a
 * back arrow, and a rounded linear progress bar. The text overload wraps its arguments in
 * one-element lists and hands them to the list-based AutoResizeText. BackToolbar passes a back
 * button as the leading content of Toolbar. The progress bar draws on a Canvas in two passes, a
 * full-width track and then the filled part from 0 to the progress fraction, and both passes go
 * through one helper that handles right-to-left layouts.
 */
package com.miletor.basketball.redesign.base

import android.app.Activity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.progressSemantics
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import com.miletor.basketball.redesign.utils.FontSizes

// Single-text overload: wraps the values in lists and delegates to the list-based AutoResizeText.
@Composable
fun AutoResizeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: FontSizes.DynamicFontSize,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current
) {
    // Null style arguments stay null rather than becoming a list holding null, so the list
    // overload receives no value for them.
    AutoResizeText(
        listOf(text),
        modifier,
        listOf(color),
        listOf(fontSize),
        fontStyle?.let { listOf(it) },
        fontWeight?.let { listOf(it) },
        fontFamily?.let { listOf(it) },
        letterSpacing,
        textDecoration,
        textAlign,
        lineHeight,
        overflow,
        softWrap,
        maxLines,
        style
    )
}

@Composable
fun BackToolbar(
    title: String, description: String? = null,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
    onBackPressed: (() -> Unit)? = null
) {
    // Read during composition because the click lambda runs later, outside composable scope, where
    // these locals cannot be read.
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    Toolbar(
        title,
        description,
        {
            // The keyboard is hidden before navigating back; if no callback is given and the
            // context is not an Activity, the click only hides the keyboard.
            IconButton(
                onClick = {
                    keyboardController?.hide()
                    if (onBackPressed != null) onBackPressed() else (context as? Activity)?.onBackPressed()
                }
            ) {
                Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
            }
            // The number is converted from pixels to dp, so the gap is 18.75 physical pixels on
            // every screen density.
            Spacer(modifier = Modifier.width(with(LocalDensity.current) { 18.75f.toDp() }))
        },
        trailingContent
    )
}

/**
 * Progress is a fraction; 0.5 fills half the width. The default height equals
 * ProgressIndicatorDefaults.StrokeWidth, which also sets the line thickness.
 */
@Composable
fun LinearRoundedProgressIndicator(
    progress: Float,
    modifier: Modifier = Modifier.size(
        240.dp, ProgressIndicatorDefaults.StrokeWidth
    ),
    color: Color = MaterialTheme.colors.primary,
    backgroundColor: Color = color.copy(
        0.24f
    )
) {
    // progressSemantics exposes the value to accessibility services, and focusable lets them move
    // focus onto the bar.
    Canvas(
        modifier = modifier.progressSemantics(
            progress
        ).focusable()
    ) {
        // the indicator is as thick as the canvas is tall
        val strokeWidth = size.height
        // The track must be drawn before the filled part so the progress line paints on top of it.
        drawRoundedLinearIndicatorBackground(
            backgroundColor, strokeWidth
        )
        drawRoundedLinearIndicator(
            0f,
            progress,
            color,
            strokeWidth
        )
    }
}

// Draws a rounded line across the vertical middle between the given width fractions, mirrored for RTL.
private fun DrawScope.drawRoundedLinearIndicator(
    startFraction: Float,
    endFraction: Float,
    color: Color,
    strokeWidth: Float
) {
    val width = size.width
    val yOffset = size.height / 2
    val isLtr = layoutDirection == LayoutDirection.Ltr
    // In RTL the fractions are mirrored. With width 200 and progress 0.3, LTR draws from 0 to 60,
    // while RTL draws from 140 to 200, so the fill grows from the right edge.
    val barStart = (if (isLtr) startFraction else 1.0F - endFraction) * width
    val barEnd = (if (isLtr) endFraction else 1.0F - startFraction) * width
    // Round caps extend each end by half the stroke width, so the ends of the bar reach past
    // barStart and barEnd.
    drawLine(
        color,
        Offset(barStart, yOffset),
        Offset(barEnd, yOffset),
        strokeWidth,
        StrokeCap.Round
    )
}

private fun DrawScope.drawRoundedLinearIndicatorBackground(
    color: Color,
    strokeWidth: Float
) {
    // The track covers fractions 0 to 1, so it spans the whole canvas width in either direction.
    drawRoundedLinearIndicator(0f, 1f, color, strokeWidth)
}
