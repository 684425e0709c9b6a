/*
 * Shows the details of one leaderboard board as a Compose screen. LeaderboardDetails starts the
 * first load once, choosing a nearby court, the current court plus a location-based board, or a
 * plain board, and then sets the toolbar title. mainLayout derives the tab names from the board's
 * types and registers them with the view model through setPages. It shows either one TabContent or
 * a TabRow above a pager that cannot be swiped, and any later page change calls loadLeaderboard
 * with the new tab's name. TabContent observes the view model's LiveData and chooses a spinner, an
 * offline view, an empty state or a list of LeaderboardItem rows. It then scrolls that list to the
 * current player.
 */
package com.miletor.basketball.redesign.ui.leaderboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.pagerTabIndicatorOffset
import com.google.accompanist.pager.rememberPagerState
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.AutoResizeText
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.ProfilePicture
import com.miletor.basketball.redesign.models.CourtModel
import com.miletor.basketball.redesign.models.LeaderboardPlayer
import com.miletor.basketball.redesign.ui.components.OfflineView
import com.miletor.basketball.redesign.utils.FontSizes
import com.miletor.basketball.redesign.utils.isNetworkAvailable
import com.miletor.basketball.redesign.utils.localized
import com.miletor.basketball.redesign.utils.parseDate
import com.miletor.basketball.redesign.utils.formatDayMonth
import com.miletor.basketball.redesign.viewmodels.leaderboard.LeaderboardDetailsViewModel
import com.miletor.basketball.redesign.viewmodels.leaderboard.LeaderboardReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * A clickable court card with an orange circle, a location icon, the court name and an optional
 * address. onClick receives the same model that was passed in.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun CourtItem(model: CourtModel, onClick: (CourtModel) -> Unit) {
    Card(
        onClick = { onClick(model) },
        modifier = Modifier
            .height(75.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        backgroundColor = colorResource(R.color.cardColor),
        elevation = 0.dp
    ) {
        Row(
            modifier = Modifier.padding(15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Card is drawn first and the Image after it in the same centered Box, so the icon
            // sits on top of the orange circle.
            Box(
                modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 15.dp, bottom = 0.dp),
                contentAlignment = Alignment.Center
            ) {
                Card(
                    modifier = Modifier
                        .height(45.dp)
                        .width(45.dp),
                    shape = CircleShape,
                    backgroundColor = colorResource(R.color.orange),
                    elevation = 0.dp,
                    content = LeaderboardDetailsScreenComposables.emptyContent)
                Image(
                    painterResource(R.drawable.ic_location),
                    contentDescription = "location",
                    alignment = Alignment.Center
                )
            }
            Column(verticalArrangement = Arrangement.Center) {
                Text(
                    text = model.name,
                    color = colorResource(R.color.textColor),
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold))
                )
                // isBlank treats an empty address and a whitespace-only address alike, so neither
                // adds a second line.
                if (!model.address.isBlank())
                    Text(
                        text = model.address,
                        color = colorResource(R.color.lightBlack),
                        fontSize = 12.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                    )
            }
        }
    }
    // This spacer sits outside the Card, so each court item brings its own 15dp gap below it in
    // the caller's layout.
    Spacer(modifier = Modifier.height(15.dp))
}

/**
 * Shows a full-size empty state: a 100dp gray-tinted icon with a centered message below it. The
 * text passes through localized() before it is drawn, and callers pass both a raw key string and
 * text already resolved by stringResource.
 */
@Composable
internal fun EmptyView(text: String, icon: Int) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.backgroundColor))
            .padding(15.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(100.dp),
            colorFilter = ColorFilter.tint(colorResource(R.color.darkGray))
        )
        Spacer(modifier = Modifier.height(50.dp))
        Text(
            text = text.localized(),
            color = colorResource(R.color.textColor),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Entry composable for the screen. It starts the first data request and builds the toolbar title,
 * and mainLayout handles the rest.
 */
@Composable
fun LeaderboardDetails(viewModel: LeaderboardDetailsViewModel){
    // title is remembered, but the assignment below recomputes it on every composition, so it
    // always matches the current location and board.
    var title by remember { mutableStateOf("") }
    // Keyed on Unit, so it runs once each time this composable enters composition and never on
    // recomposition. With a location and loadHomeCourt it only fetches the nearby court with
    // "local". With a location alone it sets the current court, then loads the first board type
    // with that location. Without a location it loads the first type with no location.
    LaunchedEffect(Unit) {
        if (viewModel.location != null){
            if (viewModel.loadHomeCourt){
                viewModel.getNearbyCourt("local")
            }else{
                viewModel.setCurrentCourt()
                // first() throws NoSuchElementException if the board has no types, so a board
                // reaching this screen needs at least one type.
                val type = viewModel.selectedBoard.types.first()
                viewModel.loadLeaderboard(type,viewModel.location)
            }

        }else{
            val type = viewModel.selectedBoard.types.first()
            viewModel.loadLeaderboard(type)
        }
    }

    // Any location gives the fixed last-7-days title. Otherwise the board's name with timeframe is
    // used, and when that is null the shots-made string is used instead.
    title = if (viewModel.location != null) {
        stringResource(R.string.shots_taken_last_7_days)
    } else {
        viewModel.selectedBoard.displayNameWithTimeframe ?: stringResource(id = R.string.leaderboard_shots_made)
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(R.color.backgroundColor))) {
        BackToolbar(title =  title)
        mainLayout(viewModel)
    }
}

