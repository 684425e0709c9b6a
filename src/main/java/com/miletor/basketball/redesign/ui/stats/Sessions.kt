/*
 * Shows a player's training sessions as collapsible groups in Jetpack Compose, fed by the LiveData
 * of a StatsViewModel. Sessions observes the groups and two loading flags and hands them to
 * SessionsContent, which shows a spinner, an empty view or CollapsableLazyColumn. That list keeps
 * at most one section open, asks for a section's rows through onLoadSection when its header is
 * tapped, and shows rows only once the top-level isApiCallCompleted flag is true and the group
 * section is no longer loading. Swiping a row from end to start opens a dialog with the session
 * id, and its confirm button copies the id to the clipboard.
 */
package com.miletor.basketball.redesign.ui.stats

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DismissDirection
import androidx.compose.material.DismissValue
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FractionalThreshold
import androidx.compose.material.Icon
import androidx.compose.material.SwipeToDismiss
import androidx.compose.material.Text
import androidx.compose.material.rememberDismissState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.activities.MyStatsActivity
import com.miletor.basketball.redesign.base.Dialog
import com.miletor.basketball.redesign.base.SessionListItem
import com.miletor.basketball.redesign.ui.tabbar.emptyView
import com.miletor.basketball.redesign.viewmodels.stats.StatsViewModel
import com.miletor.shared.model.Session
import kotlinx.coroutines.launch
import unnamed.sessionToBundle

/**
 * Shared across calls and recompositions. Within this file it goes false on each header tap and
 * true only when Sessions reuses a group's rows without fetching. It is a plain var, not Compose
 * state, so writing it does not recompose anything by itself; the new value is read on the next
 * recomposition caused by other state.
 */
var isApiCallCompleted = false

@Composable
fun CollapsableLazyColumn(
    sections: List<SessionGroup>,
    modifier: Modifier = Modifier,
    isSectionsLoading: Boolean,
    playerId: String,
    onItemClick: (session: Session) -> Unit,
    onLoadSection: (group: SessionGroup, index: Int) -> Unit
) {

    val listState = rememberLazyListState()
    // Stays true until the first non-empty section list is composed, so section 0 is opened by
    // default once for the life of this composable, even when sections is later replaced.
    val isInitialLoad = remember { mutableStateOf(true) }
    val coroutineScope = rememberCoroutineScope()

    // Dialog State
    val showDialog = remember { mutableStateOf(false) }
    // Id of the last row swiped; it is both the dialog's message and what the confirm button
    // copies.
    val swipedItemId = remember { mutableStateOf("") }
    // Index of the section opened most recently, so the next tap can close it before toggling the
    // tapped one. It starts at 0 because section 0 opens by default.
    val lastCollapse = remember { mutableStateOf(0) }

    // One flag per section, true meaning collapsed. It is keyed on sections, so a new list
    // rebuilds it with every section collapsed.
    val collapsedState = remember(sections) {
        sections.map { true }.toMutableStateList()
    }

    // Open the first section by default on screen load
    if (collapsedState.isNotEmpty() && isInitialLoad.value) {
        // Runs during composition. It opens section 0 and requests it with a new group titled
        // "This Week" with no rows, which in Sessions always takes the fetch branch because the
        // rows are empty.
        collapsedState[0] = false
        isInitialLoad.value = false
        onLoadSection(SessionGroup("This Week", ArrayList()), 0)
    }

    LazyColumn(
        modifier = modifier,
        state = listState
    ) {
        sections.forEachIndexed { sectionIndex, section ->
            val collapsed = collapsedState[sectionIndex]

            // The header is always one item, so with no open section above it, section n's header
            // is item n, the index the tap scrolls to.
            item {
                GroupSection(
                    group = section,
                    collapsed = collapsed,
                    onSectionClick = {
                        isApiCallCompleted = false
                        coroutineScope.launch {
                            // Steps run in this order: request rows, close the last open section,
                            // toggle this one, remember it, scroll. Example: section 0 open, tap
                            // section 2 gives [0]=true, [2]=false, lastCollapse=2. Tapping section
                            // 2 again gives [2]=true, then [2]=!false=true, so tapping the open
                            // section closes it and leaves none open.
                            onLoadSection(section, sectionIndex)
                            collapsedState[lastCollapse.value] = true
                            collapsedState[sectionIndex] = !collapsed
                            lastCollapse.value = sectionIndex
                            listState.animateScrollToItem(sectionIndex, 0)
                        }
                    }
                )
            }

            // A collapsed section adds no items after its header.
            if (!collapsed) {
                // Rows appear only once the shared flag is set and the group section has stopped
                // loading. Until then the open section shows the loader item below.
                if (isApiCallCompleted && !isSectionsLoading) {
                    // An open section with no rows shows the in-list empty message instead of
                    // rows.
                    if (section.rows.isEmpty()) {
                        item {
                            emptyStatsView()
                        }
                    } else {
                        // Rows are keyed by identifier. LazyColumn needs keys unique among its
                        // items, so identifiers must not repeat within a section; rows of other
                        // sections are never present at the same time because at most one section
                        // is open.
                        items(
                            items = section.rows,
                            key = { item -> item.identifier }
                        ) { item ->
                            val onSwipe = remember(swipedItemId, showDialog) {
                                { itemId: String ->
                                    swipedItemId.value = itemId
                                    showDialog.value = true
                                }
                            }
                            // onSwipe only records the id and raises the dialog. The row is not
                            // removed, because SwipeableSessionItem resets its swipe before
                            // calling it.
                            SwipeableSessionItem(
                                session = item,
                                playerId = playerId,
                                collapsed = collapsed,
                                onSwipe = onSwipe,
                                onItemClick = onItemClick
                            )
                        }
                    }
                } else {
                    // A small loader stands in the open section while its rows load.
                    item(content = ComposableSingletonsSessions.loadingItem)
                }
            }
        }
    }

    // The dialog sits outside the LazyColumn, so one dialog serves every row regardless of which
    // rows are laid out.
    if (showDialog.value) {
        Dialog(
            title = stringResource(id = R.string.session_details),
            message = swipedItemId.value,
            positiveButton = stringResource(id = R.string.session_ok),
            onDismiss = { showDialog.value = false },
            onPositiveClicked = {
                // Only the confirm action passes the swiped id on. Dismissing just hides the
                // dialog.
                handleSessionId(swipedItemId.value)
                showDialog.value = false
            }
        )
    }
}

