/*
 * Builds a text change handler that stores the full new value in state first, then reports only
 * its plain text to the callback.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private fun DeleteAccountFragmentSecondPageTextChange(
    textField: MutableState<TextFieldValue>,
    onValueChange: (String) -> Unit
): (TextFieldValue) -> Unit = {
    textField.value = it
    onValueChange(textField.value.text)
}
