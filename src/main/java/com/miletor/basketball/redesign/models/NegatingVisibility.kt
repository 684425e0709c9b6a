/*
 * Wraps another visibility and emits the opposite of every value its flow emits, so true becomes
 * false.
 */
package com.miletor.basketball.redesign.models

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class NegatingVisibility(
    val visibility: ActionViewVisibility
) : WrappingActionViewVisibility {

    override fun isVisible(): Flow<Boolean> = flow { visibility.isVisible().map { !it }.collect(this) }
}
