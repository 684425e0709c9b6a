/*
 * Suspends while detecting taps in this pointer scope, calling onTouch for each completed tap.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectTapTouch(onTouch: () -> Unit) = detectTapGestures(
    onTap = { onTouch() }
)
