/*
 * Visibility source that always reports visible through a flow of one value.
 */
package com.miletor.basketball.redesign.models

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class DefaultVisibility : ActionViewVisibility {

    override fun isVisible(): Flow<Boolean> {
        // A cold flow that emits true once to each collector and then completes.
        return flow {
            emit(true)
        }
    }

}
