/*
 * Builds a pager-driven tab row whose tabs lay out their text and optional icon by hand.
 * CustomTabRow reads the current page from an accompanist PagerState and draws a thin indicator
 * that follows pager scrolling. It creates one CustomTab per title, and tapping a tab launches an
 * animated scroll in the caller's coroutine scope. CustomTab applies a centered subtitle2 style
 * and hands its slots to MyTabBaselineLayout. That layout measures text and icon, picks a 48dp or
 * 72dp height, and delegates placement to placeTextAndIcon or placeTextOrIcon.
 */
package com.miletor.basketball.redesign.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.PagerState
import com.google.accompanist.pager.pagerTabIndicatorOffset
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.AutoResizeText
import com.miletor.basketball.redesign.utils.FontSizes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val HorizontalTextPadding = 4.dp
private val SmallTabHeight = 48.dp
private val LargeTabHeight = 72.dp
/**
 * Gap between the text's last baseline and the indicator when an icon is also shown. The
 * single-line value is used when first and last baselines are equal, the double-line value
 * otherwise.
 */
private val SingleLineTextBaselineWithIcon = 14.dp
private val DoubleLineTextBaselineWithIcon = 6.dp
/**
 * Kept in sp so the gap between the icon's bottom and the text's first baseline scales with font
 * size; it is converted to px in placeTextAndIcon.
 */
private val IconDistanceFromBaseline = 20.sp
private val TextDistanceFromLeadingIcon = 8.dp


@Composable
fun CustomTab(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    text: @Composable (() -> Unit)? = null,
    icon: @Composable (() -> Unit)? = null,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    selectedContentColor: Color = LocalContentColor.current,
    unselectedContentColor: Color = selectedContentColor.copy(alpha = ContentAlpha.medium)
) {
    // Wraps the caller's text so it renders under a centered subtitle2 style; it stays null when
    // no text is given, which makes MyTabBaselineLayout skip the text slot entirely.
    val styledText = text?.let {
        @Composable {
            val style = MaterialTheme.typography.subtitle2.copy(textAlign = TextAlign.Center)
            ProvideTextStyle(value = style, content = it)
        }
    }

    // Arguments are positional, so they must stay in the order of Material Tab's parameters:
    // selected, onClick, modifier, enabled, interactionSource, then the two colors.
    Tab(selected, onClick, modifier, enabled, interactionSource, selectedContentColor, unselectedContentColor) {
        MyTabBaselineLayout(styledText, icon)
    }
}

@OptIn(ExperimentalPagerApi::class)
@Composable
fun CustomTabRow(
        pages: List<String>,
        pagerState: PagerState,
        coroutineScope: CoroutineScope
) {
    // Reading currentPage here makes the row recompose when the pager's page changes, so both
    // selectedTabIndex and each tab's selected flag follow the pager.
    val selectedTab = pagerState.currentPage
    val backgroundColor = colorResource(id = R.color.backgroundColor)
    val textColor = colorResource(id = R.color.textColor)

    // The indicator's offset comes from pagerTabIndicatorOffset, which tracks the pager's scroll
    // position rather than jumping with selectedTabIndex; the divider is replaced by
    // invisibleDivider.
    TabRow(
            selectedTabIndex = selectedTab,
            modifier = Modifier.padding(horizontal = 15.dp),
            backgroundColor = backgroundColor,
            contentColor = textColor,
            indicator = { tabPositions ->
                TabRowDefaults.Indicator(
                        Modifier.pagerTabIndicatorOffset(pagerState, tabPositions),
                        height = 1.dp,
                        color = colorResource(id = R.color.orange)

                )
            },
            divider = TabLayoutComposables.invisibleDivider
    ) {
        // A title's list index is used as its pager page index, so pages must be in the same order
        // as the pager's pages.
        pages.forEachIndexed { index, title ->
            CustomTab(
                    text = {
                        AutoResizeText(
                                text = title,
                                fontSize = FontSizes.leaderboardTabName,
                                fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                                maxLines = 1
                        )
                    },
                    selected = pagerState.currentPage == index,
                    onClick = {
                        coroutineScope.launch {
                            // animateScrollToPage suspends, so it runs in the supplied scope; each
                            // tap launches its own coroutine.
                            pagerState.animateScrollToPage(index)
                        }
                    }
            )
        }
    }
}

