package com.miletor.basketball

import z5.o0_2

/**
 * This is a separate object from the other pop-up-to builders, so it changes alone.
 */
internal object DeepLinkPopUpToBuilder : (o0_2) -> Unit {
    override fun invoke(popUpTo: o0_2) {
        popUpTo.c(true)
    }
}
