/*
 * Compose cards that show a session statistic as a large value and a smaller value on top, with a
 * title below. SessionStatisticCard holds the shared layout and takes two optional slots for the
 * top-right and bottom-right corners. InSessionStatisticCard and SessionSummaryStatisticCard only
 * fill those slots, while SessionStatisticCard2 repeats the layout inline with fixed colors.
 * RotatingSessionSummaryStatisticCard picks one entry from parallel lists by a caller-held index
 * and advances that index on each click. Trend draws a direction arrow and its text inside the
 * summary card's top-right slot.
 */
package com.miletor.basketball.redesign.ui.components

import androidx.annotation.ColorRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.AutoResizeText
import com.miletor.basketball.redesign.utils.FontSizes

/**
 * Adapts the shared card for in-session use. The top-right slot gets either a resize icon or a
 * blank of the same size. The bottom-right slot shows an optional three-part secondary value.
 */
@Composable
fun InSessionStatisticCard(
    modifier: Modifier,
    title: String? = null,
    valueLarge: String,
    valueSmall: String = "",
    secondaryValuePrefix: String = "",
    secondaryValue: String? = null,
    secondaryValuePostfix: String? = null,
    hasResize: Boolean = false,
    invertColors: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // Picks the same color resource that SessionStatisticCard picks from invertColors, so the
    // tinted icon and the secondary texts match the card's own text color.
    val textColor = colorResource(if (invertColors) R.color.textColorInverse else R.color.textColor)
    SessionStatisticCard(
        modifier = modifier,
        title = title,
        valueLarge = valueLarge,
        valueSmall = valueSmall,
        topRightContent = {
            if (hasResize) {
                // A 5 dp gap and then the 15 dp icon. The weight spacer in SessionStatisticCard
                // already pushes this slot to the right edge of the top row.
                Spacer(modifier = Modifier.width(5.dp))
                Image(
                    painter = painterResource(R.drawable.ic_resize),
                    contentDescription = "resize",
                    modifier = Modifier.size(15.dp),
                    colorFilter = ColorFilter.tint(textColor)
                )
            } else {
                // Reserves the icon's 15 dp square so cards with and without the resize icon keep
                // the same top-right footprint.
                Spacer(modifier = Modifier.size(15.dp))
            }
        },
        bottomRightContent = {
            if (secondaryValue != null) {
                Spacer(Modifier.width(3.dp))
                // secondaryValuePostfix must be non-null whenever secondaryValue is set, or the !!
                // throws. The prefix defaults to an empty string, so a bare value still yields
                // three entries.
                val values = listOf(secondaryValuePrefix, secondaryValue, secondaryValuePostfix!!)
                // The lists passed here are parallel, with one entry per text. Colors and sizes
                // are mapped from values so they always match its length of three. The middle
                // entry, the value itself, uses the medium font while the prefix and postfix use
                // the regular one.
                AutoResizeText(
                    texts = values,
                    colors = values.map { textColor },
                    fontSizes = values.map { FontSizes.sessionStatCardDesc },
                    fontFamilies = listOf(
                        FontFamily(Font(R.font.arco_pro_regular)),
                        FontFamily(Font(R.font.arco_pro_medium)),
                        FontFamily(Font(R.font.arco_pro_regular)),
                    ),
                    maxLines = 1
                )
            }
        },
        invertColors = invertColors,
        onClick = onClick,
    )
}

/**
 * Shows one statistic out of several. Every list must have an entry at each index from 0 to
 * titles.size - 1, or the lookups throw. The index lives in caller-owned MutableState, so it
 * survives recomposition of this card, and writing it recomposes whatever reads it.
 */
@Composable
fun RotatingSessionSummaryStatisticCard(
    modifier: Modifier,
    titles: List<String>,
    valuesLarge: List<String>,
    valuesSmall: List<String>,
    showTrend: Boolean,
    trendValues: List<String?>,
    trendDirections: List<SessionSummaryStatisticTrendDirection>,
    trendColors: List<Int>,
    toggleIndex: MutableState<Int>,
) {
    // onClick is always passed here, so the summary card is always clickable and always shows its
    // switch icon.
    SessionSummaryStatisticCard(
        modifier = modifier,
        title = titles[toggleIndex.value],
        valueLarge = valuesLarge[toggleIndex.value],
        valueSmall = valuesSmall[toggleIndex.value],
        showTrend = showTrend,
        trendValue = trendValues[toggleIndex.value],
        trendDirection = trendDirections[toggleIndex.value],
        trendColor = trendColors[toggleIndex.value],
        onClick = {
            if (toggleIndex.value == titles.size - 1) {
                // Clicks cycle through the entries and wrap around. With three titles the index
                // goes 0, 1, 2, then back to 0. With one title it stays at 0.
                toggleIndex.value = 0
            } else {
                toggleIndex.value++
            }
        }
    )
}

