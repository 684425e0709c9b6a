/*
 * File-private integer codes 0 to 2 for misses, makes and swishes.
 */
package com.miletor.basketball.redesign.ui.stats

private object Types {
    const val MISSES = 0
    const val MAKES = 1
    const val SWISHES = 2
}
