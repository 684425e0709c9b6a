/*
 * Returns the lazily resolved back stack entry's view-model store, tying view models to that
 * entry's lifetime.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.lifecycle.ViewModelStore
import androidx.navigation.NavBackStackEntry

private class ViewModelStoreProvider6(
    private val backStackEntryDelegate: Lazy<NavBackStackEntry>
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return backStackEntryDelegate.value.viewModelStore
    }
}
