/*
 * Composes a leaderboard screen with a row of top players above a tabbed pager of board lists, all
 * inside one vertically scrolling column. LeaderboardScreen passes the view model's top-players
 * result to topPlayersSection and the view model itself to boardsSection. boardsSection holds the
 * tab titles and can prepend a competitions tab when the view model asks for it. It maps the
 * current page to a timeframe label and hands that label to boardList. A tapped board, or a
 * view-model flag handled by loadLocal or loadCompetition, opens LeaderboardActivity with the
 * board serialized to JSON by Gson under the "item" extra.
 */
package com.miletor.basketball.redesign.ui.tabbar

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import com.google.accompanist.pager.rememberPagerState
import com.google.gson.GsonBuilder
import com.miletor.basketball.LeaderboardActivity
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BottomNavigationScreen
import com.miletor.basketball.redesign.base.ProfilePicture
import com.miletor.basketball.redesign.models.BoardItem
import com.miletor.basketball.redesign.models.LeaderboardPlayer
import com.miletor.basketball.redesign.ui.components.CustomTabRow
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.AppHelper.observeAsState
import com.miletor.basketball.redesign.utils.NetworkResult
import com.miletor.basketball.redesign.utils.runDelayed
import com.miletor.basketball.redesign.viewmodels.leaderboard.LeaderboardViewModel
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Reads the current player once and tracks whether they show in public leaderboards. It lays out
 * the top players above the boards in a column sized to the available height.
 */
@Composable
fun LeaderboardScreen(
    viewModel: LeaderboardViewModel,
) {
    val context = LocalContext.current

    // Fetched once and kept by remember, so later reads of its fields go to this same object.
    val player = remember {
        AndroidFirestorePersistenceService_
                .getInstance_(context)
                .currentPlayer
    }

    // Seeded only once by remember, so it follows later changes to the player's flag only through
    // the resume check below.
    val visible = remember {
        mutableStateOf(player.showInPublicLeaderboards)
    }

    val topPlayers by viewModel.topPlayers.observeAsState()

    val scrollState = rememberScrollState()

    val screenHeight = remember {
        mutableStateOf(0.dp)
    }

    val lifecycleEvent = LocalLifecycleOwner.current.lifecycle.observeAsState()
    // On each recomposition where the last lifecycle event is ON_RESUME, the flag is read again
    // from the remembered player. Any other event leaves it as it is.
    when (lifecycleEvent.value) {
        Lifecycle.Event.ON_RESUME -> {
            visible.value = player.showInPublicLeaderboards
        }

        else -> {

        }
    }

    BoxWithConstraints {
        // Copied from the box constraints during composition, so the fixed column height below
        // follows any change in the available height.
        screenHeight.value = this.maxHeight
        BottomNavigationScreen(
            title = "leaderboard"
        ) {
            // The height is set after verticalScroll, so the scrolled content is the full box
            // height (the boards' lists need a bounded height) and the top players scroll away
            // above the boards.
            Column(
                modifier = Modifier
                    .verticalScroll(scrollState)
                    .height(screenHeight.value)
            ) {
                // The observed value is cast to the list result type that topPlayersSection
                // expects. A null value renders nothing there.
                @Suppress("UNCHECKED_CAST")
                topPlayersSection(
                    topPlayers as NetworkResult<List<LeaderboardPlayer>>?,
                    visible.value
                )
                boardsSection(
                    scrollState,
                    viewModel
                )
            }
        }
    }
}

/**
 * Lists boards vertically, keyed by identifier or, when that is null, by the board's hashCode.
 * Each tap opens the detail activity for that board and passes the current timeframe label as a
 * day count.
 */
@Composable
fun boardList(
    boards: List<BoardItem>,
    description: String
) {
    val context = LocalContext.current
    LazyColumn(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(15.dp)
    ) {
        items(
            items = boards,
            key = { board -> board.identifier ?: board.hashCode() }
        ) { board ->
            boardListItem(
                item = board,
                description
            ) {
                // After a 100 ms delay, builds the extras the other launchers also use: direction
                // DETAILS plus the board as JSON. serializeNulls writes null fields as explicit
                // JSON nulls instead of dropping them.
                runDelayed(100) {
                    val intent =
                        Intent(context, LeaderboardActivity::class.java)
                    intent.putExtra(
                        "LEADERBOARD_DIRECTION",
                        "DETAILS"
                    )
                    val dataString =
                        GsonBuilder().serializeNulls().create()
                            .toJson(board, BoardItem::class.java)
                    intent.putExtra(
                        "item",
                        dataString
                    )
                    // The day count comes from the label current when the list was composed. For
                    // example, the third timeframe tab gives 30 only if its label is exactly "Last
                    // 30 days".
                    intent.putExtra(
                        "timeframe",
                        getTimeframe(description)
                    )
                    context.startActivity(intent)
                }
            }
        }
    }
}

