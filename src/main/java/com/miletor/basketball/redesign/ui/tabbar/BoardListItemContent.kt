/*
 * Renders one board row by index and opens its leaderboard details when the row is tapped. On tap,
 * a board with no complete date range is given a timeframe derived from the current description.
 * The board is then serialized to JSON and passed in an Intent to LeaderboardActivity.
 */
package com.miletor.basketball.redesign.ui.tabbar

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.gson.GsonBuilder
import com.miletor.basketball.LeaderboardActivity
import com.miletor.basketball.redesign.models.BoardItem

internal class BoardListItemContent(
    private val items: List<BoardItem>,
    private val description: String,
    private val context: Context,
) {

    @Composable
    fun LazyItemScope.Preview(index: Int) {
        val item = items[index]
        boardListItem(item = item, description = description) {
            // newItem is the same object as the list entry, so the timeframe and params changes
            // below also change the board held in items.
            val newItem = item
            // Boards without an explicit date range fall back to the selected timeframe
            if (newItem.params?.get("rangeStart") == null || newItem.params?.get("rangeEnd") == null) {
                newItem.timeframe = getTimeframe(description)
                newItem.params?.put("limDays", newItem.timeframe)
            }
            val detailsIntent = Intent(context, LeaderboardActivity::class.java)
            detailsIntent.putExtra("LEADERBOARD_DIRECTION", "DETAILS")
            // serializeNulls keeps null fields in the JSON instead of omitting them.
            detailsIntent.putExtra("item", GsonBuilder().serializeNulls().create().toJson(newItem, BoardItem::class.java))
            context.startActivity(detailsIntent)
        }
    }
}
