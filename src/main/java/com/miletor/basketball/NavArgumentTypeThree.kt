package com.miletor.basketball

import z5.i0_2
import z5.m_2

/**
 * The body matches NavArgumentTypeOne and Two, but this is a separate object.
 */
internal object NavArgumentTypeThree : (m_2) -> Unit {
    override fun invoke(navArgument: m_2) {
        navArgument.c(i0_2.m)
    }
}
