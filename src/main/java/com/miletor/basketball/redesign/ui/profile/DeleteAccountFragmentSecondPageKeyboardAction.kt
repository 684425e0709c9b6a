/*
 * Builds a keyboard action handler that clears the current focus whenever the action fires.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

private fun DeleteAccountFragmentSecondPageKeyboardAction(focusManager: FocusManager
): (KeyboardActionScope.() -> Unit) = {
    focusManager.clearFocus()
}
