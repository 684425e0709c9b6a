/*
 * Collects page indexes and writes the matching timeframe label into description. Which label a
 * page gets depends on the current number of pages.
 */
package com.miletor.basketball.redesign.ui.tabbar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

internal class PageDescriptionUpdater(
    private val description: MutableState<String>,
    private val pages: SnapshotStateList<String>,
    private val lastDay: String,
    private val last7Days: String,
    private val last30Days: String,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With four pages the first page carries no timeframe, so labels shift by one
        when (value) {
            // For example, with four pages, index 2 gives last7Days; with any other count, index 2
            // gives last30Days. Indexes outside 0 to 3 leave description unchanged.
            0 -> description.value = if (pages.size == 4) "" else lastDay
            1 -> description.value = if (pages.size == 4) lastDay else last7Days
            2 -> description.value = if (pages.size == 4) last7Days else last30Days
            3 -> description.value = if (pages.size == 4) last30Days else ""
        }
    }
}
