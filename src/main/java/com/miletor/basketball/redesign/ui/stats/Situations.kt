/*
 * File-private integer codes 0 to 3 for dribble, pass, relaxed and layup situations.
 */
package com.miletor.basketball.redesign.ui.stats

private object Situations {
    const val DRIBBLE = 0
    const val PASS = 1
    const val RELAXED = 2
    const val LAYUP = 3
}