/**
 * A clickable card with a fixed height of 75 dp, showing the name on top, a subtitle below and a
 * forward icon at the end. Both texts are cut to one line with an ellipsis.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun boardListItem(item: BoardItem, description: String, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp),
        shape = RoundedCornerShape(4.dp),
        backgroundColor = colorResource(id = R.color.cardColor),
        elevation = 0.dp
    ) {
        Row(
            modifier = Modifier.padding(15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.height(60.dp)) {
                Text(
                    text = item.displayName ?: "",
                    modifier = Modifier.height(30.dp),
                    color = colorResource(id = R.color.textColor),
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The board's own description wins. Only when it is null does the current
                // timeframe label show, such as the 7-day label on that tab.
                val subTitle = item.displayDescription ?: description
                Text(
                    text = subTitle,
                    modifier = Modifier.height(30.dp),
                    color = colorResource(id = R.color.lightBlack),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Image(
                painter = painterResource(id = R.drawable.ic_forward_round),
                modifier = Modifier.size(30.dp),
                contentDescription = "avatar"
            )
        }
    }
}

/**
 * Puts the header, the tab row and the pager straight into the caller's column, and wires the
 * pager to the two launch helpers below.
 */
@OptIn(ExperimentalPagerApi::class)
@Composable
fun ColumnScope.boardsSection(
    scrollState: ScrollState,
    viewModel: LeaderboardViewModel
) {
    val coroutineScope = rememberCoroutineScope()

    // Both flows start from an empty list, so the pager shows empty lists until the view model
    // emits.
    val boards = viewModel.leaderboardItems.collectAsState(ArrayList()).value

    val competitions = viewModel.leaderboardCompetitions.collectAsState(ArrayList()).value

    // These localized labels serve as tab titles, as the timeframe state and as board
    // descriptions.
    val lastDay = stringResource(R.string.last_day)
    val last7Days = stringResource(R.string.last_7_days)
    val last30Days = stringResource(R.string.last_30_days)

    val timeframe = remember {
        mutableStateOf(lastDay)
    }

    // A local guard that inserts the competitions title at most once, even though the view model's
    // flag stays true on later recompositions.
    val showCompetitionTab = remember {
        mutableStateOf(false)
    }

    Text(
        text = stringResource(id = R.string.boards),
        modifier = Modifier.padding(
            start = 15.dp,
            top = 0.dp,
            end = 15.dp,
            bottom = 15.dp
        ),
        color = colorResource(
            id = R.color.textColor
        ),
        fontSize = 14.sp,
        fontFamily = FontFamily(Font(R.font.arco_pro_bold))
    )

    // Starts with the three timeframe tabs. remember keeps the list, including any insertion,
    // across recompositions.
    val tabTitles = remember {
        mutableStateListOf(
            lastDay, last7Days, last30Days
        )
    }

    val pagerState = rememberPagerState()

    // Changing the state list during composition schedules another recomposition in which the
    // guard is already set. The tab count therefore goes from 3 to 4 and never back.
    if (viewModel.showCompetitionTab.collectAsState(false).value && !showCompetitionTab.value) {
        tabTitles.add(
            0,
            stringResource(R.string.competitions),
        )
        showCompetitionTab.value = true
    }

    CustomTabRow(
        pages = tabTitles,
        pagerState = pagerState,
        coroutineScope = coroutineScope
    )
    Spacer(modifier = Modifier.height(15.dp))

    val nestedScrollConnection = remember {
        object : NestedScrollConnection {
            /**
             * For a drag with available.y = -40 while the outer column can still scroll 25 px,
             * dispatchRawDelta(40) returns 25. Offset(0, -25) is reported as consumed and the list
             * gets the remaining -15. Once the outer column is at its end, nothing is consumed
             * here, and downward deltas (y > 0) are left to the list.
             */
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // Upward drags scroll the outer container first
                return if (available.y > 0) Offset.Zero else Offset(
                    x = 0f,
                    y = -scrollState.dispatchRawDelta(-available.y)
                )
            }
        }
    }

    // Swiping is disabled, so pages change only through pagerState, which the tab row and the
    // helpers below drive.
    HorizontalPager(
        count = tabTitles.size,
        state = pagerState,
        userScrollEnabled = false,
        modifier = Modifier
            .fillMaxSize()
            .padding(
                horizontal = 15.dp,
            )
            .nestedScroll(nestedScrollConnection),
    ) { page ->
        val items = if (tabTitles.size == 4 && page == 0) competitions else boards
        boardList(boards = items, description = timeframe.value)
    }
    // Update the timeframe when the page changes
    LaunchedEffect(pagerState) {
        // distinctUntilChanged keeps the timeframe from being reassigned while the page and the
        // tab count stay the same. With 4 tabs the labels are shifted by one, so page 2 maps to
        // the last 7 days, and with 3 tabs it maps to the last 30 days.
        snapshotFlow { pagerState.currentPage to tabTitles.size }.distinctUntilChanged().collect { (page, _) ->
            when (page) {
                // With four tabs, page 0 uses the competitions title itself as the timeframe
                // label.
                0 -> timeframe.value =
                    if (tabTitles.size == 4) tabTitles[0] else lastDay

                // Suppose the user is on page 1 (the 7-day label) when the competitions tab is
                // inserted. The pair changes from (1, 3) to (1, 4), so the timeframe becomes
                // lastDay, the title now shown at index 1.
                1 -> timeframe.value =
                    if (tabTitles.size == 4) lastDay else last7Days

                2 -> timeframe.value =
                    if (tabTitles.size == 4) last7Days else last30Days

                3 -> timeframe.value =
                    if (tabTitles.size == 4) last30Days else tabTitles.last()

                else -> {
                    timeframe.value = tabTitles.first()
                }
            }
        }
    }

    // Passes the tab count from this composition. loadLocal's effect keeps the count it saw when
    // it first ran.
    loadLocal(
        viewModel,
        pagerState,
        tabTitles.size
    )

    // Passes the current competitions list so the effect inside can restart once that list becomes
    // non-empty.
    loadCompetition(
        viewModel = viewModel,
        pagerState = pagerState,
        boards = competitions
    )

}

