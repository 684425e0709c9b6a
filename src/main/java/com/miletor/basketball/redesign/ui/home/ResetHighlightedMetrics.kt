/*
 * Resets the primary, secondary and tertiary highlighted-metric font sizes in sequence within one
 * coroutine.
 */
package com.miletor.basketball.redesign.ui.home

import com.miletor.basketball.redesign.utils.FontSizes

suspend fun resetHighlightedMetrics() {
    FontSizes.highlightedMetricPrimary.reset()
    FontSizes.highlightedMetricSecondary.reset()
    FontSizes.highlightedMetricTertiary.reset()
}
