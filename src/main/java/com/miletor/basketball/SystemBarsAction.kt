package com.miletor.basketball

import d1.m1_2
import s8.c_2

/** Applies the system bar colors and appearance for the current theme. */
internal class SystemBarsAction(
    private val systemUiController: c_2,
    private val darkMode: Boolean,
) : () -> Unit {

    override fun invoke() {
        // Icons stay light in both themes; darkMode only decides whether the call below runs.
        systemUiController.d(
            color = m1_2.b.f(),
            darkIcons = false,
        )
        if (!darkMode) {
            systemUiController.b(true)
        }
        systemUiController.a(false)
    }
}
