/*
 * Returns creation extras from the optional producer, falling back to the navigation back stack
 * entry's default extras.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavBackStackEntry

private class CreationExtrasProvider7(
    private val extrasProducer: (() -> CreationExtras)?,
    private val backStackEntryDelegate: Lazy<NavBackStackEntry>
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // The entry delegate is touched only when no producer was passed in.
        return extrasProducer?.invoke() ?: backStackEntryDelegate.value.defaultViewModelCreationExtras
    }
}
