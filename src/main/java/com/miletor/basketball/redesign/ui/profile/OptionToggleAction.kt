/*
 * Flips one option's selection both on the Option object and in the observable list at the same
 * index, then reports every option that is now selected.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.snapshots.SnapshotStateList

class OptionToggleAction(
    private val dataItem: Option,
    private val selected: Boolean,
    private val isSelected: SnapshotStateList<Boolean>,
    private val index: Int,
    private val onSelected: (List<Option>) -> Unit,
    private val options: List<Option>
) : () -> Unit {

    override fun invoke() {
        dataItem.isSelected = !selected
        isSelected[index] = !selected
        onSelected(options.filter { it.isSelected })
    }
}
