package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState
import e2.k0_2

/**
 * The new value is stored first, so onValueChange always gets text from that stored value.
 */
private fun DeleteAccountFragmentSecondPageTextChange(
    textField: MutableState<k0_2>,
    onValueChange: (String) -> Unit
): (k0_2) -> Unit = {
    textField.value = it
    onValueChange(textField.value.h())
}
