package com.miletor.basketball

import android.content.Context
import com.miletor.basketball.redesign.utils.AppHelper

/**
 * The action to perform when the back arrow is clicked in the default app bar, exiting the current navigation.
 *
 * @param context The context of the app.
 */
class DefaultAppBarBackAction(private val context: Context) : () -> Unit {

    override fun invoke() {
        // Does nothing if no activity can be found for this context.
        AppHelper.getActivity(context)?.onBackPressedDispatcher?.onBackPressed()
    }
}
