/*
 * Handles a toolbar back tap in three steps: it hides the soft keyboard, runs the optional
 * callback, and then sends a back press to the activity's dispatcher.
 */
package com.miletor.basketball.redesign.base

import android.content.Context
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.miletor.basketball.redesign.utils.AppHelper

internal class BackToolbarClickAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val onBackPressed: (() -> Unit)?,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        keyboardController?.hide()
        onBackPressed?.invoke()
        // This runs even when a callback was given, and it is skipped when no activity is found
        // from context.
        AppHelper.getActivity(context)?.onBackPressedDispatcher?.onBackPressed()
    }
}