/**
 * Draws one leaderboard row followed by its separator. Text color, card color and opacity come
 * from reference when it is non-null and returns a value, otherwise from the player.
 */
@Composable
internal fun LeaderboardItem(player: LeaderboardPlayer, showArrow:Boolean, reference: LeaderboardReference?) {
    val context = LocalContext.current
    // shape and both spacer flags are remembered, but the branch below overwrites all three on
    // every composition, so they act as values computed from the tie flags.
    var shape by remember {
        mutableStateOf(RoundedCornerShape(4.dp))
    }
    val textColorId = reference?.textColorId(player) ?: player.textColorId
    val cardColorId = reference?.cardColorId(player) ?: player.cardColorId
    var showTopSpacer by remember { mutableStateOf(false) }
    var showBottomSpacer by remember { mutableStateOf(true) }
    // Tied ranks form one visual block. A player with no tie gets four rounded corners and a 15dp
    // gap. The first of a group gets rounded top corners, the middle ones square corners, and the
    // last rounded bottom corners. Every row except the last is followed by a thin divider.
    // Example: three players tied at rank 3 render as one block split by two dividers, with a gap
    // only after the third.
    if (!player.isSameRankAsNext && !player.isSameRankAsPrev) {
        shape = RoundedCornerShape(4.dp)
        showTopSpacer = false
        showBottomSpacer = true
    } else {
        if (player.isSameRankAsNext && player.isSameRankAsPrev) {
            shape = RoundedCornerShape(0.dp)
            showTopSpacer = true
            showBottomSpacer = false
        } else {
            if (player.isSameRankAsNext && !player.isSameRankAsPrev) {
                shape = RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
                showTopSpacer = true
                showBottomSpacer = false
            } else {
                shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 4.dp, bottomEnd = 4.dp)
                showTopSpacer = false
                showBottomSpacer = true
            }
        }
    }
    // When there is no reference, or it returns null, opacity is 1f, so every alpha copy below
    // leaves its color fully opaque.
    val opacity = reference?.opacity(player) ?: 1f
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp),
        shape = shape,
        backgroundColor = colorResource(cardColorId).copy(alpha = opacity),
        elevation = 0.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The rank is zero-padded to at least two digits: rank 7 becomes "07", and rank 123
            // stays "123".
            val rank = String.format(Locale.getDefault(), "%02d", player.rank)
            // Tied rows after the first leave the rank blank, so each tie group shows its number
            // once.
            val rankText = if (player.isSameRankAsPrev) "" else rank
            AutoResizeText(
                text = rankText,
                modifier = Modifier.width(30.dp),
                color = colorResource(textColorId).copy(alpha = opacity),
                fontSize = FontSizes.leaderboardRanking,
                fontFamily = FontFamily(Font(R.font.beni_regular)),
                textAlign = TextAlign.Center,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(15.dp))
            Divider(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(1.dp),
                color = colorResource(R.color.backgroundColor).copy(alpha = opacity)
            )
            Spacer(modifier = Modifier.width(15.dp))
            // playerId is null when the player is not visible, so the picture is not asked for
            // that player's id.
            ProfilePicture(
                modifier = Modifier
                    .size(45.dp)
                    .alpha(opacity),
                colorFilter = ColorFilter.tint(colorResource(textColorId)),
                playerId = if (player.visible) player.playerId else null
            )
            Spacer(modifier = Modifier.width(15.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = player.displayName,
                    color = colorResource(textColorId).copy(alpha = opacity),
                    fontSize = 14.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_bold))
                )
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = player.displayDescription,
                    color = colorResource(textColorId).copy(alpha = opacity),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                )
            }
            // The arrow needs both showArrow, which the caller takes from the board's isPermanent,
            // and a non-null icon. Because of the !!, player.color must be non-null whenever icon
            // is set.
            if (showArrow) {
                player.icon?.let { drawableId ->
                    Icon(
                        painterResource(drawableId),
                        contentDescription = "playerPosition",
                        tint = colorResource(player.color!!).copy(alpha = opacity)
                    )
                }
            }
            // Only the current player's row gets the reference's Evaluation content, and only when
            // a reference exists.
            if (player.isCurrentPlayer && reference != null) {
                reference.Evaluation(player)
            }
        }
    }
    // A section break, when the next player is in another section, shows centered vertical dots
    // between 20dp spacers. This takes precedence over the reference divider and the tie
    // separators.
    if (!player.isSameSectionAsNext) {
        Spacer(modifier = Modifier.height(20.dp))
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                painterResource(R.drawable.dots_three_vertical_bold),
                contentDescription = "more entries",
                tint = colorResource(R.color.textColor)
            )
        }
        Spacer(modifier = Modifier.height(20.dp))
    } else {
        // The reference's own divider replaces the usual separator only after the last row of the
        // rank that equals reference.rank.
        if (!player.isSameRankAsNext && reference != null && player.rank == reference.rank && reference.divider != null) {
            reference.divider?.invoke()
        } else {
            // The thin divider on a card-colored strip joins rows of a tie group, and the 15dp
            // spacer separates a finished group or a single row from what follows.
            if (showTopSpacer){
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.cardColor))) {
                    Divider(
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(R.color.backgroundColor)
                    )
                }
            }
            if (showBottomSpacer){
                Spacer(modifier = Modifier.height(15.dp))
            }
        }
    }
}