/**
 * Maps a timeframe label to a day count by exact string match. Any label not listed, including the
 * competitions title, falls back to 1.
 */
fun getTimeframe(name: String): Int {
    return when (name) {
        "Last day" -> 1
        "Last 7 days" -> 7
        "Last 30 days" -> 30
        else -> 1
    }
}

/**
 * When the view model raises its loadCompetition flag, moves to page 0 and opens the first
 * competition board in the detail activity with a timeframe of 0.
 */
@OptIn(ExperimentalPagerApi::class)
@Composable
fun loadCompetition(
    viewModel: LeaderboardViewModel,
    pagerState: PagerState,
    boards: List<BoardItem>
) {
    val context = LocalContext.current
    val loadCompetition by viewModel.loadCompetition.observeAsState(false)
    // Runs each time the flag changes or the competitions list first becomes non-empty, but acts
    // only while the flag is true. Page 0 is the competitions tab only once that tab has been
    // inserted.
    LaunchedEffect(loadCompetition, boards.isNotEmpty()) {
        if (loadCompetition) {
            // Animates to page 0 with no page offset before the delayed launch.
            pagerState.animateScrollToPage(
                0,
                0f
            )
            // After 200 ms, picks the first board whose competition flag is true. If none matches,
            // no activity starts. The list searched is the one captured when the effect started.
            runDelayed(200) {
                boards.find {
                    it.competition != null && it.competition!!
                } ?: return@runDelayed

                val item = boards.find {
                    it.competition != null && it.competition!!
                }

                val intent = Intent(context, LeaderboardActivity::class.java)
                intent.putExtra(
                    "LEADERBOARD_DIRECTION",
                    "DETAILS"
                )
                val dataString = GsonBuilder().serializeNulls().create().toJson(
                    item, BoardItem::class.java
                )
                intent.putExtra(
                    "item",
                    dataString
                )
                // A timeframe of 0 sets competition launches apart from list taps, which send only
                // 1, 7 or 30.
                intent.putExtra(
                    "timeframe",
                    0
                )
                context.startActivity(intent)
            }
        }
    }
}

/**
 * On entry into composition, checks the showLocalLeaders flag. If it is set, clears it, moves to
 * the 7-day tab and opens a preset shots_made board with the loadLocal extra.
 */
