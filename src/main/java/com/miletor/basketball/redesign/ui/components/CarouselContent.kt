/*
 * Renders a horizontally paged carousel of CarouselItem pages, with a logo header, a page
 * indicator and a bottom button, and moves through the pages according to each page's action and
 * visibility. CarouselScreen collects the view model's item list and owns the PagerState. It
 * passes both, with a button callback, to CarouselContent, which lays out the screen; PageUI then
 * draws each page. Advancing always goes through the local onPageFinished: on the last page it
 * calls onCarouselFinished, otherwise it scrolls one page forward. Forward swipes are undone when
 * the starting page cannot proceed, and pages whose isVisible is false are skipped after a swipe
 * or on resume.
 */
package com.miletor.basketball.redesign.ui.components

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.PagerIndicator
import com.miletor.basketball.redesign.models.CarouselItem
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.AppHelper.OnChanged
import com.miletor.basketball.redesign.viewmodels.base.CarouselViewModel
import formatString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Stateless layout for the carousel. It draws the pages it is given, mirrors the pager's settled
 * page so only that page is flagged as settled, and forwards button clicks to onButtonClick.
 */
@Composable
fun CarouselContent(
    pages: List<CarouselItem>,
    pagerState: PagerState,
    exoPlayer: ExoPlayer,
    onButtonClick: () -> Unit
) {
    // Track settled page for video playback
    var settledPage by remember { mutableIntStateOf(pagerState.settledPage) }

    // settledPage changes only once a scroll comes to rest, unlike currentPage, so a page swiped
    // past mid-gesture is never marked as settled; snapshotFlow re-emits each time the pager's
    // settledPage changes.
    LaunchedEffect(Unit) {
        snapshotFlow { pagerState.settledPage }
            .collect { page ->
                settledPage = page
            }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.backgroundColor))
            .systemBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Column(
            modifier = Modifier
                .height(75.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_siq),
                contentDescription = "siq",
                modifier  = Modifier.height(19.dp)
                    .width(75.dp)

            )
        }

        // weight(1f) gives the pager all the height left between the 75dp header and the bottom
        // button.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The page count comes from viewModel.items.value.size in CarouselScreen, the same
            // list that is collected as pages, so the page index is used directly on pages.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
                    .background(colorResource(R.color.backgroundColor)),
                userScrollEnabled = true
            ) { page ->
                PageUI(
                    page = pages[page],
                    exoPlayer = exoPlayer,
                    isSettledPage = page == settledPage
                )
            }

            // Declared after the pager inside the Box, so the indicator is drawn on top of the
            // pager, 25dp above its bottom edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 25.dp)
            ) {
                PagerIndicator(
                    pages.size,
                    pagerState.currentPage
                )
            }
        }
        // With an empty list, currentPage is 0 and pages[0] would throw, so the label falls back
        // to the lets_go string resource.
        val buttonLabel = if (pages.isNotEmpty()) {
            pages[pagerState.currentPage].label
        } else {
            stringResource(R.string.lets_go)
        }
        BottomButton(onClick = { onButtonClick() }, text = buttonLabel)
    }
}

/**
 * Stateful entry point. It collects items from the view model, builds the pager state and
 * coroutine scope, and wires the button, lifecycle resume and swipe events to the page-advancing
 * rules.
 */
@Composable
fun CarouselScreen(
    viewModel: CarouselViewModel
) {
    val context = LocalContext.current
    // The pager reads the count lambda lazily, so the page count follows the current item list
    // rather than the size at first composition.
    val pagerState = rememberPagerState { viewModel.items.value.size }
    val coroutineScope = rememberCoroutineScope()
    val pages = viewModel.items.collectAsState().value

    // Pages at the start and at the end of the latest swipe
    var startPage by remember { mutableIntStateOf(0) }
    // Both values survive recomposition and are written only by the scroll watcher below:
    // startPage when a scroll begins, endPage when it ends.
    var endPage by remember { mutableIntStateOf(0) }

    // Suspends because animateScrollToPage suspends. Example with 4 pages: currentPage 3 equals
    // size - 1, so the carousel finishes; currentPage 1 scrolls to page 2.
    suspend fun onPageFinished(pages: List<CarouselItem>, pagerState: PagerState, viewModel: CarouselViewModel, context: Context){
        if (pages.size - 1 == pagerState.currentPage) {
            viewModel.onCarouselFinished(context)
        } else {
            pagerState.animateScrollToPage(pagerState.currentPage + 1)
        }
    }

    // On resume, a current page with isVisible false is skipped forward. getOrNull turns an empty
    // list or an out-of-range index into null, and the == false check makes a null item or null
    // flag do nothing.
    LocalLifecycleOwner.current.lifecycle.OnChanged { event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                if (pages.getOrNull(pagerState.currentPage)?.isVisible == false) {
                    // Main.immediate runs the block at once when the caller is already on the main
                    // thread, instead of posting it for later.
                    coroutineScope.launch(Dispatchers.Main.immediate) {
                        onPageFinished(pages, pagerState, viewModel, context)
                    }
                }
            }

            else -> {}
        }
    }

    // Button behaviour. An empty list finishes the carousel immediately. Otherwise the current
    // page's action runs, and the carousel advances only if its callback reports canProceed as
    // true; false leaves the pager where it is.
    val action = {
        if (pages.isEmpty()) {
            coroutineScope.launch {
                viewModel.onCarouselFinished(context)
            }
        } else {
            pages[pagerState.currentPage].action.performAction { canProceed ->
                if (canProceed) {
                    coroutineScope.launch(Dispatchers.Main.immediate) {
                        onPageFinished(pages, pagerState, viewModel, context)
                    }
                }
            }
        }
    }

    CarouselContent(
        pages = pages,
        pagerState = pagerState,
        exoPlayer = viewModel.exoPlayer,
        onButtonClick = {
            action()
        }
    )

    // Keyed on pagerState, so the collector restarts only when a new pager state is supplied. Each
    // true/false pair of isScrollInProgress brackets one swipe or animated scroll.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.isScrollInProgress }
            .collect { isScrolling ->
                if (isScrolling) {
                    startPage = pagerState.currentPage
                } else {
                    endPage = pagerState.currentPage

                    // Only forward moves are checked; a backward swipe (startPage > endPage) or a
                    // swipe that lands on its starting page does nothing.
                    if (startPage < endPage && pages.isNotEmpty()) {
                        // The negation binds before == true, so this is true when the start page's
                        // canProceed is false. Example: a swipe from 0 to 1 while page 0 cannot
                        // proceed animates back to 0 and runs page 0's action with an empty
                        // callback.
                        if (!pages[startPage].action.canProceed == true) {
                            coroutineScope.launch(Dispatchers.Main.immediate) {
                                pagerState.animateScrollToPage(startPage)
                                pages[startPage].action.performAction { }
                            }
                        } else {
                            // A permitted forward swipe that lands on a hidden page advances
                            // again, or finishes the carousel if that page is the last.
                            if(pages[endPage].isVisible == false){
                                coroutineScope.launch(Dispatchers.Main.immediate) {
                                  onPageFinished(pages, pagerState, viewModel, context)
                                }
                            }
                        }

                    }
                }
            }
    }
}