/**
 * Renders one tab's content from the view model's LiveData. tabName decides which empty states
 * apply, and onRetryClicked is wired to the offline view.
 */
@Composable
private fun TabContent(model: LeaderboardDetailsViewModel,tabName: String, onRetryClicked: () -> Unit) {
    val context = LocalContext.current
    // The initial values are an empty list and isLoading true, so the first frame shows the
    // spinner until the LiveData emits.
    val players = model.leaderboardPlayers.observeAsState(initial = arrayListOf()).value
    val isLoading = model.isLoading.observeAsState(initial = true).value
    val currentCourt = model.currentCourt.observeAsState().value
    val listState = rememberLazyListState()

    if (isLoading) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.backgroundColor))
                .padding(15.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(30.dp),
                color = colorResource(R.color.textColor),
                strokeWidth = 3.dp
            )
        }
    } else {
        // The result of isNetworkAvailable is stored as isLocationAvailable, and the offline view
        // is shown only once loading has finished.
        val isLocationAvailable = isNetworkAvailable()

        if (!isLocationAvailable) {
            OfflineView(onButtonClick = onRetryClicked)
            // The early return skips both the content and the scroll effect below while offline.
            return
        }

        when {
           // The branch order matters. An inactive competition shows its start date before the
           // player list is even checked, so it does so even when players exist. An active
           // competition with no players shows the not-participated state. The court tab shows the
           // home-court prompt only when it has neither players nor a court.
           players.isEmpty() && currentCourt == null && tabName == "court" -> emptyCourtView()
           tabName == "competition" && !model.selectedBoard.isActive() -> {
               // When visibleSince is null, date and startDate stay null, and the message is
               // formatted with an empty string in place of the date.
               val date = model.selectedBoard.visibleSince?.let { parseDate(it,"yyyy-MM-dd'T'HH:mm:00+00:00") }
               val startDate = date?.let { formatDayMonth(it) }
               EmptyView(stringResource(R.string.competition_will_start_on,startDate ?: ""),R.drawable.ic_calendar_blank)
           }
           // A raw key is passed here, and EmptyView resolves it through localized().
           tabName =="competition" && players.isEmpty() -> EmptyView("leaderboard_not_participated_title",R.drawable.ic_shoot)
            else -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.backgroundColor)),
                    state = listState,
                    contentPadding = PaddingValues(15.dp)
                ) {
                    // On the court tab the court card is the first list item, so every player's
                    // list index is shifted by one.
                    if (currentCourt != null && tabName == "court") {
                        item {
                            CourtItem(model = currentCourt,  onClick = {})
                        }
                    }
                    if (players.isEmpty()) {
                        item {
                            EmptyView(stringResource(R.string.leaderboard_no_players),R.drawable.ic_shoot)
                        }
                    } else {
                        // Items are keyed by playerId, so each playerId must be unique within the
                        // list, because LazyColumn rejects duplicate keys.
                        items(players, key = { it.playerId }) { player ->
                            LeaderboardItem(player, model.selectedBoard.isPermanent, model.reference)
                        }
                    }
                }
            }
        }

        // The scroll target is the current player's list position. Example: on the court tab with
        // the current player at index 4, the target is item 5. With no court card and no current
        // player, -1 becomes 0.
        if (players.isNotEmpty()){
            // -1 when the current player is not listed; scrolling needs a non-negative index
            val courtOffset = if (currentCourt != null && tabName == "court") 1 else 0
            val index = (players.indexOfFirst { it.isCurrentPlayer } + courtOffset).coerceAtLeast(0)
            // This effect restarts only when this branch re-enters composition, for example after
            // the spinner gives way to data. Later list changes while it stays shown do not scroll
            // again.
            LaunchedEffect(Unit) {
                listState.animateScrollToItem(index)
            }
        }
    }
}

