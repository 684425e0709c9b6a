/*
 * Wraps another visibility and re-emits each value of its flow unchanged and in order.
 */
package com.miletor.basketball.redesign.models

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class PassThroughVisibility(
    val visibility: ActionViewVisibility
) : WrappingActionViewVisibility {

    override fun isVisible(): Flow<Boolean> = flow { visibility.isVisible().collect(this) }
}
