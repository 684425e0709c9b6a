/*
 * Click callback that forwards to onBallClick only while the ball is not highlighted.
 */
package com.miletor.basketball.redesign.ui.home

private class BallClickAction(
    private val isHighlightedState: Boolean,
    private val onBallClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (!isHighlightedState) {
            onBallClick()
        }
    }
}
