/*
 * Turns the pager's current page into a Flow that emits again whenever that snapshot-backed value
 * changes.
 */
package com.miletor.basketball.redesign.ui.leaderboard

import androidx.compose.runtime.snapshotFlow
import com.google.accompanist.pager.PagerState
import kotlinx.coroutines.flow.Flow

internal fun flowPager(
    pagerState: PagerState
) : Flow<Int> {
    return snapshotFlow { pagerState.currentPage }
}
