/*
 * Provides shared Compose UI pieces: a modifier that draws a fading scrollbar over a lazy list,
 * slider and text field color sets built from app color resources, and a screen layout with the
 * activity's bottom bar. The scrollbar reads the LazyListState while drawing to size and place its
 * knob. An animated alpha, driven by isScrollInProgress, controls how visible the bar is. The
 * remaining functions read resources or LocalContext, so they must be called from composition.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.Scaffold
import androidx.compose.material.SliderDefaults
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.miletor.basketball.MainActivity
import com.miletor.basketball.R
import com.miletor.basketball.redesign.utils.AppHelper

// Draws a track and a knob over the content that follow the scroll position of the given state
// and fade in while scrolling and out after it stops.
@Composable
fun Modifier.scrollbar(
    state: LazyListState,
    horizontal: Boolean,
    alignEnd: Boolean = true,
    thickness: Dp = 4.dp,
    fixedKnobRatio: Float? = null,
    knobCornerRadius: Dp = 4.dp,
    trackCornerRadius: Dp = 2.dp,
    knobColor: Color = Color.Black,
    trackColor: Color = Color.Transparent,
    padding: Dp = 0.dp,
    visibleAlpha: Float = 1f,
    hiddenAlpha: Float = 0f,
    fadeInDuration: Int = 150,
    fadeOutDuration: Int = 500,
    fadeOutDelay: Int = 1_000,
): Modifier {
    // Each check throws IllegalStateException when its condition fails. The checks run on every
    // recomposition, so a bad argument fails during composition rather than while drawing.
    check(thickness > 0.dp) {
        "Thickness must be a positive integer."
    }
    // A ratio of 0.1 gives a knob one tenth of the track length, whatever the list length. Keeping
    // it below 1 leaves room for the knob to move.
    check(fixedKnobRatio == null || fixedKnobRatio < 1) {
        "A fixed knob ratio must be smaller than 1."
    }
    check(knobCornerRadius >= 0.dp) {
        "Knob corner radius must be greater than or equal to 0."
    }

    check(trackCornerRadius >= 0.dp) {
        "Track corner radius must be greater than or equal to 0."
    }

    // Keeping hidden at or below visible means starting a scroll raises the alpha and stopping a
    // scroll lowers it.
    check(hiddenAlpha <= visibleAlpha) {
        "Hidden alpha cannot be greater than visible alpha."
    }
    check(fadeInDuration >= 0) {
        "Fade in animation duration must be greater than or equal to 0."
    }
    check(fadeOutDuration >= 0) {
        "Fade out animation duration must be greater than or equal to 0."
    }
    check(fadeOutDelay >= 0) {
        "Fade out animation delay must be greater than or equal to 0."
    }

    // When state.isScrollInProgress is true, the bar fades in right away over fadeInDuration. Otherwise it waits
    // fadeOutDelay, then fades over fadeOutDuration. With the defaults it stays for 1000 ms, then
    // fades out over 500 ms.
    val targetAlpha = if (state.isScrollInProgress) visibleAlpha else hiddenAlpha
    val duration = if (state.isScrollInProgress) fadeInDuration else fadeOutDuration
    val delay = if (state.isScrollInProgress) 0 else fadeOutDelay

    // Whenever targetAlpha changes, animateFloatAsState restarts from its current value using the
    // spec from that composition. A scroll that resumes during the fade-out delay therefore
    // cancels the pending fade and animates back up at once.
    val alpha = animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = tween(
            durationMillis = duration,
            delayMillis = delay
        ),
    )

    // The lambda is rebuilt only when a key changes. The alpha State object keeps its identity, so
    // changes in its value do not rebuild the lambda. Reading alpha.value and the list state
    // inside the lambda means those reads happen at draw time, and a change to them triggers a
    // redraw.
    val drawer: (ContentDrawScope) -> Unit = remember(
        state,
        alpha,
        horizontal,
        padding,
        fixedKnobRatio,
        alignEnd,
        thickness,
        trackCornerRadius,
        trackColor,
        knobCornerRadius,
        knobColor
    ) {
        { scope: ContentDrawScope ->
            with(scope) {
                // Content is drawn first, so the track and knob are painted over the list.
                drawContent()

                // Nothing is drawn when state.layoutInfo.visibleItemsInfo is empty. Otherwise drawing
                // continues while state.isScrollInProgress is true or alpha is still above 0, so
                // the fade-out can finish.
                state.layoutInfo
                    .visibleItemsInfo
                    .firstOrNull()
                    ?.let { itemInfo ->
                        if (state.isScrollInProgress || alpha.value > 0f) {
                            // This is the length along the scroll axis with padding removed at
                            // both ends. For example, a height of 1020 px with 10 px of padding
                            // gives 1000 px.
                            val availableScrollbarSize =
                                (if (horizontal) size.width else size.height) - padding.toPx() * 2
                            // itemInfo.size is the first visible item's size in pixels along the
                            // scroll axis. The flat values below are therefore pixel distances,
                            // estimated as if every item had that same size.
                            val viewportItemCount = itemInfo.size
                            val totalItemCount = state.layoutInfo.totalItemsCount
                            // Flattens the position into sub-steps of viewportItemCount per item.
                            // With firstVisibleItemIndex = 3, firstVisibleItemScrollOffset = 1 and 2 per item,
                            // the index is 7.
                            val flatItemIndex = (state.firstVisibleItemIndex * viewportItemCount) + state.firstVisibleItemScrollOffset
                            // This is the estimated total content length. For example, 20 items of
                            // 100 px each give 2000 px.
                            val flatItemCount = totalItemCount * viewportItemCount

                            // Without a fixed ratio, the knob length is the available length
                            // scaled by the available-to-content ratio. With 1000 px available and
                            // 2000 px of content, the knob is 1000 * 1000 / 2000 = 500 px. With a
                            // fixed ratio of 0.1, it is 100 px instead.
                            val scrollbarSize = fixedKnobRatio?.times(availableScrollbarSize)
                                ?: ((availableScrollbarSize * availableScrollbarSize) / flatItemCount)
                            // With 1000 px available, 10 items and 2 per item, flatItemCount is
                            // 20, so the offset is 1000 / 20 * 7 = 350 px. A fixed-size knob is
                            // kept inside the track.
                            val scrollbarOffset = (availableScrollbarSize / flatItemCount * flatItemIndex.toFloat()).let {
                                // With a 0.1 ratio on 1000 px, the offset is capped at 900 px, so
                                // the knob's far end never passes the track end. A proportional
                                // knob is not capped.
                                if (fixedKnobRatio != null) it.coerceAtMost(availableScrollbarSize - scrollbarSize) else it
                            }

                            // alignEnd puts the bar on the bottom edge for a horizontal bar or the
                            // right edge for a vertical one; otherwise it goes on the top or left
                            // edge. Padding shifts the knob only along the scroll axis. The
                            // cross-axis position is the edge minus the thickness.
                            val scrollbarTopLeft = when {
                                horizontal && alignEnd -> Offset(
                                    x = scrollbarOffset + padding.toPx(),
                                    y = size.height - thickness.toPx()
                                )

                                horizontal && !alignEnd -> Offset(
                                    x = scrollbarOffset + padding.toPx(),
                                    y = 0f
                                )

                                alignEnd -> Offset(
                                    x = size.width - thickness.toPx(),
                                    y = scrollbarOffset + padding.toPx()
                                )

                                else -> Offset(
                                    x = 0f,
                                    y = scrollbarOffset + padding.toPx()
                                )
                            }

                            // The track uses the same cross-axis position as the knob. Along the
                            // axis it always starts at the padding instead of at the scroll
                            // offset.
                            val trackTopLeft = when {
                                horizontal && alignEnd -> Offset(
                                    x = padding.toPx(),
                                    y = size.height - thickness.toPx(),
                                )

                                horizontal && !alignEnd -> Offset(
                                    x = padding.toPx(),
                                    y = 0f,
                                )

                                alignEnd -> Offset(
                                    x = size.width - thickness.toPx(),
                                    y = padding.toPx(),
                                )

                                else -> Offset(
                                    x = 0f,
                                    y = padding.toPx(),
                                )
                            }
                            // The track's length along the axis equals availableScrollbarSize, so
                            // a proportional knob at the end of the list lines up with the end of
                            // the track.
                            val trackSize = when {
                                horizontal -> {
                                    Size(
                                        size.width - padding.toPx() * 2,
                                        thickness.toPx()
                                    )
                                }

                                else -> {
                                    Size(
                                        thickness.toPx(),
                                        size.height - padding.toPx() * 2
                                    )
                                }
                            }

                            //Draw track
                            drawRoundRect(
                                color = trackColor,
                                cornerRadius = CornerRadius(
                                    x = trackCornerRadius.toPx(),
                                    y = trackCornerRadius.toPx(),
                                ),
                                topLeft = trackTopLeft,
                                size = trackSize,
                                alpha = alpha.value
                            )

                            // The knob is drawn after the track so it paints over it. Both
                            // rectangles use the same animated alpha, so they fade together.
                            val knobSize = when {
                                horizontal -> Size(scrollbarSize, thickness.toPx())
                                else -> Size(thickness.toPx(), scrollbarSize)
                            }
                            //Draw knob
                            drawRoundRect(
                                color = knobColor,
                                cornerRadius = CornerRadius(
                                    x = knobCornerRadius.toPx(),
                                    y = knobCornerRadius.toPx(),
                                ),
                                topLeft = scrollbarTopLeft,
                                size = knobSize,
                                alpha = alpha.value
                            )
                        }
                    }
            }
        }
    }
    // The drawing is appended to the receiver modifier chain. The bar takes no layout space and
    // draws inside the bounds of whatever it modifies.
    return drawWithContent(drawer)
}

/**
 * Only the thumb and the active and inactive track colors are set. Every other slider color keeps
 * its SliderDefaults value.
 */
