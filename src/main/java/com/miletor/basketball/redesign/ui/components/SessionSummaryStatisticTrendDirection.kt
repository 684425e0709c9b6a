/*
 * Three-way direction of a statistic's change, with NONE meaning no direction.
 */
package com.miletor.basketball.redesign.ui.components

enum class SessionSummaryStatisticTrendDirection {
    NONE,
    INCREASING,
    DECREASING
}
