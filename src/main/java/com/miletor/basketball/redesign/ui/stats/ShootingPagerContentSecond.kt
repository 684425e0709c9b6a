/*
 * Renders the same four-page shooting pager and indicator as ShootingPagerContent, from the same
 * constructor values. Swiping moves through shot percentage, release angle, entry angle and spin
 * rate, in that order. The pager position lives in the PagerState the caller provides. The angle
 * and spin values pass through unchanged and may be null. The shot percentage is derived from the
 * shots list.
 */
package com.miletor.basketball.redesign.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import com.miletor.shared.model.Shot
import com.miletor.shared.model.Statistics
import unnamed.booleanToDouble

internal class ShootingPagerContentSecond(
    private val pagerState: PagerState,
    private val isCurrentUser: Boolean,
    private val stats: Statistics?,
    private val shots: List<Shot>?,
    private val avgReleaseAngle: Double?,
    private val minReleaseAngle: Double?,
    private val maxReleaseAngle: Double?,
    private val avgEntryAngle: Double?,
    private val minEntryAngle: Double?,
    private val maxEntryAngle: Double?,
    private val avgSpinRate: Double?,
    private val minSpinRate: Double?,
    private val maxSpinRate: Double?
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With fillMaxSize followed by weight(1f), the pager fills only the height that
            // remains once the indicator below it is measured.
            HorizontalPager(
                count = 4,
                modifier = Modifier.fillMaxSize().weight(1f),
                state = pagerState
            ) { page ->
                val percentage = if (isCurrentUser) stats?.stats("perc")?.toInt() else null
                // The pager count of 4 keeps page in 0..3. The count, these branches and the
                // indicator size must stay in step.
                when (page) {
                    0 -> {
                        // Returns the mean of booleanToDouble over every shot's make flag. For
                        // example, 2 makes in 5 shots give 0.4 if booleanToDouble maps makes to
                        // 1.0 and misses to 0.0. An absent or empty list falls back to 0f instead
                        // of NaN.
                        val shotPercentage = shots?.takeIf { it.isNotEmpty() }?.map { booleanToDouble(it.make) }?.average()?.toFloat() ?: 0f
                        // The comparison value comes from the "perc" statistic truncated to Int.
                        // It is supplied only for the current user, and is otherwise null.
                        ShootingPercentage(
                            value = shotPercentage,
                            valueAvg = percentage
                        )
                    }
                    1 -> {
                        ReleaseAngle(
                            avgAngle = avgReleaseAngle,
                            minAngle = minReleaseAngle,
                            maxAngle = maxReleaseAngle
                        )
                    }
                    2 -> {
                        EntryAngle(
                            avgAngle = avgEntryAngle,
                            minAngle = minEntryAngle,
                            maxAngle = maxEntryAngle
                        )
                    }
                    3 -> {
                        SpinRate(
                            avgSpinRate = avgSpinRate,
                            minSpinRate = minSpinRate,
                            maxSpinRate = maxSpinRate
                        )
                    }
                }
            }
            // Its size matches the pager count. Because it reads pagerState.currentPage, the
            // highlighted dot follows each swipe.
            PagerIndicator(size = 4, currentPage = pagerState.currentPage)
        }
    }
}
