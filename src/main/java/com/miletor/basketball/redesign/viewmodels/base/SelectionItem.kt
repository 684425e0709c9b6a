package com.miletor.basketball.redesign.viewmodels.base

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Represents a single selectable item with a value and selection state
 */
class SelectionItem<T>(val value: T) {
    /**
     * Every item starts unselected, and SelectionGroup.toggle flips it.
     */
    val isSelected = MutableStateFlow(false)
}
