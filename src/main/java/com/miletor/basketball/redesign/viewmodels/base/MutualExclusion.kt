/*
 * A group counts as active when any item in any other listed group is selected, and groups equal
 * to it are skipped.
 */
package com.miletor.basketball.redesign.viewmodels.base

class MutualExclusion<T>(
    val groups: List<SelectionGroup<T>>,
    val rationale: String,
) {
    fun <T> isActive(
        group: SelectionGroup<T>
    ): Boolean {
        return groups
            .filterNot { it == group }
            .map { other -> other.items.map { item -> item.isSelected.value }.any { it } }
            .any { it }
    }
}
