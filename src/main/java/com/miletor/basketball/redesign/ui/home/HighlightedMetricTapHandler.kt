package com.miletor.basketball.redesign.ui.home

// Forwards touches only while a metric is highlighted
private class HighlightedMetricTapHandler(
    private val metric: HighlightedMetric,
    private val onTouch: () -> Unit
) : () -> Unit {
    /**
     * With HighlightedMetric.NONE the tap is dropped and onTouch never fires.
     */
    override fun invoke() {
        if (metric != HighlightedMetric.NONE) {
            onTouch()
        }
    }
}
