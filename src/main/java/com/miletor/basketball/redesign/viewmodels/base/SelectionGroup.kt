package com.miletor.basketball.redesign.viewmodels.base

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

/**
 * Represents a group of selectable items
 */
class SelectionGroup<T>(
    val name: String? = null,
    val items: List<SelectionItem<T>>,
    private val allowMany: Boolean = false, // Whether multiple items can be selected
) {
    // Number of currently selected items in this group. Combining no flows never emits, so an
    // empty group counts 0 at once.
    val selectedCount: Flow<Int> = if (items.isEmpty()) flowOf(0) else combine(
        items.map { it.isSelected }
    ) { states -> states.count { it } }

    /**
     * An out-of-range index throws. Turning an item off leaves the others alone, so a group can
     * end up with none selected.
     */
    fun toggle(index: Int): Boolean {
        val item = items[index]
        val selected = item.isSelected.updateAndGet { !it }

        // In single-select mode, selecting one item clears all the others, so at most one stays
        // selected.
        if (selected && !allowMany) {
            items.filterIndexed { idx, _ -> idx != index }
                .forEach { it.isSelected.update { false } }
        }

        return true
    }
}