@Composable
private fun MyTabBaselineLayout(
    text: @Composable (() -> Unit)?,
    icon: @Composable (() -> Unit)?
) {
    Layout(
        content = {
            if (text != null) {
                // The "text" layoutId is how the measure block finds this child; the 4dp side
                // padding is included in its measured width and so in the tab width.
                Box(
                    Modifier
                        .layoutId("text")
                        .padding(horizontal = HorizontalTextPadding),
                    contentAlignment = Alignment.Center
                ) { text() }
            }
            if (icon != null) {
                Box(Modifier.layoutId("icon"), contentAlignment = Alignment.Center) { icon() }
            }
        }
    ) { measurables, constraints ->
        val textPlaceable =
            text?.let {
                // minHeight is reset to 0 so the text is measured at its natural height instead of
                // being stretched, which keeps its baselines relative to the real text. The icon
                // below gets the incoming constraints unchanged.
                measurables
                    .first { it.layoutId == "text" }
                    .measure(constraints.copy(minHeight = 0))
            }
        val iconPlaceable =
            icon?.let { measurables.first { it.layoutId == "icon" }.measure(constraints) }

        // Tab width is the wider of the text and the icon.
        val tabWidth = maxOf(textPlaceable?.width ?: 0, iconPlaceable?.width ?: 0)

        // If both text and icon are provided, tab height is LargeTabHeight, otherwise
        // SmallTabHeight.
        val tabHeight =
            if (textPlaceable != null && iconPlaceable != null) {
                // Both slots present gives the 72dp tall tab; a text-only or icon-only tab gets
                // 48dp.
                LargeTabHeight.roundToPx()
            } else {
                SmallTabHeight.roundToPx()
            }

        // The position of the first baseline of the text in the provided layout, measured
        // from the top. null if there is no text.
        val firstBaseline = textPlaceable?.get(FirstBaseline)
        // For single-line text this equals firstBaseline; placeTextAndIcon compares the two to
        // choose the baseline gap.
        val lastBaseline = textPlaceable?.get(LastBaseline)

        // With neither slot given, the width is 0 and the height is still 48dp, and nothing is
        // placed.
        layout(tabWidth, tabHeight) {
            if (textPlaceable != null && iconPlaceable != null) {
                // The !! unwraps below only unwrap the Int? that came from textPlaceable, which is
                // non-null in this branch.
                placeTextAndIcon(
                    this@layout,
                    this@Layout,
                    textPlaceable,
                    iconPlaceable,
                    tabWidth,
                    tabHeight,
                    firstBaseline!!,
                    lastBaseline!!
                )
            } else {
                if (textPlaceable != null) {
                    placeTextOrIcon(this@layout, textPlaceable, tabHeight)
                } else if (iconPlaceable != null) {
                    placeTextOrIcon(this@layout, iconPlaceable, tabHeight)
                }
            }
        }
    }
}

/**
 * Places the text and icon of a Tab when both are provided.
 *
 * @param textPlaceable the text of this [Tab]
 * @param iconPlaceable the icon of this [Tab]
 * @param tabWidth the width of this [Tab]
 * @param tabHeight the height of this [Tab]
 * @param firstBaseline the first (top) baseline of the [textPlaceable]
 * @param lastBaseline the last (bottom) baseline of the [textPlaceable]
 */
private fun placeTextAndIcon(
    placementScope: Placeable.PlacementScope,
    density: Density,
    textPlaceable: Placeable,
    iconPlaceable: Placeable,
    tabWidth: Int,
    tabHeight: Int,
    firstBaseline: Int,
    lastBaseline: Int
) {
    // Distance from the tab bottom to the text's last baseline. For example, at density 1 with
    // single-line text, 14 + 2 (indicator height) = 16.
    val textPlaceableY =
        with(density) {
            (if (firstBaseline == lastBaseline) SingleLineTextBaselineWithIcon else DoubleLineTextBaselineWithIcon).roundToPx() +
                TabRowDefaults.IndicatorHeight.roundToPx()
        }
    val iconDistFromBaseline = with(density) { IconDistanceFromBaseline.roundToPx() }
    // Chosen so the icon's bottom sits IconDistanceFromBaseline above the text's first baseline.
    // With tabHeight 72, lastBaseline 20, textPlaceableY 16, totalDist is 36. An icon 24 tall with
    // firstBaseline 20 gives 24, so icon y is 12 and its bottom (36) is 20px above the baseline at
    // 56.
    val iconPlaceableY = iconPlaceable.height + iconDistFromBaseline - firstBaseline
    // The offset is never negative because tabWidth is the larger of the two widths; the icon is
    // centered the same way.
    val textPlaceableX = (tabWidth - textPlaceable.width) / 2

    val totalDist = tabHeight - lastBaseline - textPlaceableY
    with(placementScope) {
        textPlaceable.place(textPlaceableX, totalDist)
        iconPlaceable.place((tabWidth - iconPlaceable.width) / 2, totalDist - iconPlaceableY)
    }
}

/**
 * Centers the Tab's text or icon vertically within a [CustomTab].
 *
 * @param placeable the text or icon of this [Tab], must not be null
 * @param tabHeight the height of this [Tab]
 */
private fun placeTextOrIcon(placementScope: Placeable.PlacementScope, placeable: Placeable, tabHeight: Int) {
    // x is 0 because, with only one slot, the tab width equals this placeable's width. Vertical
    // centering uses integer division, for example (48 - 20) / 2 = 14.
    with(placementScope) { placeable.place(0, (tabHeight - placeable.height) / 2) }
}
