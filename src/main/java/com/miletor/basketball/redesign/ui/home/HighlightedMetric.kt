/*
 * Enumerates the highlightable metrics, with NONE as an explicit no-selection value.
 */
package com.miletor.basketball.redesign.ui.home

enum class HighlightedMetric {
    SHOTS_MADE, SWISHES, DISTANCE, QUICKNESS, RELEASE_ANGLE, ENTRY_ANGLE, SPIN_RATE, CONSISTENCY, TIMER, NONE
}
