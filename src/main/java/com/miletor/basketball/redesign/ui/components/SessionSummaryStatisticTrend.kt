/*
 * Three-way trend classification for a statistic, with NONE meaning no trend.
 */
package com.miletor.basketball.redesign.ui.components

enum class SessionSummaryStatisticTrend {
    NONE,
    POSITIVE,
    NEGATIVE
}
