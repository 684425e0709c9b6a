/*
 * Wraps a context as a no-argument action that forwards a back press to the activity's dispatcher,
 * and does nothing when AppHelper finds no activity.
 */
package com.miletor.basketball.redesign.ui.profile

import android.content.Context

import com.miletor.basketball.redesign.utils.AppHelper

internal class ToolbarBackAction(private val context: Context) : Function0<Unit> {
    override fun invoke() {
        val activity = AppHelper.getActivity(context)
        if (activity != null) {
            val onBackPressedDispatcher = activity.onBackPressedDispatcher
            if (onBackPressedDispatcher != null) {
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }
}
