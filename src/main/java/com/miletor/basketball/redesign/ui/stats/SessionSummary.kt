/*
 * Shows the stats for one session. SessionSummary reads the view model's LiveData flags and its
 * state flow, and builds a back toolbar whose share and shot-filter actions exist only once the
 * state is Loaded. It then passes the loaded session to SessionSummaryContent, which lists the
 * players in a LazyColumn: one PlayerSession when there is a single player, or otherwise a
 * collapsible header and section for each player. Each PlayerSession reports a captured image
 * through onCaptured, and SessionSummary keeps the latest non-null one so that the share action
 * can encode it into the navigation route.
 */
package com.miletor.basketball.redesign.ui.stats

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.activities.MyStatsActivity
import com.miletor.basketball.redesign.base.AsyncContent
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.base.Loaded
import com.miletor.basketball.redesign.viewmodels.stats.SessionSummaryViewModel
import com.miletor.basketball.util.encodeBitmap
import com.miletor.shared.model.Player
import com.miletor.shared.model.Session
import com.miletor.shared.services.AndroidFirestorePersistenceService_

@Composable
fun SessionSummary(module:String, desc:String, viewModel: SessionSummaryViewModel) {

    val application = Application.getInstance()
    // The safe cast makes activity null when the current activity is not a MyStatsActivity, so
    // both toolbar clicks then do nothing.
    val activity = application.activity as? MyStatsActivity

    val listState = rememberLazyListState()

    // Until a capture arrives this holds an empty 60 by 60 bitmap, and a share tapped before then
    // encodes that bitmap; remember keeps the value across recompositions.
    var bitmapScreenshot by remember {
        mutableStateOf(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888))
    }

    // With observeAsState(false), both flags read false until the LiveData emits, so at first the
    // filter button is hidden and ignored shots are off.
    val showShotFilterButton = viewModel.showShotFilterButton.observeAsState(false).value
    val showIgnoredShots = viewModel.showIgnoredShots.observeAsState(false).value

    val state = viewModel.state.collectAsState().value
    // trailingContent is null for any state other than Loaded, so no actions show while the
    // content is loading or unavailable.
    DefaultScreen(toolbar = {
        BackToolbar(module, desc, trailingContent = if (state is Loaded) {
            {
                // Sharing is left out when the session is viewed from a friend's profile.
                if (!viewModel.isFromFriendProfile) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_share_new),
                        contentDescription = "share",
                        modifier = Modifier.clickable {
                            // bitmapScreenshot is read when the click happens, so the route
                            // carries the most recent captured bitmap.
                            activity?.navigateTo(
                                "SESSION_SHARE/" + encodeBitmap(
                                    bitmapScreenshot
                                )
                            )
                        })
                }
                if (showShotFilterButton) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_faders_horizontal_thin),
                        contentDescription = "shot filter",
                        modifier = Modifier.clickable {
                            activity?.navigateTo("SESSION_SHOT_FILTER")
                        },
                        tint = if (showIgnoredShots) colorResource(id = R.color.textColor) else colorResource(
                            id = R.color.orangeDark
                        )
                    )
                }
            }
        } else null)
    }) {
        AsyncContent(source = viewModel, content = {
            val players = it.players
            val collapsedState = remember(players) {
                 List(players.size) { false }.toMutableStateList()
            }
            SessionSummaryContent(session = it, players = players, showIgnoredShots = showIgnoredShots,
                showShotFilterButton = showShotFilterButton,
                listState = listState, collapsedState = collapsedState, onBitmapScreenShot = { bm,_->
                    bm?.also {
                        bitmapScreenshot = it
                    }
                })
        })


    }
}

@Composable
fun ColumnScope.SessionSummaryContent(
    session: Session,
    players: List<Player>,
    showIgnoredShots:Boolean,
    showShotFilterButton:Boolean,
    listState: LazyListState,
    collapsedState: SnapshotStateList<Boolean>,
    onBitmapScreenShot: (Bitmap?, Throwable?) -> Unit
) {
    val context = LocalContext.current
    // weight(1f) makes the list fill the column height left below the toolbar.
    LazyColumn(modifier = Modifier.weight(1f), state = listState, contentPadding = PaddingValues(horizontal = 15.dp)) {
        // A lone player gets no header and no collapsing, and the filter-button flag is passed
        // through unchanged.
        if (players.size == 1) {
            item {
                PlayerSession(
                    player = players.first(),
                    session = session,
                    showIgnoredShots = showIgnoredShots,
                    showShotFilterButton = showShotFilterButton,
                    onCaptured = { bm, e ->
                        onBitmapScreenShot(bm?.asAndroidBitmap(), e)
                    },
                )
            }
        } else {
            // The current player is looked up only here, to decide whether each header names the
            // viewer or another player.
            val persistenceService =
                AndroidFirestorePersistenceService_.getInstance_(context)
            val currentPlayer = persistenceService.currentPlayer
            players.forEachIndexed { i, player->

                item(key = "header_$i") {
                    Row(
                        modifier = Modifier
                            .height(60.dp)
                        , verticalAlignment = Alignment.CenterVertically
                    ) {
                        // When the identifiers match, the header reads my_stats; otherwise
                        // players_stats is formatted with the player's name.
                        val text = if (currentPlayer.identifier == player.identifier) stringResource(id = R.string.my_stats) else stringResource(id = R.string.players_stats, player.name)
                        Text(
                            text = text,
                            modifier = Modifier.weight(1f),
                            color = colorResource(id = R.color.textColor),
                            fontSize = 14.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_bold))
                        )

                        Image(
                            painter = if (collapsedState[i]) painterResource(id = R.drawable.ic_plus) else painterResource(
                                id = R.drawable.ic_minus
                            ),
                            contentDescription = "",
                            modifier = Modifier
                                .clickable {
                                    // Writing to the snapshot list recomposes the header icon and
                                    // rebuilds the lazy items, which adds or drops this player's
                                    // section.
                                    collapsedState[i] = !collapsedState[i]
                                },
                        )
                    }
                }
                // The body item is emitted only while its index is expanded.
                if (!collapsedState[i]) {
                    item {
                        AnimatedVisibility(visible = !collapsedState[i], enter = expandVertically(), exit = shrinkVertically()) {
                            // Only the first player's section (i == 0) can show the shot filter
                            // button; the sections of later players always get false.
                            PlayerSession(
                                player = player,
                                session = session,
                                showIgnoredShots = showIgnoredShots,
                                showShotFilterButton = i == 0 && showShotFilterButton,
                                onCaptured = { bm, e ->
                                    onBitmapScreenShot(bm?.asAndroidBitmap(), e)

                                },
                            )
                        }
                    }
                }
            }
        }
    }

}
