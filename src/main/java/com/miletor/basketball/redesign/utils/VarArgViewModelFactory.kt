/*
 * Makes a factory that ignores the requested class and casts whatever the lambda builds.
 */
package com.miletor.basketball.redesign.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

fun <VM : ViewModel> varargViewModelFactory(f: () -> VM) = object : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(aClass: Class<T>) = f() as T
}
