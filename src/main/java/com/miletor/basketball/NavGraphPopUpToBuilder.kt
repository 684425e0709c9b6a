/*
 * Pop-up-to setting that saves the state of destinations being popped.
 */
package com.miletor.basketball

import androidx.navigation.PopUpToBuilder

internal object NavGraphPopUpToBuilder : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.saveState = true
    }
}