/**
 * Centered 14sp body text; the caller's modifier sets its width and height.
 */
@Composable
private fun PageDescription(description: String, modifier: Modifier) {
    Text(
        modifier = modifier,
        text = description.formatString(),
        color = colorResource(R.color.textColor),
        fontSize = 14.sp,
        fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
        textAlign = TextAlign.Center
    )
}

/**
 * Shows video when vimeo is set and an image otherwise; the caller's modifier carries the size and
 * the rounded clip.
 */
@Composable
private fun ColumnScope.PageImageVideo(page: CarouselItem, exoPlayer: ExoPlayer, isSettledPage: Boolean, modifier: Modifier ) {
    if (page.vimeo != null){
        Surface(
            modifier = modifier,
            color = colorResource(R.color.alwaysBlack)
        ) {
            // The player is a BoxScope extension, and Surface gives its content no scope.
            Box {
                // The item's image URL is passed along with the video, together with whether this
                // page is the settled one.
                VideoPlayer(Modifier, page.vimeo, exoPlayer, isSettledPage, page.image)
            }
        }

    }else{
        // Crop scales the image to fill the given bounds and trims whatever overflows, so its
        // aspect ratio is kept.
        GlideImage(
            imageModel = { page.image },
            modifier = modifier,
            imageOptions = ImageOptions(contentScale = ContentScale.Crop)
        )
    }
}

/**
 * The Column centres the text inside a fixed box, so with the 90dp height callers use, one-line
 * and two-line titles take the same space.
 */
@Composable
private fun PageTitle(title: String, modifier: Modifier) {
    Column (
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
        ) {
        Text(
            text = title.formatString(),
            color = colorResource(R.color.textColor),
            fontSize = 24.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Lays out one page. Below 600dp of width it stacks title, media and description; at 600dp or more
 * it puts the text on the left and the media on the right.
 */
@Composable
fun PageUI(page: CarouselItem, exoPlayer: ExoPlayer, isSettledPage: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 15.dp, end = 15.dp, bottom = 45.dp)
            .animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BoxWithConstraints(
            modifier = Modifier.animateContentSize()
        ) {

            // Example: a 411dp-wide phone gets the column; an 800dp-wide tablet gets the row.
            if (maxWidth < 600.dp) { // Column layout for small screens
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    PageTitle(
                        title = page.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(90.dp)
                    )
                    // weight(1f) gives the media whatever height is left after the title, spacer
                    // and description.
                    PageImageVideo(
                        page,
                        exoPlayer,
                        isSettledPage,
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                    )

                    Spacer(modifier = Modifier.height(15.dp))
                    PageDescription(
                        description = page.description,
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight()
                    )

                }
            } else { // Row layout for larger screens
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    // Both halves use weight(1f), so text and media split the width equally.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(horizontal = 15.dp),
                        verticalArrangement = Arrangement.Center
                    ) {
                        PageTitle(
                            title = page.title,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(90.dp)
                        )
                        PageDescription(
                            description = page.description,
                            modifier = Modifier
                                .fillMaxWidth()
                                .wrapContentHeight()
                        )
                    }

                    Column(
                        modifier = Modifier
                            .weight(1f)
                    ) {
                        // safeDrawingPadding keeps the media clear of system bar and cutout
                        // insets. Clipping comes after the padding, so the rounded corners apply
                        // to the inset area.
                        PageImageVideo(page, exoPlayer, isSettledPage, Modifier.fillMaxSize().safeDrawingPadding().clip(RoundedCornerShape(12.dp)))
                    }
                }
            }
        }
    }
}
