/*
 * Holds shared text sizes that start at their largest value and can be stepped down toward a
 * smaller one. Each size is an observable value, so anything watching it sees every reduction and
 * reset.
 */
package com.miletor.basketball.redesign.utils

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.lifecycle.MutableLiveData
import kotlin.math.ceil

object FontSizes {
    private const val MAX_INTERVAL_COUNT = 20

    /**
     * The observable value starts at max. intervalCount splits the span into at most 20 steps, one
     * per whole sp of span rounded up. For 8sp to 13sp that gives 5 steps of 1sp, and for 64sp to
     * 256sp the 192sp span is capped at 20 steps of 9.6sp.
     */
    data class DynamicFontSize(
        val min: TextUnit,
        val max: TextUnit,
        val intervalCount: Int = minOf(
            MAX_INTERVAL_COUNT,
            ceil(max.value - min.value).toFloat().toInt()
        )
    ) : MutableLiveData<TextUnit>(max) {

        /**
         * Lowers the value by one step and reports whether it did, so callers can repeat it until
         * it returns false.
         */
        fun reduceSize(): Boolean {
            if (canReduceSize()) {
                value = (value!!.value - interval().value).sp
                return true
            }
            return false
        }

        private fun interval(): TextUnit {
            return ((max.value - min.value) / intervalCount).sp
        }

        /**
         * Stays true only while the value is above min plus one step, so 8sp to 13sp goes 13, 12,
         * 11, 10, 9 and stops at 9sp.
         */
        fun canReduceSize(): Boolean {
            return value!!.value > min.value + interval().value
        }

        /**
         * Restores max so stepping down can start over.
         */
        fun reset() {
            value = max.value.sp
        }
    }

    val allTimeStatsCardTitle = DynamicFontSize(8.sp, 13.sp)
    val menuItemLargeDescription = DynamicFontSize(8.sp, 12.sp)
    val highlightedMetricTertiary = DynamicFontSize(14.sp, 32.sp)
    val highlightedMetricPrimary = DynamicFontSize(64.sp, 256.sp)
    val highlightedMetricSecondary = DynamicFontSize(24.sp, 80.sp)
    val leaderboardTabName = DynamicFontSize(6.sp, 14.sp)
    val allTimeStatsCardValue = DynamicFontSize(28.sp, 56.sp)
    val fingerprintSessionItemShots = DynamicFontSize(24.sp, 42.sp)
    val leaderboardRanking = DynamicFontSize(24.sp, 42.sp)
    val sessionStatCardDesc = DynamicFontSize(6.sp, 14.sp)
}
