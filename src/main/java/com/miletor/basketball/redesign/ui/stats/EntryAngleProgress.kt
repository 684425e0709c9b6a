/*
 * Converts degrees to a fraction of a full turn: 90.0 gives 0.25.
 */
package com.miletor.basketball.redesign.ui.stats

internal object EntryAngleProgress : Function1<Double, Float> {
    override fun invoke(degrees: Double): Float {
        return degrees.toFloat() / 360f
    }
}
