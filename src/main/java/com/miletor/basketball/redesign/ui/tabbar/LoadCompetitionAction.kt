package com.miletor.basketball.redesign.ui.tabbar

import android.content.Context
import android.content.Intent
import com.google.gson.e_2
import com.miletor.basketball.LeaderboardActivity
import com.miletor.basketball.redesign.models.BoardItem
import com.miletor.basketball.redesign.viewmodels.leaderboard.LeaderboardViewModel
import tg.r_2

internal class LoadCompetitionAction(
    private val boards: List<BoardItem>,
    private val viewModel: LeaderboardViewModel,
    private val context: Context,
) : () -> Unit {
    /**
     * Opens details only when r_2.j0 yields a board from boards.
     */
    override fun invoke() {
        val newItem = r_2.j0(boards)
        if (newItem != null) {
            val detailsIntent = Intent(context, LeaderboardActivity::class.java)
            detailsIntent.putExtra("LEADERBOARD_DIRECTION", "DETAILS")
            detailsIntent.putExtra("item", e_2().c().b().v(newItem, BoardItem::class.java))
            context.startActivity(detailsIntent)
        }
        // This runs whether or not a board opened, so loadCompetition always ends as false.
        viewModel.loadCompetition.postValue(false)
    }
}
