/*
 * Clears the view model's highlight by turning off the highlighted flag and setting the
 * highlighted metric back to NONE.
 */
package com.miletor.basketball.redesign.ui.home

import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel

internal class MainLayoutHighlightReset(
    private val viewModel: ShootViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.isHighlightedState.value = false
        viewModel.highlightedMetric = HighlightedMetric.NONE
    }
}
