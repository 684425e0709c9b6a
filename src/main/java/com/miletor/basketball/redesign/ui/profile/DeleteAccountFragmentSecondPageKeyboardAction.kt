package com.miletor.basketball.redesign.ui.profile

import b1.e_2
import h0.x_2

/**
 * The keyboard action only clears focus on focusManager and submits nothing.
 */
private fun DeleteAccountFragmentSecondPageKeyboardAction(focusManager: e_2
): (x_2.() -> Unit) = {
    focusManager.clearFocus()
}
