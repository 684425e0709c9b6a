/*
 * Renders the stats tab. StatsScreen turns the view model's session groups, shot total and loading
 * flag into Compose state, then shows either an empty view or the tabbed layout. mainLayout drives
 * a TabRow and a HorizontalPager from one PagerState, so tapping a tab animates the pager and the
 * indicator follows the pager's offset. Page 0 shows Sessions and page 1 shows AllTimeStats.
 * Images captured on the All Time page are converted to Android Bitmaps and passed up through
 * onCaptured into a bitmap state that StatsScreen remembers.
 */
package com.miletor.basketball.redesign.ui.tabbar

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import com.google.accompanist.pager.pagerTabIndicatorOffset
import com.google.accompanist.pager.rememberPagerState
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BottomNavigationScreen
import com.miletor.basketball.redesign.ui.stats.AllTimeStats
import com.miletor.basketball.redesign.ui.stats.Sessions
import com.miletor.basketball.redesign.viewmodels.stats.StatsViewModel
import kotlinx.coroutines.launch

@OptIn(ExperimentalPagerApi::class)
@Composable
fun StatsScreen(viewModel: StatsViewModel) {
    val context = LocalContext.current

    // These initial values apply until each LiveData emits. isSessionsLoading starts as true, so
    // the first frame shows the tabbed layout instead of the empty view.
    val sessionGroups by viewModel.sessionGroups.observeAsState(initial = arrayListOf())
    val totalShots by viewModel.allTimeShotsTaken.observeAsState(initial = 0L)
    val isSessionsLoading by viewModel.isSessionsLoading.observeAsState(initial = true)

    // A blank 60x60 ARGB placeholder, kept across recompositions. It is replaced only when a
    // capture delivers a non-null bitmap.
    val bitmap = remember { mutableStateOf<Bitmap>(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)) }
    // The pager state is created here, above the branches, so the selected page survives when the
    // content switches from the loading branch to the loaded branch.
    val pagerState = rememberPagerState()
    BottomNavigationScreen(
        title = "my stats",
        content = {
            if (isSessionsLoading) {
                // While loading, the full layout is shown. The empty message can appear only after
                // loading finishes with no groups.
                mainLayout(
                    pagerState = pagerState,
                    viewModel,
                    onCaptured = remember(bitmap) {
                        { imageBitmap: Bitmap?, throwable: Throwable? ->
                            if (imageBitmap != null) {
                                bitmap.value = imageBitmap
                            }
                        }
                    }
                )
            } else {
                // A null list and an empty list both lead to the "no training history" view.
                if (sessionGroups.isNullOrEmpty()) {
                    emptyView(stringResource(R.string.no_training_history), R.drawable.ic_stats)
                } else {
                    // Same callback as in the loading branch, so captures update the same bitmap
                    // state in either case.
                    mainLayout(
                        pagerState = pagerState,
                        viewModel,
                        onCaptured = remember(bitmap) {
                            { imageBitmap: Bitmap?, throwable: Throwable? ->
                                if (imageBitmap != null) {
                                    bitmap.value = imageBitmap
                                }
                            }
                        }
                    )
                }
            }
        }
    )
}

@OptIn(ExperimentalPagerApi::class)
@Composable
fun mainLayout(
    pagerState: PagerState,
    viewModel: StatsViewModel,
    onCaptured: (Bitmap?, Throwable?) -> Unit,
) {
    // The order of these titles sets the page indices that the when block below matches, and
    // list.size sets the page count.
    val list = listOf("Sessions", "All Time")
    val coroutineScope = rememberCoroutineScope()
    TabRow(
        selectedTabIndex = pagerState.currentPage,
        backgroundColor = colorResource(id = R.color.backgroundColor),
        contentColor = colorResource(id = R.color.textColor),
        indicator = { tabPositions ->
            // The indicator follows the pager's scroll position.
            TabRowDefaults.Indicator(
                Modifier.pagerTabIndicatorOffset(pagerState, tabPositions),
                height = 1.dp,
                color = colorResource(id = R.color.orange)
            )
        },
        divider = {}
    ) {
        // animateScrollToPage suspends, so each tap launches it in the composition's scope. That
        // scope is cancelled when mainLayout leaves the composition.
        list.forEachIndexed { index, title ->
            Tab(
                selected = pagerState.currentPage == index,
                onClick = {
                    coroutineScope.launch {
                        pagerState.animateScrollToPage(index)
                    }
                },
                text = {
                    Text(
                        text = title,
                        fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                        fontSize = 14.sp
                    )
                }
            )
        }
    }
    // Swiping is disabled, so pages change only through tab taps.
    HorizontalPager(
        count = list.size,
        modifier = Modifier
            .fillMaxWidth(),
        state = pagerState,
        userScrollEnabled = false
    ) { page -> // Our page content
    when (page) {
            // Index 0 matches the "Sessions" title in list.
            0 -> Column(
                modifier = Modifier
                    .background(colorResource(id = R.color.backgroundColor)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Sessions(viewModel)
            }

            // Index 1 matches the "All Time" title in list.
            1 -> Column(
                modifier = Modifier
                    .background(colorResource(id = R.color.backgroundColor)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Adapts AllTimeStats's ImageBitmap callback to the Bitmap callback by converting
                // with asAndroidBitmap. A null image stays null, and the throwable is passed
                // through unchanged.
                AllTimeStats(viewModel, remember(onCaptured) {
                    { imageBitmap: ImageBitmap?, throwable: Throwable? ->
                        onCaptured(imageBitmap?.asAndroidBitmap(), throwable)
                    }
                })
            }
        }
    }
}
