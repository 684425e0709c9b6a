/*
 * A save callback that takes a result and does nothing with it.
 */
package com.miletor.basketball.redesign.ui.profile

object PreviewSaveReasonCallback : (Long) -> Unit {

    override fun invoke(result: Long) {
        // Do Nothing
    }
}