/**
 * Shared layout: a padded column whose SpaceBetween arrangement pins the value row to the top and
 * the title row to the bottom of whatever height the modifier gives. invertColors swaps the text
 * color and the card color together.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SessionStatisticCard(
    modifier: Modifier,
    title: String? = null,
    valueLarge: String,
    valueSmall: String,
    topRightContent: @Composable (() -> Unit)? = null,
    bottomRightContent: @Composable (() -> Unit)? = null,
    invertColors: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    val textColor = colorResource(id = if (invertColors) R.color.textColorInverse else R.color.textColor)
    val cardColor = colorResource(id = if (invertColors) R.color.cardColorInverse else R.color.cardColor)
    // The material Card takes a non-null onClick, so an empty lambda is passed when there is no
    // handler. enabled is false in that case, so the card does not react to touches.
    Card(
        onClick = onClick ?: {},
        modifier = modifier,
        enabled = onClick != null,
        shape = RoundedCornerShape(6.dp),
        backgroundColor = cardColor,
        elevation = 0.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(15.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // TOP
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Both values go into one Text as styled spans, so the 40 sp small part follows
                // the 56 sp large part directly on the same line.
                Text(
                    text = buildAnnotatedString {
                        withStyle(
                            style = SpanStyle(
                                color = textColor,
                                fontFamily = FontFamily(Font(R.font.beni_regular)),
                                fontSize = 56.sp,
                            )
                        ) {
                            append(valueLarge)
                        }
                        withStyle(
                            style = SpanStyle(
                                color = textColor,
                                fontFamily = FontFamily(Font(R.font.beni_regular)),
                                fontSize = 40.sp,
                            )
                        ) {
                            append(valueSmall)
                        }
                    },
                )
                // Takes all leftover width, which pushes topRightContent to the right edge. When
                // the slot is null, nothing is drawn after this spacer.
                Spacer(modifier = Modifier.weight(1f))
                topRightContent?.invoke()
            }
            // BOTTOM
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                // weight with fill = false lets the title use at most the width left after
                // bottomRightContent is measured, without stretching the title to fill that width.
                if (title != null) {
                    AutoResizeText(
                        modifier = Modifier.weight(1f, fill = false),
                        text = title,
                        color = textColor,
                        fontSize = FontSizes.sessionStatCardDesc,
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                        textAlign = TextAlign.End,
                        maxLines = 1
                    )
                } else {
                    // Keeps the height of a title line when there is no title
                    val fallbackDp = with(LocalDensity.current) {
                        // Reads the LiveData font size's current value and converts sp to dp with
                        // the screen density. The !! requires the LiveData to already hold a value
                        // on first composition.
                        FontSizes.sessionStatCardDesc.observeAsState().value!!.toDp()
                    }
                    Spacer(modifier = Modifier
                        .height(fallbackDp)
                        .weight(1f, fill = false)
                    )
                }
                // Placed after the title, so it sits at the right end of the bottom row.
                bottomRightContent?.invoke()
            }
        }
    }
}

/**
 * Same layout as SessionStatisticCard, written out in full without slots or color inversion.
 * Colors come from the fixed non-inverted resources, and the resize icon and secondary value are
 * built in as in InSessionStatisticCard.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SessionStatisticCard2(
    modifier: Modifier,
    title: String? = null,
    valueLarge: String,
    valueSmall: String,
    secondaryValuePrefix: String = "",
    secondaryValue: String? = null,
    secondaryValuePostfix: String? = null,
    hasResize: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    val cardColor = colorResource(id = R.color.cardColor)
    Card(
        onClick = onClick ?: {},
        modifier = modifier,
        enabled = onClick != null,
        shape = RoundedCornerShape(6.dp),
        backgroundColor = cardColor,
        elevation = 0.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(15.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // TOP
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = buildAnnotatedString {
                        withStyle(
                            style = SpanStyle(
                                color = colorResource(R.color.textColor),
                                fontFamily = FontFamily(Font(R.font.beni_regular)),
                                fontSize = 56.sp,
                            )
                        ) {
                            append(valueLarge)
                        }
                        withStyle(
                            style = SpanStyle(
                                color = colorResource(R.color.textColor),
                                fontFamily = FontFamily(Font(R.font.beni_regular)),
                                fontSize = 40.sp,
                            )
                        ) {
                            append(valueSmall)
                        }
                    },
                )
                // There is no weight spacer in this top row, so the icon reaches the right edge
                // only through the row's SpaceBetween arrangement.
                if (hasResize) {
                    Spacer(modifier = Modifier.width(5.dp))
                    Image(
                        painter = painterResource(R.drawable.ic_resize),
                        contentDescription = "resize",
                        modifier = Modifier.size(15.dp),
                        colorFilter = ColorFilter.tint(colorResource(R.color.textColor))
                    )
                } else {
                    Spacer(modifier = Modifier.size(15.dp))
                }
            }
            // BOTTOM
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                if (title != null) {
                    AutoResizeText(
                        modifier = Modifier.weight(1f, fill = false),
                        text = title,
                        color = colorResource(R.color.textColor),
                        fontSize = FontSizes.sessionStatCardDesc,
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                        textAlign = TextAlign.End,
                        maxLines = 1
                    )
                } else {
                    // Keeps the height of a title line when there is no title
                    val fallbackDp = with(LocalDensity.current) {
                        FontSizes.sessionStatCardDesc.observeAsState().value!!.toDp()
                    }
                    Spacer(modifier = Modifier
                        .height(fallbackDp)
                        .weight(1f, fill = false)
                    )
                }
                if (secondaryValue != null) {
                    Spacer(Modifier.width(3.dp))
                    // Same precondition as in InSessionStatisticCard: a set secondaryValue needs a
                    // non-null postfix, or the !! throws.
                    val values = listOf(secondaryValuePrefix, secondaryValue, secondaryValuePostfix!!)
                    AutoResizeText(
                        texts = values,
                        colors = values.map { colorResource(R.color.textColor) },
                        fontSizes = values.map { FontSizes.sessionStatCardDesc },
                        fontFamilies = listOf(
                            FontFamily(Font(R.font.arco_pro_regular)),
                            FontFamily(Font(R.font.arco_pro_medium)),
                            FontFamily(Font(R.font.arco_pro_regular)),
                        ),
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Summary variant of the shared card. The trend fills the top-right slot only when showTrend is
 * true; otherwise null is passed and that corner stays empty. The bottom-right slot shows whether
 * the card can be clicked.
 */