@Composable
internal fun GroupSection(
    group: SessionGroup,
    collapsed: Boolean,
    onSectionClick: () -> Unit,
) {
    // Fixed 60dp header with the title taking the remaining width. Only the plus/minus icon reacts
    // to taps, not the title.
    Row (
        modifier = Modifier
            .height(60.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = group.title,
            modifier = Modifier.weight(1f),
            color = colorResource(id = R.color.textColor),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_bold))
        )

        Image(
            painter = painterResource(
                id = (if (collapsed) R.drawable.ic_plus else R.drawable.ic_minus)
            ),
            contentDescription = "",
            modifier = Modifier
                .clickable {
                    onSectionClick()
                }
        )
    }
}

@Composable
fun Sessions(
    viewModel: StatsViewModel
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // The initial values give an empty list and both loading flags true until the view model
    // posts.
    val sessionGroups by viewModel.sessionGroups.observeAsState(ArrayList())
    val isSessionsLoading by viewModel.isSessionsLoading.observeAsState(true)
    val isGroupSectionLoading by viewModel.isGroupSectionLoading.observeAsState(true)
    val player = viewModel.player
    // Falls back to an empty string when the view model has no player.
    val playerId = player?.identifier ?: ""

    // The !! operators require that none of the three LiveData ever posts null.
    SessionsContent(
        playerId,
        isSessionsLoading!!,
        isGroupSectionLoading!!,
        sessionGroups!!,
        onItemClick = { session -> // Handle the item click here
            val intent = Intent(context, MyStatsActivity::class.java)
            intent.putExtra("MY_STATS_DIRECTION", "SESSION_SUMMARY")
            intent.putExtra("bundle", sessionToBundle(session))
            context.startActivity(intent)
        },
        onLoadSection = { group, index ->
            coroutineScope.launch {
                // Rows already loaded are reused for every group except "This Week" and "This
                // Month". Those two are fetched on each open, like any empty group. Example: a
                // group titled "Older" with 5 rows sets the flag with no call, while "This Month"
                // with 5 rows calls getSessions.
                if (group.rows.isNotEmpty() && group.title != "This Week" && group.title != "This Month") {
                    isApiCallCompleted = true
                } else {
                    // This branch leaves isApiCallCompleted as it is. The fetched rows show only
                    // once it is true and isGroupSectionLoading is false.
                    viewModel.getSessions(group = group, index = index)
                }
            }
        }
    )
}