/**
 * The court tab's empty state: a small court icon above a prompt to set a home court.
 */
@Composable
private fun emptyCourtView() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.backgroundColor))
            .padding(15.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Image(
            painterResource(R.drawable.ic_court),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(colorResource(R.color.darkGray))
        )

        Spacer(modifier = Modifier.height(50.dp))

        Text(
            text = stringResource(id = R.string.set_a_home_court),
            color = colorResource(R.color.textColor),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )

    }
}

/**
 * Maps a tab name to a request launched in the given scope. "court" fetches the nearby court with
 * "local", which reverses the rename in mainLayout, and any other name loads that board type in
 * lowercase using the default locale.
 */
internal fun loadLeaderboard(scope: CoroutineScope, type: String, model: LeaderboardDetailsViewModel) {
    if (type == "court") {
        scope.launch {
            model.getNearbyCourt("local")
        }
    } else {
        scope.launch {
            model.loadLeaderboard(type.lowercase(Locale.getDefault()))
        }
    }
}

/**
 * Builds the tabs from the board's types and shows a single page or a tab row with a pager. It
 * loads data on page changes after the first and can jump straight to the court tab.
 */
@OptIn(ExperimentalPagerApi::class)
@Composable
private fun mainLayout(model: LeaderboardDetailsViewModel) {
    val context = LocalContext.current
    // toMutableList makes a new list, so the removal and rename below leave selectedBoard.types
    // untouched.
    val types = model.selectedBoard.types.toMutableList()
    var firstTime by remember { mutableStateOf(true) }
    // "teams" never gets a tab, and "local" is shown as "court". Example: ["overall", "local",
    // "teams"] becomes ["overall", "court"].
    if (types.contains("teams")) {
        types.remove("teams")
    }
    if (types.contains("local")) {
        val index = types.indexOf("local")
        types[index] = "court"
    }
    // setPages runs on every composition with this derived list. The collector below looks up
    // model.pages by pager index, so both lists must keep the same order.
    model.setPages(types)
    val scope = rememberCoroutineScope()
    val state = rememberPagerState()

    // With one tab there is no TabRow. A set location always shows the court tab, and retry
    // reloads the shown tab.
    if (types.size == 1) {
        val singleTabName = if (model.location == null) types[0] else "court"
        TabContent(model = model,singleTabName,onRetryClicked = {
            loadLeaderboard(scope, singleTabName, model)
        })
    } else {
        TabRow(
            selectedTabIndex = state.currentPage,
            backgroundColor = colorResource(R.color.backgroundColor),
            contentColor = colorResource(R.color.textColor),
            indicator = { tabPositions ->
                TabRowDefaults.Indicator(
                    modifier = Modifier.pagerTabIndicatorOffset(state, tabPositions),
                    height = 1.dp,
                    color = colorResource(R.color.orange)
                )
            },
            divider = LeaderboardDetailsScreenComposables.noDivider
        ) {
            // A tab click jumps to its page without animation. The resulting page change reaches
            // the collector below, which starts that tab's load.
            types.forEachIndexed { index, title ->
                Tab(
                    selected = state.currentPage == index,
                    onClick = { scope.launch { state.scrollToPage(index) } },
                    text = { Text(text = title) }
                )
            }
        }

        // Swiping is disabled, so pages change only through tab clicks or the scrollToPage below.
        // The content reads state.currentPage instead of the pager's page parameter, so any
        // composed page renders the current tab.
        HorizontalPager(
            count = types.size,
            modifier = Modifier.fillMaxWidth(),
            state = state,
            userScrollEnabled = false
        ) {
            val tabName = types[state.currentPage]
            TabContent(model = model,tabName,onRetryClicked = {
                loadLeaderboard(scope, tabName, model)
            })
        }
    }

    // The first emission is the starting page, and firstTime skips it, so that page is not loaded
    // a second time on top of the request from LeaderboardDetails. Each later distinct page loads
    // the name stored at that index in model.pages.
    LaunchedEffect(state) {
        snapshotFlow { state.currentPage }.distinctUntilChanged().collect { index ->
            if (firstTime){
                firstTime = false
            } else {
                loadLeaderboard(scope, model.pages[index], model)
            }
        }
    }

    // Runs once. When loadLocal is set and a court tab exists, it jumps to that tab and clears the
    // flag, so returning to the screen does not jump again. If the court tab is not page 0, the
    // jump changes the page and the collector above loads the court, just as a tab click would.
    LaunchedEffect(Unit) {
        if (model.loadLocal && types.contains("court")){
            val index = types.indexOf("court")
            state.scrollToPage(index)
            model.loadLocal = false
        }
    }
}
