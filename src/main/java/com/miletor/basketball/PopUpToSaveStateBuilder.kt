package com.miletor.basketball

import z5.o0_2

/**
 * Stateless, so the one shared instance is reused on every bottom bar navigation.
 */
internal object PopUpToSaveStateBuilder : (o0_2) -> Unit {
    override fun invoke(popUpTo: o0_2) {
        popUpTo.c(true)
    }
}
