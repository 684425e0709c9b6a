/*
 * Returns the default view-model factory of the back stack entry held by the lazy delegate,
 * computed on first access.
 */
package com.miletor.basketball.redesign.ui.home

import androidx.navigation.NavBackStackEntry

private class ViewModelFactoryProvider8(
    private val backStackEntryDelegate: Lazy<NavBackStackEntry>
) : () -> androidx.lifecycle.ViewModelProvider.Factory {
    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory {
        return backStackEntryDelegate.value.defaultViewModelProviderFactory
    }
}
