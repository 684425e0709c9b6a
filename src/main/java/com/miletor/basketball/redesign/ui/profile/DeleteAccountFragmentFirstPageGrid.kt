/*
 * Builds the lazy grid content by adding one item per option. Each item gets its own selection
 * flag, plus the shared selection list and callback it needs to toggle.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.snapshots.SnapshotStateList

private fun DeleteAccountFragmentFirstPageGrid(
    options: List<Option>,
    isSelected: SnapshotStateList<Boolean>,
    onSelected: (List<Option>) -> Unit
): (LazyGridScope.() -> Unit) = {
    options.forEachIndexed { index, dataItem ->
        item(content = DeleteAccountFragmentFirstPageItemContent(dataItem = dataItem, selected = isSelected[index], isSelected = isSelected, index = index, onSelected = onSelected, options = options))
    }
}