@OptIn(ExperimentalPagerApi::class)
@Composable
fun loadLocal(
    viewModel: LeaderboardViewModel,
    pagerState: PagerState,
    pages: Int
) {
    val context = LocalContext.current
    val showLocalLeaders = viewModel.showLocalLeaders.observeAsState(false)
    // Keyed on Unit, so the check runs only when this composable enters composition. A flag raised
    // later is seen only on the next entry.
    LaunchedEffect(Unit) {
        if (showLocalLeaders.value) {
            // postValue clears the flag asynchronously, so a later entry does not open the
            // activity again unless the flag is raised anew.
            viewModel.showLocalLeaders.postValue(false)
            // The 7-day tab is index 2 when the competitions tab is present and index 1 otherwise,
            // judged by the count captured when the effect started.
            if (pages == 4) pagerState.animateScrollToPage(
                2,
                0f
            ) else pagerState.animateScrollToPage(
                1,
                0f
            )
            // A preset board sent as JSON in place of a tapped one. Its limDays of 7 matches the
            // tab selected above.
            val item = BoardItem()
            item.identifier = "shots_made"
            item.types = listOf("global", "local", "friends")
            item.params = mutableMapOf<String, Any?>(
                "limDays" to 7,
                "winSize" to 3,
                "minShots" to 1,
                "topList" to 20,
                "filter" to "make is true"
            )
            val intent = Intent(context, LeaderboardActivity::class.java)
            intent.putExtra("LEADERBOARD_DIRECTION", "DETAILS")

            intent.putExtra("item", GsonBuilder().serializeNulls().create().toJson(item, BoardItem::class.java))
            intent.putExtra("loadLocal", true)
            context.startActivity(intent)
        }
    }
}

/**
 * A clickable orange card, 120 dp tall with 15 dp side padding. It has no content of its own, so
 * only the click callback gives it behavior.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun optInToParticipate(onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp)
            .padding(horizontal = 15.dp),
        shape = RoundedCornerShape(6.dp),
        backgroundColor = colorResource(
            id = R.color.orange
        ),
        elevation = 0.dp,
    ) {

    }
}

/**
 * A horizontal row of player cards with 15 dp between them, keyed by playerId or by hashCode when
 * the id is null.
 */
@Composable
fun topPlayersList(
    players: List<LeaderboardPlayer>,
    isUserOptedIn: Boolean
) {
    LazyRow(
        contentPadding = PaddingValues(top = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(15.dp)
    ) {
        items(
            items = players,
            key = { player -> player.playerId ?: player.hashCode() }
        ) { player ->
            topPlayersListItem(
                player,
                isUserOptedIn
            )
        }
    }
}

/**
 * A card fixed at 180 by 120 dp, with the picture on top and the shotcaller label and name below,
 * pushed apart by SpaceBetween.
 */
@Composable
fun topPlayersListItem(
    player: LeaderboardPlayer,
    isUserOptedIn: Boolean
) {

    val context = LocalContext.current

    val avatar = if (player.visible)
        AppHelper.loadPlayerPhoto(
            player.playerId
        ) else painterResource(id = R.drawable.ic_user_circle)
    Card(
        modifier = Modifier
            .height(180.dp)
            .width(120.dp),
        shape = RoundedCornerShape(6.dp),
        backgroundColor = colorResource(
            id = R.color.cardColor
        ),
        elevation = 0.dp
    ) {
        Column(
            modifier = Modifier
                .padding(15.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ProfilePicture(
                modifier = Modifier
                    .size(90.dp),
                playerId = player.playerId.takeIf { player.visible }
            )

            Column {
                Text(
                    text = stringResource(id = R.string.shotcaller),
                    color = colorResource(
                        id = R.color.textColor
                    ),
                    fontSize = 14.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                )
                // A name may wrap to two lines before it is cut with an ellipsis.
                Text(
                    text = player.displayName,
                    color = colorResource(
                        id = R.color.textColor
                    ),
                    fontSize = 14.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
}

/**
 * Renders only a successful, non-empty result. An error, loading, a null result or null or empty
 * data leaves nothing on screen.
 */
@Composable
fun topPlayersSection(
    result: NetworkResult<List<LeaderboardPlayer>>?,
    isUserOptedIn: Boolean
) {
    when (result) {
        is NetworkResult.Error -> {

        }

        is NetworkResult.Loading -> {

        }

        is NetworkResult.Success -> {
            result.data?.let {
                // Returning here exits the composable before the header is emitted, so an empty
                // list shows no title.
                if (it.isEmpty()) return
                Column(
                    Modifier
                        .padding(
                            15.dp
                        )
                ) {
                    Text(
                        text = stringResource(id = R.string.leaderboard_top_players),
                        color = colorResource(
                            id = R.color.textColor
                        ),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(
                            Font(
                                R.font.arco_pro_bold
                            )
                        )
                    )
                    topPlayersList(
                        it,
                        isUserOptedIn
                    )
                }
            }
        }

        else -> {

        }
    }
}
