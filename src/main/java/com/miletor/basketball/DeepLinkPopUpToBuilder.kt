/*
 * Pop-up-to setting that saves the state of popped destinations.
 */
package com.miletor.basketball

import androidx.navigation.PopUpToBuilder

internal object DeepLinkPopUpToBuilder : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.saveState = true
    }
}
