package com.miletor.basketball

import z5.o0_2

/**
 * The body matches PopUpToSaveStateBuilder; edits here leave bottom bar navigation unchanged.
 */
internal object NavGraphPopUpToBuilder : (o0_2) -> Unit {
    override fun invoke(popUpTo: o0_2) {
        popUpTo.c(true)
    }
}
