/*
 * Exposes whether an action view is visible as a Flow of Booleans.
 */
package com.miletor.basketball.redesign.models

import kotlinx.coroutines.flow.Flow

interface ActionViewVisibility {
    fun isVisible(): Flow<Boolean>
}
