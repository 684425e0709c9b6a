/*
 * Stores each edited string in the shared MutableState, which triggers recomposition of its
 * readers.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.runtime.MutableState

internal class DialogTextFieldValueChange(private val value: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        value.value = it
    }
}
