/*
 * Yields a lambda that reads the activity's ViewModel store on each call.
 */
package com.miletor.basketball

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal fun ComponentActivity.ViewModelStoreProvider23(): () -> ViewModelStore =
    {
        viewModelStore
    }
