/*
 * The bottom bar options pass this so a tab's saved state can be restored later.
 */
package com.miletor.basketball

import androidx.navigation.PopUpToBuilder

internal object PopUpToSaveStateBuilder : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.saveState = true
    }
}
