/*
 * Lays out the leaderboard tab as one vertically scrolling column. When the user has not opted in,
 * it shows an opt-in prompt first. The top players section and the boards section follow, and the
 * boards sit in a column whose height is taken from screenHeight. Reading optedIn and screenHeight
 * during composition ties the layout to those states, so writing to them redraws it. The same
 * scrollState drives the outer column and is handed to boardsSection.
 */
package com.miletor.basketball.redesign.ui.tabbar

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.miletor.basketball.ProfileActivity
import com.miletor.basketball.redesign.models.LeaderboardPlayer
import com.miletor.basketball.redesign.utils.NetworkResult
import com.miletor.basketball.redesign.viewmodels.leaderboard.LeaderboardViewModel

internal class LeaderboardContent(
    private val scrollState: ScrollState,
    private val optedIn: MutableState<Boolean>,
    private val topPlayers: NetworkResult<List<LeaderboardPlayer>>,
    private val screenHeight: MutableState<Dp>,
    private val context: Context,
    private val viewModel: LeaderboardViewModel,
) {

    @Composable
    fun ColumnScope.Preview() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (!optedIn.value) {
                // Tapping the prompt opens ProfileActivity with direction ACCOUNT; optedIn is not
                // changed here.
                optInToParticipate {
                    val newIntent = Intent(context, ProfileActivity::class.java)
                    newIntent.putExtra("PROFILE_DIRECTION", "ACCOUNT")
                    context.startActivity(newIntent)
                }
            }
            val isUserOptedIn = optedIn.value
            // topPlayers is passed through unchanged, so topPlayersSection decides what to show
            // for each NetworkResult state.
            topPlayersSection(result = topPlayers, isUserOptedIn = isUserOptedIn)
            Column(
                modifier = Modifier.height(screenHeight.value),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                boardsSection(scrollState, viewModel)
            }
        }
    }
}