@Composable
private fun SessionsContent(
    playerId: String,
    isLoading: Boolean,
    isGroupSectionLoading: Boolean,
    sessionGroups: List<SessionGroup>,
    onItemClick: (session: Session) -> Unit,
    onLoadSection: (group: SessionGroup, index: Int) -> Unit
) {
    // Whole-screen loading takes priority over both the empty state and the list state.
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
                modifier = Modifier
                    .size(30.dp),
                color = colorResource(R.color.textColor),
                strokeWidth = 3.dp
            )
        }
    } else {
        // With no groups at all, the full-screen empty view replaces the list. An open group
        // without rows uses emptyStatsView instead.
        if (sessionGroups.isEmpty()) {
            emptyView(
                text = stringResource(id = R.string.no_training_history),
                icon = R.drawable.ic_stats,
                topSpacing = false
            )
        } else {
            CollapsableLazyColumn(
                sections = sessionGroups,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 15.dp),
                isSectionsLoading = isGroupSectionLoading,
                playerId = playerId,
                onItemClick = onItemClick,
                onLoadSection = onLoadSection,
            )
        }
    }
}

@Preview
@Composable
private fun SessionsPreview() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.backgroundColor))
            .padding(15.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fixed id, not loading and no groups, so the preview renders the empty-history view.
        SessionsContent(
            "123456",
            isLoading = false,
            isGroupSectionLoading = false,
            sessionGroups = emptyList(),
            onItemClick = { },
            onLoadSection = { _, _ -> }
        )
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun SwipeableSessionItem(
    session: Session,
    playerId: String,
    collapsed: Boolean,
    onSwipe: (String) -> Unit,
    onItemClick: (Session) -> Unit
) {
    val dismissState = rememberDismissState()

    // Once a swipe passes the threshold, the state becomes dismissed. The effect resets it so the
    // row slides back rather than staying swiped away, and only then reports the id. After the
    // reset isDismissed is false and the effect leaves composition, so the next swipe starts it
    // again.
    if (dismissState.isDismissed(DismissDirection.EndToStart)) {
        LaunchedEffect(Unit) {
            dismissState.reset()
            onSwipe(session.identifier)
        }
    }

    // Only end-to-start swipes count, and a swipe past half the swipe distance commits.
    SwipeToDismiss(
        state = dismissState,
        directions = setOf(DismissDirection.EndToStart),
        dismissThresholds = { FractionalThreshold(0.5f) },
        background = {
            val scale by animateFloatAsState(
                if (dismissState.currentValue == DismissValue.Default) 0.75f else 1f
            )

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(75.dp),
                shape = RoundedCornerShape(8.dp),
                backgroundColor = Color.DarkGray,
                elevation = 0.dp
            ) {
                // The icon is pinned to the end edge, the side an end-to-start drag uncovers. It
                // grows from 0.75 to full size once the swipe state leaves Default.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.DarkGray)
                        .padding(horizontal = 15.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_settings),
                        contentDescription = "Localized description",
                        modifier = Modifier.scale(scale)
                    )
                }
            }
        },
        dismissContent = {
            val elevation by animateDpAsState(
                if (dismissState.dismissDirection != null) 4.dp else 0.dp
            )

            AnimatedVisibility(
                visible = !collapsed,
                enter = expandVertically(animationSpec = tween(500, delayMillis = 200)),
                exit = shrinkVertically()
            ) {
                // The row lifts to 4dp while a drag direction exists and settles to 0dp otherwise.
                // From CollapsableLazyColumn this item is only composed for an open section, so
                // visible is true there. The expand animation waits 200 ms and lasts 500 ms.
                SessionListItem(
                    item = session,
                    elevation = elevation,
                    playerId =  playerId,
                    onClick = {
                        onItemClick(session)
                    })
            }
        }
    )
}

/**
 * Copies the id of a session, as shown in its details dialog, to the clipboard so it can be
 * passed on, for example to support.
 */
internal fun handleSessionId(id: String) {
    // Uses the application instance rather than a composable's context, so the dialog's click
    // lambda can call it outside composition.
    val context = Application.instance
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces whatever is on the clipboard. The label is metadata, and the id is the copied text.
    clipboard.setPrimaryClip(ClipData.newPlainText("session id", id))
}

// Empty stats view composable
@Composable
private fun emptyStatsView() {
    // Shown as one item inside an open section, so it scrolls with the list. The 75dp spacer
    // pushes the icon and text down below the header.
    Column (
        modifier = Modifier
            .fillMaxSize()
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(75.dp))

        Image(
            painter = painterResource(id = R.drawable.ic_stats),
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            colorFilter = ColorFilter.tint(colorResource(id = R.color.darkGray))
        )

        Spacer(modifier = Modifier.height(15.dp))

        Text(
            text = stringResource(id = R.string.no_training_history),
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            color = colorResource(id = R.color.textColor),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
            textAlign = TextAlign.Center
        )
    }
}
