/*
 * Yields a lambda that reads the activity's default ViewModel factory anew on every call.
 */
package com.miletor.basketball

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal fun ComponentActivity.ViewModelFactoryProvider25(): () -> ViewModelProvider.Factory =
    {
        defaultViewModelProviderFactory
    }