@Composable
fun sliderColors() = SliderDefaults.colors(
    thumbColor = colorResource(R.color.alwaysWhite),
    activeTrackColor = colorResource(R.color.textColor),
    inactiveTrackColor = colorResource(R.color.mediumGray)
)

/**
 * Every disabled color reuses its enabled resource at 0.56 alpha. The error colors come from
 * Color.Red rather than a resource.
 */
@Composable
fun textFieldColors() = TextFieldDefaults.textFieldColors(
    textColor = colorResource(R.color.textColor),
    disabledTextColor = colorResource(R.color.textColor).let { initial ->
        initial.copy(
            alpha = 0.56f
        )
    },
    backgroundColor = colorResource(R.color.backgroundColor),
    focusedIndicatorColor = colorResource(R.color.textColor),
    unfocusedIndicatorColor = colorResource(R.color.textColor),
    disabledIndicatorColor = colorResource(R.color.textColor).let {
        it.copy(
            alpha = .56f
        )
    },
    errorIndicatorColor = Color.Red,
    focusedLabelColor = colorResource(R.color.textColor),
    unfocusedLabelColor = colorResource(R.color.lightBlack),
    disabledLabelColor = colorResource(R.color.textColor).let {
        it.copy(
            alpha = .56f
        )
    },
    errorLabelColor = Color.Red,
    cursorColor = colorResource(R.color.textColor),
    placeholderColor = colorResource(R.color.lightBlack),
    disabledPlaceholderColor = colorResource(R.color.lightBlack).let {
        it.copy(
            alpha = .56f
        )
    },
)

//region Reusable Screen Types

@Composable
fun BottomNavigationScreen(
    toolbar: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The context is read from the composition in which this screen is placed.
    val context = LocalContext.current
    // The cast to MainActivity throws a ClassCastException if the activity obtained from the
    // context is of another type. The screen must therefore be hosted by MainActivity.
    val activity = AppHelper.getActivity(context) as MainActivity
    // The Scaffold's bottom bar slot renders MainActivity.BottomBar, and the same background color
    // is used for both the Scaffold and the inner column.
    Scaffold(
        bottomBar = {
            activity
                .BottomBar()
        },
        backgroundColor = colorResource(R.color.backgroundColor),
        content = { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.backgroundColor))
                    .padding(bottom = innerPadding.calculateBottomPadding()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The toolbar is placed first and the content second, within the same ColumnScope,
                // so the content stacks under the toolbar from the top start corner. Only the
                // bottom inner padding is applied, which keeps both clear of the bottom bar.
                toolbar()
                content(this)
            }
        })
}
