/*
 * Opens the details screen for the first board, if there is one, and then clears the view model's
 * loadCompetition flag. The board is serialized to JSON with nulls kept and sent to
 * LeaderboardActivity with direction DETAILS.
 */
package com.miletor.basketball.redesign.ui.tabbar

import android.content.Context
import android.content.Intent
import com.google.gson.GsonBuilder
import com.miletor.basketball.LeaderboardActivity
import com.miletor.basketball.redesign.models.BoardItem
import com.miletor.basketball.redesign.viewmodels.leaderboard.LeaderboardViewModel

internal class LoadCompetitionAction(
    private val boards: List<BoardItem>,
    private val viewModel: LeaderboardViewModel,
    private val context: Context,
) : () -> Unit {
    /**
     * Opens details only when firstOrNull yields a board from boards.
     */
    override fun invoke() {
        val newItem = boards.firstOrNull()
        if (newItem != null) {
            val detailsIntent = Intent(context, LeaderboardActivity::class.java)
            detailsIntent.putExtra("LEADERBOARD_DIRECTION", "DETAILS")
            // Unlike a row tap, this path adds no timeframe fallback and sends the first board as
            // it is.
            detailsIntent.putExtra("item", GsonBuilder().serializeNulls().create().toJson(newItem, BoardItem::class.java))
            context.startActivity(detailsIntent)
        }
        // This runs on every call, so an empty boards list still clears the flag.
        viewModel.loadCompetition.postValue(false)
    }
}
