/*
 * Shared do-nothing callback for places that require a () -> Unit.
 */
package com.miletor.basketball.redesign.base

internal object BallItemNoOp : () -> Unit {
    override fun invoke() {}
}
