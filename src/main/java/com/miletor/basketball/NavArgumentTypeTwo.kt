package com.miletor.basketball

import z5.i0_2
import z5.m_2

/**
 * The body matches NavArgumentTypeOne and Three; each is edited separately.
 */
internal object NavArgumentTypeTwo : (m_2) -> Unit {
    override fun invoke(navArgument: m_2) {
        navArgument.c(i0_2.m)
    }
}
