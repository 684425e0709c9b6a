package com.miletor.basketball.redesign.utils

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A wheel-like picker: the value between two dividers with its neighbours above and below. A
 * vertical drag of one row's height, or a tap on a neighbour, moves one step; the value never
 * leaves range. The caller holds the value and gets each change through onValueChange.
 */
@Composable
fun NumberPicker(
    value: Int,
    range: IntRange,
    dividersColor: Color,
    textStyle: TextStyle,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val rowHeight = 40.dp
    val rowHeightPx = with(LocalDensity.current) { rowHeight.toPx() }
    val currentValue by rememberUpdatedState(value)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val dragged = remember { mutableFloatStateOf(0f) }

    fun step(by: Int) {
        val next = (currentValue + by).coerceIn(range.first, range.last)
        if (next != currentValue) currentOnValueChange(next)
    }

    Column(
        modifier = modifier
            .width(120.dp)
            .draggable(
                orientation = Orientation.Vertical,
                state = rememberDraggableState { delta ->
                    // Dragging down shows smaller numbers, as on a wheel.
                    dragged.floatValue += delta
                    if (dragged.floatValue >= rowHeightPx) {
                        dragged.floatValue = 0f
                        step(-1)
                    } else if (dragged.floatValue <= -rowHeightPx) {
                        dragged.floatValue = 0f
                        step(1)
                    }
                },
                onDragStopped = { dragged.floatValue = 0f }
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PickerRow(value - 1, range, textStyle, rowHeight, Modifier.alpha(0.4f).clickable { step(-1) })
        Divider(color = dividersColor)
        PickerRow(value, range, textStyle, rowHeight, Modifier)
        Divider(color = dividersColor)
        PickerRow(value + 1, range, textStyle, rowHeight, Modifier.alpha(0.4f).clickable { step(1) })
    }
}

/** One row; a number outside range leaves the row empty. */
@Composable
private fun PickerRow(number: Int, range: IntRange, textStyle: TextStyle, height: Dp, modifier: Modifier) {
    Box(modifier = modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
        if (number in range) Text(text = number.toString(), style = textStyle)
    }
}
