/*
 * Loads selectable items in groups and tracks which are picked and whether the picks are valid.
 * load marks Loading, receives groups from the subclass through loadInternal's callback, builds
 * flows over every group's selectedCount, then marks Loaded. groups, isSelectionValid and
 * selection are lateinit, so reading them before that callback runs throws.
 */
package com.miletor.basketball.redesign.viewmodels.base

import androidx.lifecycle.ViewModel
import com.miletor.basketball.redesign.base.Idle
import com.miletor.basketball.redesign.base.Loaded
import com.miletor.basketball.redesign.base.Loading
import com.miletor.basketball.redesign.base.LoadingState
import com.miletor.basketball.redesign.base.PrimaryLoadable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

abstract class SelectionViewModel<T> : ViewModel(), PrimaryLoadable<List<SelectionGroup<T>>> {
    override val state = MutableStateFlow<LoadingState<List<SelectionGroup<T>>>>(Idle())
    lateinit var groups: List<SelectionGroup<T>>
    var exclusions: List<MutualExclusion<T>> = listOf()

    val exclusionRationale = MutableStateFlow<String?>(null)

    // returns true if the selection was in fact toggled
    fun toggle(groupIndex: Int, itemIndex: Int): Boolean {
        // The first exclusion that lists this group and is active for it blocks the toggle, so its
        // rationale is published and nothing changes.
        exclusions.firstOrNull { it.groups.contains(groups[groupIndex]) && it.isActive(groups[groupIndex])}
            ?.let {
                exclusionRationale.value = it.rationale
                return false }

        return groups[groupIndex].toggle(itemIndex)
    }

    lateinit var isSelectionValid: Flow<Boolean>
    lateinit var selection: Flow<List<T>>


    abstract fun countsToValidity(counts: Array<Int>): Boolean

    override suspend fun load() {
        state.value = Loading()
        loadInternal { groups ->
            this.groups = groups
            // Each emission passes one count per group, in group order, to countsToValidity.
            isSelectionValid = combine(groups.map { it.selectedCount }) { counts ->
                countsToValidity(counts)
            }
            // Rebuilt on any count change by reading each item's isSelected value, then joining
            // the picked values group by group.
            selection = combine(groups.map { it.selectedCount }) {
                groups.map { group ->  group.items.filter { selectableItem -> selectableItem.isSelected.value }.map { selectableItem -> selectableItem.value } }
                    .reduce { arr1, arr2 -> arr1 + arr2 }
            }
            state.value = Loaded(groups)
        }
    }

    abstract suspend fun loadInternal(callback: (List<SelectionGroup<T>>) -> Unit)
}