@Composable
fun SessionSummaryStatisticCard(
    modifier: Modifier,
    title: String,
    valueLarge: String,
    valueSmall: String,
    showTrend: Boolean,
    trendValue: String? = null,
    trendDirection: SessionSummaryStatisticTrendDirection,
    trendColor: Int,
    onClick: (() -> Unit)? = null
) {
    SessionStatisticCard(
        modifier = modifier,
        title = title,
        valueLarge = valueLarge,
        valueSmall = valueSmall,
        topRightContent = if (showTrend) {
            {
                // Trend emits its Text and Icon straight into the top Row of SessionStatisticCard,
                // so they line up side by side after the weight spacer.
                Trend(
                    value = trendValue,
                    change = trendDirection,
                    colorId = trendColor
                )
            }
        } else null,
        bottomRightContent = {
            if (onClick != null) {
                Image(
                    painter = painterResource(R.drawable.ic_switch),
                    contentDescription = "Switch",
                    modifier = Modifier.size(10.dp)
                )
            } else {
                // A blank of the icon's 10 dp size keeps the bottom row laid out the same for
                // cards without a click handler.
                Spacer(Modifier.size(10.dp))
            }
        },
        onClick = onClick
    )
}

/**
 * Maps the direction to an arrow drawable. colorId is a color resource id used for both the text
 * color and the arrow tint.
 */
@Composable
fun Trend(value: String?, change: SessionSummaryStatisticTrendDirection, @ColorRes colorId: Int) {
    val icon = when (change) {
        SessionSummaryStatisticTrendDirection.INCREASING -> R.drawable.ic_arrow_up
        SessionSummaryStatisticTrendDirection.DECREASING -> R.drawable.ic_arrow_down
        SessionSummaryStatisticTrendDirection.NONE -> null
    }
    // NONE always shows "-" and ignores value. INCREASING or DECREASING with a null value shows an
    // empty string beside the arrow.
    val text = if (change == SessionSummaryStatisticTrendDirection.NONE) "-" else value ?: ""
    Text(
        text = text,
        color = colorResource(id = colorId),
        fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
        fontSize = 14.sp,
    )
    // Only INCREASING and DECREASING get the 3 dp gap and the 15 dp arrow; NONE shows the dash
    // alone.
    if (icon != null) {
        Spacer(Modifier.width(3.dp))
        Icon(
            painter = painterResource(icon),
            contentDescription = "Trend",
            modifier = Modifier.size(15.dp),
            tint = colorResource(colorId)
        )
    }
}
